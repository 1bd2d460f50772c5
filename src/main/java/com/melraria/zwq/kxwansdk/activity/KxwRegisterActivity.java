/*
 * Drives an account sign-up screen. onCreate picks a landscape or portrait layout, initView binds
 * the widgets, and initListener wires the buttons; the name and ID-card rows appear only when the
 * launching intent's "reg" extra is "8". The register button validates input on the UI thread. If
 * the input passes, it starts registerRunnable on a new thread, which builds and signs the
 * request, posts it, and on success saves the returned identity to several preference files before
 * opening phone binding or broadcasting the result. The protocol links open KxwProtocolActivity,
 * whose result sets or clears the agreement box.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KxwRegisterActivity extends KxwBaseActivity {

    private TextView kxw_tvProtocol, kxw_tvProtocol2, kxw_tvLine2, kxw_tvLine3;
    private ImageView kxw_ivBack;
    private TextView kxw_tvRegister;
    private EditText kxw_etNumber, kxw_etPwd, kxw_etName, kxw_etCard;
    private Button kxw_btnRegister;
    private CheckBox kxw_cbAgree;
    private RelativeLayout layoutName, layoutCard;

    /**
     * sp is reused: registerRunnable first points it at the loginInfo file to read the request
     * keys, then at the uidInfo file to store the uid.
     */
    private SharedPreferences sp, sharedPreferences, sPreferences;
    private static final String LOGININFO = "loginInfo";
    private static final String UIDINFO = "uidInfo";
    private static final String LOGINNAME = "loginName";
    private static final String JUDGEINFO = "judgeInfo";
    /**
     * Both protocol links launch with this one request code, so onActivityResult handles their
     * results the same way.
     */
    private static final int REQUEST_CAL = 1;
    private UrlInfo urlInfo = new UrlInfo();
    private UserInfo userInfo = new UserInfo();
    /**
     * registerRunnable rebuilds all three maps on each run; registerResult holds the fields that
     * sendPOSTRequestForRegister returned for the latest attempt.
     */
    private Map<String, String> loginInfoMap, registerParams, registerResult;
    public static final String REGEX_CHINESE = "^[\u4e00-\u9fa5]{1,9}$";// 中文正则
    /**
     * Accepts 15 digits, or 17 digits followed by a digit or X; isIDCard uppercases its input
     * first, so a trailing lowercase x also passes.
     */
    public static final String REGEX_ID_CARD = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)"; // 身份证正则

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts are looked up by name through getIdentifier in this app's package, so the layout
        // names here must match the resource files exactly.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            setContentView(getResources().getIdentifier("activity_kxw_register_land", "layout", getPackageName()));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            setContentView(getResources().getIdentifier("activity_kxw_register_port", "layout", getPackageName()));
        }

        //初始化
        initView();
        // initListener dereferences the view fields, so it must run after initView has assigned
        // them.
        initListener();
    }

    /**
     * 初始化组件
     */
    public void initView() {
        // Every view ID is resolved from its resource name at runtime rather than through a
        // generated R constant.
        kxw_tvProtocol = (TextView) findViewById(getResources().getIdentifier("kxw_tv_protocol", "id", getPackageName()));
        kxw_tvProtocol2 = (TextView) findViewById(getResources().getIdentifier("kxw_tv_protocol2", "id", getPackageName()));
        kxw_ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back", "id", getPackageName()));
        kxw_tvRegister = (TextView) findViewById(getResources().getIdentifier("kxw_tv_register", "id", getPackageName()));
        kxw_etNumber = (EditText) findViewById(getResources().getIdentifier("kxw_et_number", "id", getPackageName()));
        kxw_etPwd = (EditText) findViewById(getResources().getIdentifier("kxw_et_pwd", "id", getPackageName()));
        kxw_btnRegister = (Button) findViewById(getResources().getIdentifier("kxw_btn_register", "id", getPackageName()));
        kxw_cbAgree = (CheckBox) findViewById(getResources().getIdentifier("kxw_cb_agree", "id", getPackageName()));
        layoutName = (RelativeLayout) findViewById(getResources().getIdentifier("kxw_rl_name", "id", getPackageName()));
        layoutCard = (RelativeLayout) findViewById(getResources().getIdentifier("kxw_rl_card", "id", getPackageName()));
        kxw_etName = (EditText) findViewById(getResources().getIdentifier("kxw_et_name", "id", getPackageName()));
        kxw_etCard = (EditText) findViewById(getResources().getIdentifier("kxw_et_card", "id", getPackageName()));
        kxw_tvLine2 = (TextView) findViewById(getResources().getIdentifier("kxw_tv_line2", "id", getPackageName()));
        kxw_tvLine3 = (TextView) findViewById(getResources().getIdentifier("kxw_tv_line3", "id", getPackageName()));

        // Only the exact string "8" shows the two rows and their divider lines; a missing extra or
        // any other value hides them.
        String reg = getIntent().getStringExtra("reg");
        if ("8".equals(reg)) {
            layoutName.setVisibility(View.VISIBLE);
            layoutCard.setVisibility(View.VISIBLE);
            kxw_tvLine2.setVisibility(View.VISIBLE);
            kxw_tvLine3.setVisibility(View.VISIBLE);
        } else {
            layoutName.setVisibility(View.GONE);
            layoutCard.setVisibility(View.GONE);
            kxw_tvLine2.setVisibility(View.GONE);
            kxw_tvLine3.setVisibility(View.GONE);
        }
    }

    /*
    初始化监听器
     */
    public void initListener() {
        kxw_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        kxw_btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = kxw_etNumber.getText().toString().trim();
                String pwd = kxw_etPwd.getText().toString().trim();
                // The extra is read again on each click, so validation follows the same "8" rule
                // that initView used to show or hide the rows.
                String reg = getIntent().getStringExtra("reg");
                if ("8".equals(reg)) {
                    String name = kxw_etName.getText().toString().trim();
                    String card = kxw_etCard.getText().toString().trim();
                    // Checks run in a fixed order: agreement, empty fields, account pattern,
                    // password pattern, then name and card. Only the first failure is shown.
                    if (kxw_cbAgree.isChecked()) {
                        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {// 判断输入的账号或密码为空
                            ToastUtils.showToast(KxwRegisterActivity.this, "账号或密码为空");
                        } else {
                            // matches() requires the whole string to fit: "user_01" passes, while
                            // "abc" (three characters) and "user 01" (contains a space) fail.
                            Pattern pattern = Pattern.compile("[a-zA-Z_0-9-]{4,20}");
                            Matcher match = pattern.matcher(account);
                            Matcher match1 = pattern.matcher(pwd);
                            if (match.matches()) {
                                if (match1.matches()) {
                                    if (TextUtils.isEmpty(name)) {// 姓名为空
                                        ToastUtils.showToast(KxwRegisterActivity.this, "请输入您的姓名");
                                    } else if (TextUtils.isEmpty(card)) {// 身份证为空
                                        ToastUtils.showToast(KxwRegisterActivity.this, "请输入您的身份证");
                                    } else {
                                        // The name is checked before the card, so a bad name is
                                        // reported even when the card is also malformed.
                                        if (isChinese(name)) {
                                            if (isIDCard(card)) {
                                                //线程-注册
                                                new Thread(registerRunnable).start();
                                            } else {
                                                //提示：身份证格式不正确
                                                ToastUtils.showToast(KxwRegisterActivity.this, "身份证号码格式不正确！");
                                            }
                                        } else {
                                            //提示：中文格式不正确
                                            ToastUtils.showToast(KxwRegisterActivity.this, "请输入中文姓名！");
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(KxwRegisterActivity.this, "密码格式不匹配");
                                }
                            } else {
                                ToastUtils.showToast(KxwRegisterActivity.this, "账号格式不匹配");
                            }
                        }
                    } else {
                        ToastUtils.showToast(KxwRegisterActivity.this, "未同意协议");
                    }
                } else {
                    // Without "reg" equal to "8", the same account and password checks apply, but
                    // name and card are not required.
                    if (kxw_cbAgree.isChecked()) {
                        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {// 判断输入的账号或密码为空
                            ToastUtils.showToast(KxwRegisterActivity.this, "账号或密码为空");
                        } else {
                            Pattern pattern = Pattern.compile("[a-zA-Z_0-9-]{4,20}");
                            Matcher match = pattern.matcher(account);
                            Matcher match1 = pattern.matcher(pwd);
                            if (match.matches()) {
                                if (match1.matches()) {
                                    //线程-注册
                                    new Thread(registerRunnable).start();
                                } else {
                                    ToastUtils.showToast(KxwRegisterActivity.this, "密码格式不匹配");
                                }
                            } else {
                                ToastUtils.showToast(KxwRegisterActivity.this, "账号格式不匹配");
                            }
                        }
                    } else {
                        ToastUtils.showToast(KxwRegisterActivity.this, "未同意协议");
                    }
                }
            }
        });

        kxw_tvProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KxwRegisterActivity.this, KxwProtocolActivity.class);
                // The tag tells KxwProtocolActivity which document to open; tag "2" on the second
                // link is the only difference.
                intent.putExtra("tag", "1");
                startActivityForResult(intent, REQUEST_CAL);
            }
        });

        kxw_tvProtocol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KxwRegisterActivity.this, KxwProtocolActivity.class);
                intent.putExtra("tag", "2");
                startActivityForResult(intent, REQUEST_CAL);
            }
        });
    }

    /**
     * Runs on a worker thread started by the register button, so the network call stays off the UI
     * thread; it rereads the fields rather than taking them from the click handler.
     */
    Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            String number = kxw_etNumber.getText().toString().trim();
            String pwd = kxw_etPwd.getText().toString().trim();
            //获取注册路径URL
            String registerPath = urlInfo.getREGISTERPATH();
            // The value sent as num comes from the "address" key of the "sign" preferences and
            // defaults to an empty string.
            String imei = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");
            //附加数据：文件读取
            String attach = readFile();
            //获取保存的键值参数
            sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
            // The loginInfo values are read as strings through an unchecked cast; a missing key
            // yields null, which the sign concatenation below renders as the text null.
            loginInfoMap = (Map<String, String>) sp.getAll();
            String gid = loginInfoMap.get("gid");
            String api_key = loginInfoMap.get("api_key");
            String secret_key = loginInfoMap.get("secret_key");
            //参数传给注册页面请求注册
            registerParams = new HashMap<>();
            registerParams.put("loginName", number);
            registerParams.put("password", pwd);
            registerParams.put("num", imei);
            registerParams.put("gid", gid);
            registerParams.put("api_key", api_key);
            registerParams.put("attach", attach);

            // When "reg" is not "8", name and card are still sent, as empty strings, so the
            // request always carries both keys.
            String reg = getIntent().getStringExtra("reg");
            if ("8".equals(reg)) {
                String name = kxw_etName.getText().toString().trim();
                String card = kxw_etCard.getText().toString().trim();
                registerParams.put("name", name);
                registerParams.put("card", card);
            } else {
                registerParams.put("name", "");
                registerParams.put("card", "");
            }
            // The inner md5 input is the plain concatenation of the fields. For example, number
            // "user01", pwd "pass01", imei "A", gid "3", api_key "k" and attach "x" give
            // "user01pass01A3kx". That result is hashed again with secret_key appended. secret_key
            // itself is never put in registerParams.
            String sign = md5(md5(number + pwd + imei + gid + api_key + attach) + secret_key);
            registerParams.put("sign", sign);
            //添加参数：手机唯一标识、手机SIM卡串号
            String phone_sim = getSimNumber();
            String phone_id = getPhoneId();
            registerParams.put("phone_sim", phone_sim);
            registerParams.put("phone_id", phone_id);
            registerParams.put("a", "1");
            //返回参数集合对象
            //访问接口，请求数据进行注册
            registerResult = sendPOSTRequestForRegister(registerPath, registerParams, "UTF-8");
            // Only a code of exactly "1" counts as success; any other value, including a missing
            // code, goes to the failure branch.
            if ("1".equals(registerResult.get("code"))) {
                String loginName = registerResult.get("loginName");
                sharedPreferences = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor loginEditor = sharedPreferences.edit();
                loginEditor.putString(LOGINNAME, loginName);
                // commit writes synchronously, which blocks only this worker thread.
                loginEditor.commit();

                String uid = registerResult.get("uid");
                sp = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor uidEditor = sp.edit();
                uidEditor.putString("uid", uid);
                uidEditor.commit();

                String key = registerResult.get("key");
                //保存登录信息
                userInfo.setGid(gid);
                userInfo.setLoginName(loginName);
                userInfo.setUid(uid);
                userInfo.setKey(key);
                // userInfo is a single field instance, so every successful run overwrites it
                // before passing it to addUser.
                addUser(KxwRegisterActivity.this, userInfo);

                sPreferences = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor judgeEditor = sPreferences.edit();
                // Success records "judge" as "2" in the judgeInfo preferences.
                judgeEditor.putString("judge", "2");
                judgeEditor.commit();


                String phone = registerResult.get("phone");
                String token = registerResult.get("token");

                //发送广播回调
                String scode = registerResult.get("scode");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                // Only an empty phone string leads to the binding check; a null phone takes the
                // else branch and broadcasts immediately.
                if ("".equals(phone)) {
                    String reg2 = getIntent().getStringExtra("reg2");
                    // With "reg2" equal to "4", the user goes to KxwBindPhoneActivity and this
                    // screen stays open.
                    if ("4".equals(reg2)) {
                        Intent intent = new Intent(KxwRegisterActivity.this, KxwBindPhoneActivity.class);
                        intent.putExtra("flag", "register");
                        intent.putExtra("scode", scode);
                        intent.putExtra("server", registerResult.get("server"));
                        // The sdk extra joins six fields with "???" in this order: "0", scode,
                        // loginName, the current time as yyyy-MM-dd HH:mm:ss, the num value, and
                        // "register".
                        intent.putExtra("sdk", "0" + "???" + scode + "???" + loginName + "???" + formatter.format(curDate) + "???" + imei + "???" + "register");

                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(Constants.CHANNEL);
                        intent1.setPackage(getPackageName());
                        intent1.putExtra("uid", "");
                        intent1.putExtra("scode", scode);
                        intent1.putExtra("server", registerResult.get("server"));
                        intent1.putExtra("sdk", "0" + "???" + scode + "???" + loginName + "???" + formatter.format(curDate) + "???" + imei + "???" + "register");

                        // setPackage limits this ordered broadcast to receivers in this app. The
                        // "finish" broadcast that follows goes to any receiver registered for that
                        // action before this screen closes.
                        sendOrderedBroadcast(intent1, null);
                        //关闭指定Activity
                        Intent intent2 = new Intent("finish");
                        sendBroadcast(intent2);
                        //关闭注册页面
                        finish();
                    }
                } else {
                    Intent intent1 = new Intent(Constants.CHANNEL);
                    intent1.setPackage(getPackageName());
                    intent1.putExtra("uid", "");
                    intent1.putExtra("scode", scode);
                    intent1.putExtra("server", registerResult.get("server"));
                    intent1.putExtra("sdk", "0" + "???" + scode + "???" + loginName + "???" + formatter.format(curDate) + "???" + imei + "???" + "register");

                    sendOrderedBroadcast(intent1, null);
                    //关闭指定Activity
                    Intent intent2 = new Intent("finish");
                    sendBroadcast(intent2);
                    //关闭注册页面
                    finish();
                }
            } else {
                // This worker thread has no Looper of its own, so one is prepared before showing
                // the server's "mes" text; loopForToast is then called on the same thread.
                Looper.prepare();
                showToast(registerResult.get("mes"));
                loopForToast();
            }
        }
    };

    /**
     * 判断中文
     */
    public static boolean isChinese(String name) {
        boolean flag = false;
        if (name.contains("·") || name.contains("•")) {
            if (name.matches("^[\\u4e00-\\u9fa5]+[·•][\\u4e00-\\u9fa5]+$")) {
                flag = true;
            }
        } else {
            if (name.matches("^[\\u4e00-\\u9fa5]+$")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 验证身份证号码
     */
    public static boolean isIDCard(String cardId) {
        // For example, "11010519491231002x" is uppercased to end in X and then matches the
        // 17-digit form; a 16-digit string matches neither alternative.
        return cardId.toUpperCase().matches(REGEX_ID_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of "1" checks the agreement box and "2" clears it; any other string, or a
        // cancelled result, leaves the box unchanged.
        if (requestCode == REQUEST_CAL && resultCode == RESULT_OK) {
            String str = data.getStringExtra("data");
            if (str.equals("1")) {
                kxw_cbAgree.setChecked(true);
            } else if (str.equals("2")) {
                kxw_cbAgree.setChecked(false);
            }
        }
    }
}
