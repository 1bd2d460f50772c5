/*
 * Shows the SDK's account login screen, prefilled with the last saved login name, and logs in
 * either with the saved uid and key for that name or as a visitor. The "reg" launch extra is a bit
 * mask that shows the register and visitor buttons and turns on phone binding and identity checks.
 * A non-empty "notice" opens a web page in a dialog. Each login runs on a new thread that signs
 * its parameters with a double md5 and posts them. On success it saves the login name, uid and
 * user entry to shared preferences, then starts phone binding, starts the visitor screen, or sends
 * an ordered broadcast.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.ball.CustomDialog;
import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帐号登录页面
 */
public class KxwAccountLoginActivity extends KxwBaseActivity {

    /**
     * Names of the shared preferences files. LOGININFO holds gid, api_key and secret_key, which
     * both logins read. LOGINNAME holds the last successful login name, shown on start. UIDINFO
     * receives the uid of each successful login. JUDGEINFO receives "judge" set to "2" only after
     * an account login.
     */
    private static final String LOGININFO = "loginInfo";
    private static final String LOGINNAME = "loginName";
    private static final String UIDINFO = "uidInfo";
    private static final String JUDGEINFO = "judgeInfo";
    /**
     * Request code for the user chooser; onActivityResult uses the returned name only when both
     * this code and RESULT_OK match.
     */
    private static final int REQUEST_CAL = 1;
    private EditText kxw_etNumber;
    private ImageView kxw_ivArrow;
    private TextView kxw_tvHave;
    private TextView kxw_tvPhone;
    private Button kxw_btnLogin;
    private Button kxw_btnRegister;
    private Button kxw_btnVisitor;
    private ProgressBar bar;
    private SharedPreferences sharedPreferences;
    /**
     * Reused by both login threads for the LOGININFO and UIDINFO files; each use reassigns it just
     * before reading or editing it.
     */
    private SharedPreferences sp;
    /**
     * These maps are rebuilt on each run of a login thread, so they hold only the latest request
     * and reply.
     */
    private Map<String, String> loginParams;
    private Map<String, String> loginNameMap;
    private Map<String, String> loginInfoMap;
    private Map<String, String> visitorInfoMap;
    /**
     * Supplies the sign-login and visitor-login URLs that the two runnables post to.
     */
    private UrlInfo urlInfo = new UrlInfo();
    private Map<String, String> loginResult;
    private SharedPreferences sPreferences;
    private Map<String, String> visitorParams;
    private Map<String, String> visitorResult;
    /**
     * Set from bits 4 and 8 of the "reg" extra in initView. bindPhone decides whether a successful
     * login without a phone goes to phone binding. authenticate is forwarded to registration as
     * reg "8".
     */
    private boolean bindPhone = false;
    private boolean authenticate = false;

