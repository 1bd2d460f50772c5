/*
 * Shows a two-tab screen of customer service contacts and account details. onCreate fills the
 * service tab from the "server" preferences and the account name from "loginName", picks the
 * starting tab from the "tag" extra, then starts accountRunnable on a new thread. That worker
 * builds a signed request from stored login, device and saved-account data and posts it. On code
 * "1" it messages mHandler, which fills the phone and balance views on the main thread from the
 * shared accountResult field; on any other code it shows the server's "mes" text as a toast from
 * the worker thread.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

/* 客服和账号中心页面，extra "tag"为"2"时打开账号页，否则打开客服页 */
public class KxwServiceAccountActivity extends KxwBaseActivity {
    private ImageView ivBack;
    private LinearLayout layoutKefu, layoutZhanghao, layoutService, layoutAccount;
    private TextView tvCall, tvSerQq, tvQq;
    private TextView tvAccount, tvBindPhone, tvBalance, tvYue, tvMoney;
    /**
     * Names of the SharedPreferences files read here; the tests fill the same files before opening
     * screens.
     */
    private static final String UIDINFO = "uidInfo";
    private static final String LOGININFO = "loginInfo";
    private static final String PHONEINFORMATION = "phoneInformation";
    private static final String LOGINNAME = "loginName";
    private static final String SERVER = "server";
    private UrlInfo urlInfo = new UrlInfo();
    /**
     * Response of the last account request, written by the worker thread and read by mHandler for
     * message 0; it is assigned before that message is sent.
     */
    private Map<String, String> accountResult;
    /**
     * Set in onCreate before the worker starts, so the saved-account lookup in accountRunnable
     * compares against the shown name; it stays empty if no name was stored.
     */
    private String loginName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 只有横屏布局，横竖屏都用它
        setContentView(getResources().getIdentifier("activity_service_account_land", "layout", getPackageName()));
        // Views must be bound before initListener and before the stored values are written into
        // them.
        initView();
        initListener();

        //客服信息：初始化时保存的电话和QQ
        SharedPreferences server = getSharedPreferences(SERVER, Context.MODE_PRIVATE);
        tvCall.setText(server.getString("tel", ""));
        tvSerQq.setText(server.getString("qq1", ""));
        tvQq.setText(server.getString("qq2", ""));

        //账号信息
        loginName = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE).getString("loginName", "");
        tvAccount.setText(loginName);
        // Only the exact extra "2" opens the account tab; a missing extra or any other value opens
        // the service tab, since "2".equals(null) is false.
        if ("2".equals(getIntent().getStringExtra("tag"))) {
            showAccount(true);
        } else {
            showAccount(false);
        }
        // The request runs off the main thread; its result comes back through mHandler or a toast.
        new Thread(accountRunnable).start();
    }

    /**
     * Resolves a view id by name at runtime; an unknown name gives 0.
     */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public void initView() {
        ivBack = (ImageView) findViewById(id("kxw_iv_back"));
        layoutKefu = (LinearLayout) findViewById(id("layout_kefu"));
        layoutZhanghao = (LinearLayout) findViewById(id("layout_zhanghao"));
        layoutService = (LinearLayout) findViewById(id("layout_service"));
        layoutAccount = (LinearLayout) findViewById(id("layout_account"));
        tvCall = (TextView) findViewById(id("call"));
        tvSerQq = (TextView) findViewById(id("tv_ser_qq"));
        tvQq = (TextView) findViewById(id("tv_qq"));
        tvAccount = (TextView) findViewById(id("kxw_tv_account"));
        tvBindPhone = (TextView) findViewById(id("tv_bind_phone"));
        tvBalance = (TextView) findViewById(id("kxw_tv_balance"));
        tvYue = (TextView) findViewById(id("kxw_tv_yue"));
        tvMoney = (TextView) findViewById(id("kxw_tv_money"));
    }

    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //客服
        layoutKefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccount(false);
            }
        });
        //账号
        layoutZhanghao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccount(true);
            }
        });
    }

    // 显示账号页或客服页
    public void showAccount(boolean account) {
        // Exactly one of the two panels is visible: true shows the account panel and hides the
        // service panel, false does the reverse.
        layoutAccount.setVisibility(account ? View.VISIBLE : View.GONE);
        layoutService.setVisibility(account ? View.GONE : View.VISIBLE);
    }

    Runnable accountRunnable = new Runnable() {//个人中心信息获取
        @Override
        public void run() {
            String path = urlInfo.getACCOUNTINFOPATH();
            String uid = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE).getString("uid", "");//用户UID

            SharedPreferences sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
            String gid = sp.getString("gid", "");
            String api_key = sp.getString("api_key", "");
            String secret_key = sp.getString("secret_key", "");

            SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
            String imei = sps.getString("imei", "");//设备号

            //获取添加账号的key
            String key = "";
            // There is no break, so if several saved accounts match both name and gid, the last
            // one's key is used. With no match the key stays empty and is still signed and sent.
            for (UserInfo user : getUserList(KxwServiceAccountActivity.this)) {
                if (user.getLoginName().equals(loginName) && user.getGid().equals(gid)) {
                    key = user.getKey();
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            params.put("gid", gid);
            params.put("num", imei);
            params.put("key", key);
            params.put("api_key", api_key);
            // 签名顺序：uid, gid, num, key, api_key，再拼接secret_key做一次MD5
            String sign = md5(md5(uid + gid + imei + key + api_key) + secret_key);
            params.put("sign", sign);
            params.put("phone_sim", sps.getString("phone_sim", ""));
            params.put("phone_id", sps.getString("phone_id", ""));
            params.put("a", "1");//1  android

            accountResult = sendPostRequestForAinfo(path, params, "UTF-8");
            // Only code "1" counts as success; any other code, including a missing one, goes to
            // the toast branch.
            if ("1".equals(accountResult.get("code"))) {
                mHandler.sendEmptyMessage(0);
            } else {
                // Preparing a Looper on this worker makes Looper.myLooper() non-null, so
                // ToastUtils shows the toast on this thread instead of posting it to the main
                // thread. loopForToast then keeps this thread in its loop, which is what the
                // tests' awaitWorkerEnded looks for.
                Looper.prepare();
                ToastUtils.showToast(KxwServiceAccountActivity.this, accountResult.get("mes"));
                loopForToast();
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs there and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 is sent only after a successful response; each view shows one field of
                // accountResult.
                case 0:
                    tvBindPhone.setText(accountResult.get("phone"));//手机号
                    tvBalance.setText(accountResult.get("kxcoin"));//快币
                    tvYue.setText(accountResult.get("kxdou"));//快豆
                    tvMoney.setText(accountResult.get("integration"));//积分
                    break;
            }
        }
    };
}