    /**
     * Kept as a field so onPause and onDestroy can dismiss the notice; it stays null when no
     * notice URL was passed.
     */
    private CustomDialog noticeDialog;
    private MyFinishReceiver mFinishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked by the orientation at creation time; both variants must define
        // every id that initView looks up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(getResources().getIdentifier("activity_kxw_account_login_land", "layout", getPackageName()));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(getResources().getIdentifier("activity_kxw_account_login_port", "layout", getPackageName()));
        }
        // initView must run first, because it binds kxw_etNumber and the buttons that the
        // following lines and initListener use.
        initView();
        //初始化账号框
        sharedPreferences = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
        // getAll() returns every entry of the LOGINNAME file. Before any successful login the map
        // has no "loginName", so the box starts empty, since setText(null) shows nothing.
        loginNameMap = (Map<String, String>) sharedPreferences.getAll();
        String account = loginNameMap.get("loginName");
        //显示用户的最后一次登录
        kxw_etNumber.setText(account);
        kxw_etNumber.setSelection(kxw_etNumber.length());//光标移动到最后
        initListener();

        //接收关闭广播
        mFinishReceiver = new MyFinishReceiver();
        // One receiver is registered with one filter per action; both "finish" and "close" end in
        // finish(), and onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        registerReceiver(mFinishReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("close");
        registerReceiver(mFinishReceiver, intentFilter2);
    }

    /**
     * 初始化控件
     */
    public void initView() {
        kxw_etNumber = (EditText) findViewById(getResources().getIdentifier("kxw_et_number", "id", getPackageName()));
        kxw_ivArrow = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_arrow", "id", getPackageName()));
        kxw_tvHave = (TextView) findViewById(getResources().getIdentifier("kxw_tv_have", "id", getPackageName()));
        kxw_tvPhone = (TextView) findViewById(getResources().getIdentifier("kxw_tv_phone_login", "id", getPackageName()));
        kxw_btnLogin = (Button) findViewById(getResources().getIdentifier("kxw_btn_login", "id", getPackageName()));
        kxw_btnRegister = (Button) findViewById(getResources().getIdentifier("kxw_btn_register", "id", getPackageName()));
        kxw_btnVisitor = (Button) findViewById(getResources().getIdentifier("kxw_btn_visitor", "id", getPackageName()));
        String reg = getIntent().getStringExtra("reg");
        // The "reg" extra is a decimal bit mask and must be present, since Integer.parseInt throws
        // NumberFormatException for null or non-numeric text. Example: "6" is binary 110. 6&1 is
        // 0, so register stays hidden; 6&2 shows visitor; 6&4 sets bindPhone; 6&8 leaves
        // authenticate false.
        int regFlags = Integer.parseInt(reg);
        // Both buttons start hidden, and each bit test below then sets every button and flag
        // explicitly.
        kxw_btnRegister.setVisibility(View.GONE);
        kxw_btnVisitor.setVisibility(View.GONE);
        if ((regFlags & 1) == 1) {
            kxw_btnRegister.setVisibility(View.VISIBLE);
        } else {
            kxw_btnRegister.setVisibility(View.GONE);
        }
        if ((regFlags & 2) == 2) {
            kxw_btnVisitor.setVisibility(View.VISIBLE);
        } else {
            kxw_btnVisitor.setVisibility(View.GONE);
        }
        if ((regFlags & 4) == 4) {
            bindPhone = true;
        } else {
            bindPhone = false;
        }
        if ((regFlags & 8) == 8) {
            authenticate = true;
        } else {
            authenticate = false;
        }

        //弹出窗口显示公告
        String webUrl = getIntent().getStringExtra("notice");
        // A null or empty notice skips the dialog, so callers pass "" to suppress it.
        if (!"".equals(webUrl) && webUrl != null) {
            showDialog(webUrl);
        }
    }

    /**
     * Opens a dialog whose WebView loads the given URL with JavaScript enabled and fits it to the
     * screen width. A progress bar tracks loading until the sure button dismisses the dialog.
     */
    public void showDialog(String url) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            noticeDialog = new CustomDialog(this, getResources().getIdentifier("customDialog", "style", getPackageName()),
                    getResources().getIdentifier("dialog_style_land", "layout", getPackageName()));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            noticeDialog = new CustomDialog(this, getResources().getIdentifier("customDialog", "style", getPackageName()),
                    getResources().getIdentifier("dialog_style_port", "layout", getPackageName()));
        }
        noticeDialog.show();
        // setCancelable(false) stops the back key from closing the notice, so it closes through
        // the sure button, onPause or onDestroy.
        noticeDialog.setCancelable(false);
        WebView webView = (WebView) noticeDialog.findViewById(getResources().getIdentifier("web", "id", getPackageName()));
        Button sure = (Button) noticeDialog.findViewById(getResources().getIdentifier("btn_sure", "id", getPackageName()));
        // bar is a field rather than a local because MyClient reads it on every progress callback.
        bar = (ProgressBar) noticeDialog.findViewById(getResources().getIdentifier("progress_bar", "id", getPackageName()));
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // Loading the new URL in the same view and returning true keeps every link navigation
        // inside the dialog rather than handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        //实现webview进度条
        webView.setWebChromeClient(new MyClient());

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
    }

    /**
     * Hides the shared bar at 100 percent and shows it for any lower value, so each new page load
     * makes it visible again.
     */
    class MyClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                // 网页加载完毕,关闭ProgressBar
                bar.setVisibility(View.GONE);
            } else {
                // 加载中,显示ProgressBar
                bar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 初始化监听事件
     */
    public void initListener() {

        //登录页面选择用户
        kxw_ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is started for a result, and onActivityResult puts the chosen name
                // into the account box.
                Intent intent = new Intent(KxwAccountLoginActivity.this, KxwChooseActivity.class);
                startActivityForResult(intent, REQUEST_CAL);
            }
        });
        //手机快速登录
        kxw_tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KxwAccountLoginActivity.this, KxwMessageCodeActivity.class);
                startActivity(intent);
            }
        });
        //帐号登录
        kxw_tvHave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw "reg" string is forwarded unchanged, so the next screen gets the same
                // flags; this screen then finishes rather than staying on the back stack.
                String reg = getIntent().getStringExtra("reg");
                Intent intent = new Intent(KxwAccountLoginActivity.this, KxwLoginActivity.class);
                intent.putExtra("reg", reg);
                intent.putExtra("notice", "");
                startActivity(intent);
                finish();//关掉当前登录窗口
            }
        });
        //登录
        kxw_btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = kxw_etNumber.getText().toString().trim();
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showToast(KxwAccountLoginActivity.this, "账号不能为空！");
                } else {
                    // Disabling the button before the thread starts stops repeated taps from
                    // sending parallel logins; loginRunnable enables it again on both success and
                    // failure.
                    kxw_btnLogin.setClickable(false);
                    new Thread(loginRunnable).start();
                }
            }
        });

        //注册
        kxw_btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KxwAccountLoginActivity.this, KxwRegisterActivity.class);
                // The flags go out as two separate extras. "reg" is "8" only when authenticate is
                // set, and "reg2" is "4" only when bindPhone is set; otherwise each is empty.
                if (authenticate) {
                    intent.putExtra("reg", "8");
                } else {
                    intent.putExtra("reg", "");
                }
                if (bindPhone) {
                    intent.putExtra("reg2", "4");
                } else {
                    intent.putExtra("reg2", "");
                }
                startActivity(intent);
            }
        });

        //游客登录
        kxw_btnVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for the same reason as the login button; visitorRunnable enables it
                // again on both outcomes.
                kxw_btnVisitor.setClickable(false);
                new Thread(visitorRunnable).start();
            }
        });

    }

    /**
     * 通过sign登录
     */
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread started by the login button. It reads the typed name,
            // builds and signs the request, posts it, and then either saves the login or shows the
            // server message.
            String loginName = kxw_etNumber.getText().toString().trim();
            String path = urlInfo.getSIGNLOGINPATH();
            // The "address" value from the "sign" file is sent as num and also enters the
            // signature; it is "" when absent.
            String imei = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");
            sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
            loginInfoMap = (Map<String, String>) sp.getAll();
            String gid = loginInfoMap.get("gid");
            String api_key = loginInfoMap.get("api_key");
            String secret_key = loginInfoMap.get("secret_key");
            List<UserInfo> userList = getUserList(KxwAccountLoginActivity.this);
            String uid = "";
            String key = "";
            // The entry saved for this login name under this gid wins; without one, the last entry
            // with this login name under another gid is used. With no match both stay "".
            for (UserInfo userInfo : userList) {
                if (userInfo.getLoginName().equals(loginName) && userInfo.getGid().equals(gid)) {
                    uid = userInfo.getUid();
                    key = userInfo.getKey();
                    break;
                } else if (userInfo.getLoginName().equals(loginName)) {
                    uid = userInfo.getUid();
                    key = userInfo.getKey();
                }
            }

            loginParams = new HashMap<String, String>();
            loginParams.put("uid", uid);
            loginParams.put("num", imei);
            loginParams.put("gid", gid);
            loginParams.put("key", key);
            loginParams.put("api_key", api_key);
            //对md5后的拼接字符串进行加密
            String sign = md5(md5(uid + imei + gid + key + api_key) + secret_key);
            loginParams.put("sign", sign);

            String phone_sim = getSimNumber();
            String phone_id = getPhoneId();
            loginParams.put("phone_sim", phone_sim);
            loginParams.put("phone_id", phone_id);
            loginParams.put("a", "1");

            loginResult = sendPOSTRequestForSignLogin(path, loginParams, "UTF-8");

            // Only a code of "1" counts as success; any other value, including a missing code,
            // takes the error branch and shows "mes".
            if ("1".equals(loginResult.get("code"))) {
                kxw_btnLogin.setClickable(true);
                //保存登录成功的用户名
                String loginNameResult = loginResult.get("loginName");
                // The saved name comes from the server reply, not the typed text, and onCreate
                // shows it next time.
                sharedPreferences = getSharedPreferences(LOGINNAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("loginName", loginNameResult);
                editor.commit();

                // 保存uid
                String uidResult = loginResult.get("uid");
                sp = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sp.edit();
                editor2.putString("uid", uidResult);
                editor2.commit();
                //保存用户信息
                String keyResult = loginResult.get("key");
                // A new userInfo for this login, so a visitor login running at the same time cannot
                // mix its fields in before it is added to the saved user list.
                UserInfo userInfo = new UserInfo();
                userInfo.setGid(gid);
                userInfo.setLoginName(loginNameResult);
                userInfo.setUid(uidResult);
                userInfo.setKey(keyResult);
                addUser(KxwAccountLoginActivity.this, userInfo);

                //保存判断结果
                sPreferences = getSharedPreferences(JUDGEINFO, MODE_PRIVATE);
                SharedPreferences.Editor editor3 = sPreferences.edit();
                editor3.putString("judge", "2");
                editor3.commit();

                String phone = loginResult.get("phone");
                String token = loginResult.get("token");
                String scode = loginResult.get("scode");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                // Only an empty phone counts as unbound, so a null phone takes the else branch
                // like a bound account. With bindPhone set, the bind screen starts and this screen
                // stays open; otherwise the result is broadcast and this screen closes.
                if ("".equals(phone)) {
                    if (bindPhone) {
                        Intent intent = new Intent(KxwAccountLoginActivity.this, KxwBindPhoneActivity.class);
                        intent.putExtra("flag", "accountLogin");
                        intent.putExtra("scode", scode);
                        intent.putExtra("server", loginResult.get("server"));
                        // The "sdk" extra joins "0", scode, the login name, the formatted current
                        // time, the imei value and "accountLogin", with "???" between fields; all
                        // three branches build the same string.
                        intent.putExtra("sdk", "0???" + scode + "???" + loginNameResult + "???" + formatter.format(curDate) + "???" + imei + "???" + "accountLogin");
                        startActivity(intent);
                    } else {
                        // The ordered broadcast uses the Constants.CHANNEL action, and setPackage
                        // limits delivery to receivers in this app's package; uid is sent empty.
                        Intent intent = new Intent(Constants.CHANNEL);
                        intent.setPackage(getPackageName());
                        intent.putExtra("uid", "");
                        intent.putExtra("scode", scode);
                        intent.putExtra("server", loginResult.get("server"));
                        intent.putExtra("sdk", "0???" + scode + "???" + loginNameResult + "???" + formatter.format(curDate) + "???" + imei + "???" + "accountLogin");
                        sendOrderedBroadcast(intent, null);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(Constants.CHANNEL);
                    intent.setPackage(getPackageName());
                    intent.putExtra("uid", "");
                    intent.putExtra("scode", scode);
                    intent.putExtra("server", loginResult.get("server"));
                    intent.putExtra("sdk", "0???" + scode + "???" + loginNameResult + "???" + formatter.format(curDate) + "???" + imei + "???" + "accountLogin");
                    sendOrderedBroadcast(intent, null);
                    finish();
                }
            } else {
                // The toast runs on this worker thread, which needs its own Looper. loopForToast()
                // quits it once the toast is over, and the thread returns.
                Looper.prepare();
                kxw_btnLogin.setClickable(true);
                showToast(loginResult.get("mes"));
                loopForToast();
            }
        }
    };

    /**
     * 点击游客登录请求的值
     */
    Runnable visitorRunnable = new Runnable() {

        @Override
        public void run() {
            // The visitor login needs no typed name; the server reply supplies the login name,
            // password, uid and key of the visitor account.
            String path = urlInfo.getVISITORLOGINPATH();
            String imei = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");
            // The readFile() result is sent as attach and is the last part of the signed text,
            // which gives md5(md5(imei + gid + api_key + attach) + secret_key).
            String attach = readFile();
            sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
            visitorInfoMap = (Map<String, String>) sp.getAll();
            String gid = visitorInfoMap.get("gid");
            String api_key = visitorInfoMap.get("api_key");
            String secret_key = visitorInfoMap.get("secret_key");
            visitorParams = new HashMap<String, String>();
            visitorParams.put("num", imei);
            visitorParams.put("gid", gid);
            visitorParams.put("api_key", api_key);
            visitorParams.put("attach", attach);
            //对md5后的拼接字符串进行加密
            String sign = md5(md5(imei + gid + api_key + attach) + secret_key);
            visitorParams.put("sign", sign);
            String phone_sim = getSimNumber();
            String phone_id = getPhoneId();
            visitorParams.put("phone_sim", phone_sim);
            visitorParams.put("phone_id", phone_id);
            visitorParams.put("a", "1");

            visitorResult = sendPOSTRequestForRegister(path, visitorParams, "UTF-8");
            // As in the account login, only code "1" counts as success, and the button is enabled
            // again on both paths.
            if ("1".equals(visitorResult.get("code"))) {
                kxw_btnVisitor.setClickable(true);
                //保存登录成功的用户名
                String loginName = visitorResult.get("loginName");
                sharedPreferences = getSharedPreferences(LOGINNAME, MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sharedPreferences.edit();
                editor2.putString("loginName", loginName);
                editor2.commit();

                String password = visitorResult.get("password");
                String uid = visitorResult.get("uid");
                String key = visitorResult.get("key");
                String phone = visitorResult.get("phone");
                String token = visitorResult.get("token");
                String scode = visitorResult.get("scode");
                sp = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("uid", uid);
                editor.commit();

                // The visitor account is added to the saved user list under the current gid, so a
                // later account login with that name can find its uid and key.
                UserInfo userInfo = new UserInfo();
                userInfo.setGid(gid);
                userInfo.setLoginName(loginName);
                userInfo.setUid(uid);
                userInfo.setKey(key);
                addUser(KxwAccountLoginActivity.this, userInfo);

                // Only a visitor without a phone, with bindPhone set, goes to the bind screen, and
                // this screen stays open. Every other success starts the visitor screen with the
                // credentials and closes this one.
                if ("".equals(phone)) {
                    if (bindPhone) {
                        Intent intent = new Intent(KxwAccountLoginActivity.this, KxwBindPhoneActivity.class);
                        intent.putExtra("flag", "visitorLogin");
                        intent.putExtra("loginName", loginName);
                        intent.putExtra("password", password);
                        intent.putExtra("uid", uid);
                        intent.putExtra("scode", scode);
                        intent.putExtra("imei", imei);
                        intent.putExtra("server", visitorResult.get("server"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(KxwAccountLoginActivity.this, KxwVisitorLoginActivity.class);
                        intent.putExtra("loginName", loginName);
                        intent.putExtra("password", password);
                        intent.putExtra("uid", uid);
                        intent.putExtra("scode", scode);
                        intent.putExtra("imei", imei);
                        intent.putExtra("server", visitorResult.get("server"));
                        startActivity(intent);
                        finish();//关掉当前登录窗口
                    }
                } else {
                    Intent intent = new Intent(KxwAccountLoginActivity.this, KxwVisitorLoginActivity.class);
                    intent.putExtra("loginName", loginName);
                    intent.putExtra("password", password);
                    intent.putExtra("uid", uid);
                    intent.putExtra("scode", scode);
                    intent.putExtra("imei", imei);
                    intent.putExtra("server", visitorResult.get("server"));
                    startActivity(intent);
                    finish();//关掉当前登录窗口
                }
            } else {
                // Same Looper handling as in the failure branch of the account login.
                Looper.prepare();
                kxw_btnVisitor.setClickable(true);
                showToast(visitorResult.get("mes"));
                loopForToast();
            }
        }
    };

    /**
     * 弹出框后返回要执行的方法
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves the account box unchanged.
        if (requestCode == REQUEST_CAL && resultCode == RESULT_OK) {
            String loginName = data.getStringExtra("loginName");
            kxw_etNumber.setText(loginName);
            kxw_etNumber.setSelection(kxw_etNumber.length());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the activity is finishing, dismissal is left to onDestroy; otherwise pausing
        // closes the notice, and resuming does not show it again.
        if (noticeDialog != null && !isFinishing()) {
            noticeDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        // Matches the registration in onCreate; both actions were registered on this one receiver.
        unregisterReceiver(mFinishReceiver);
    }

    /**
     * Either action closes this screen, so other screens can end the login flow by sending
     * "finish" or "close".
     */
    class MyFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("finish".equals(intent.getAction())) {
                finish();
            }
            if ("close".equals(intent.getAction())) {
                //账号登录关闭页面
                finish();
            }

        }
    }
}
