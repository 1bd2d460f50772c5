/*
 * Stores the gid, api_key and secret_key from the starting intent, then on a worker thread fetches
 * a domain for the current tag and, if one comes back, starts the init request on a second thread.
 * Init gathers a device identifier and SIM and phone values, signs the parameters through two
 * nested md5 calls, posts them, and saves the returned contact, host and activity data to several
 * preference files. From the init result and the saved judge preference it opens one of three
 * login screens and finishes itself. initRunnable reads the gid and keys back from the loginInfo
 * file, so onCreate must commit them before getUrl starts the background work.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melraria.zwq.kxwansdk.app.KxwApp;
import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.TrendsName;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过上一个activity回传的验证信息，为后续的请求接口提供保证
 *
 */
public class NotificationStarterActivity extends KxwBaseActivity {

    /**
     * Preference file names shared by onCreate, initRunnable and judge; each is opened with
     * MODE_PRIVATE.
     */
    private static final String LOGININFO = "loginInfo";
    private static final String PHONEINFORMATION = "phoneInformation";
    private static final String JUDGEINFO = "judgeInfo";
    /**
     * Rebuilt on every init run, so values from an earlier run never carry over.
     */
    private Map<String, String> requestParams;
    private Map<String, String> loginInfoMap;
    private Map<String, String> initResult;
    private Map<String, String> judgeInfoMap;
    private Map<String, String> urlResult;
    private SharedPreferences loginPrefs;
    private SharedPreferences phonePrefs;
    private SharedPreferences judgePrefs;
    private SharedPreferences pointPrefs;

    /**
     * Base paths for the domain lookup; the gid is appended straight after the trailing "gid-", so
     * gid 1001 gives a path ending in gid-1001.
     */
    private String okPath = "http://mk.portal-a.example/phoneSitePath/gid-";
    private String llPath = "https://mk.portal-b.example/phoneSitePath/gid-";
    private String okgPath = "https://mk.portal-c.example/phoneSitePath/gid-";
    private String jbPath = "http://mk.portal-d.example/phoneSitePath/gid-";
    private String sjPath = "http://mk.portal-e.example/phoneSitePath/gid-";

    /**
     * Chooses which base path getUrl uses and prefixes Constants.CHANNEL; with "ok" and gid 1001
     * the channel becomes "ok1001". A tag matching none of the five branches leaves urlResult
     * empty, so init never runs.
     */
    private String tag = "ok";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginPrefs = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
        phonePrefs = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
        judgePrefs = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE);

        Intent mIntent = getIntent();
        String gid = mIntent.getStringExtra("gid");
        String api_key = mIntent.getStringExtra("api_key");
        String secret_key = mIntent.getStringExtra("secret_key");

        // commit writes synchronously on the main thread before getUrl starts the background work
        // that reads these three keys back.
        SharedPreferences.Editor editor = loginPrefs.edit();
        editor.putString("gid", gid);
        editor.putString("api_key", api_key);
        editor.putString("secret_key", secret_key);

        editor.commit();

        // Returns at once; the lookup and init both run on their own threads.
        getUrl(gid);
    }

    public void getUrl(final String gid) {

        // Network calls must stay off the main thread, where Android throws
        // NetworkOnMainThreadException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting from an empty map means an unmatched tag falls through to the failure
                // log below.
                urlResult = new HashMap<String, String>();

                if ("ok".equals(tag)) {
                    urlResult = sendGetUrl(okPath + gid, "UTF-8");
                } else if ("6075".equals(tag)) {
                    urlResult = sendGetUrl(llPath + gid, "UTF-8");
                } else if ("okg".equals(tag)) {
                    urlResult = sendGetUrl(okgPath + gid, "UTF-8");
                } else if ("jb".equals(tag)) {
                    urlResult = sendGetUrl(jbPath + gid, "UTF-8");
                } else if ("sj".equals(tag)) {
                    urlResult = sendGetUrl(sjPath + gid, "UTF-8");
                }

                // The returned "url" is stored in the static TrendsName.PREFIX before initRunnable
                // is started, so init only runs after the domain has been set.
                if (!urlResult.isEmpty()) {
                    String url = urlResult.get("url");
                    TrendsName.PREFIX = url;
                    new Thread(initRunnable).start();
                } else {
                    Log.i("portal-a-log-tag", "获取域名失败!");
                }

            }
        }).start();

    }

    /**
     * Runs on the second worker thread that getUrl starts once the domain lookup succeeds.
     */
    Runnable initRunnable = new Runnable() {
        public void run() {

            String path = new UrlInfo().getINITPATH();

            String num = getPhoneInfo();
            String attach = readFile();
            // Reads the values from the loginInfo file instead of taking them as arguments, which
            // depends on the commit in onCreate.
            loginPrefs = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
            loginInfoMap = (Map<String, String>) loginPrefs.getAll();

            String gid = loginInfoMap.get("gid");
            String api_key = loginInfoMap.get("api_key");
            String secret_key = loginInfoMap.get("secret_key");

            requestParams = new HashMap<String, String>();
            requestParams.put("num", num);
            requestParams.put("gid", gid);
            requestParams.put("api_key", api_key);
            requestParams.put("attach", attach);

            // The inner hash covers num, gid, api_key and attach in that order, and the outer hash
            // appends secret_key; for num "A", gid "7", api_key "k" and attach "x" this is
            // md5("A7kx"), then md5 of that result plus the secret. secret_key itself is never put
            // into requestParams.
            String innerSign = md5(num + gid + api_key + attach);
            String sign = md5(innerSign + secret_key);
            requestParams.put("sign", sign);

            // 获取手机的Sim卡号
            String phone_sim = getSimNumber();
            // phone_sim, phone_id and "a" are added after the sign is computed, so the sign does
            // not cover them.
            String phone_id = getPhoneId();

            requestParams.put("phone_sim", phone_sim);
            requestParams.put("phone_id", phone_id);
            requestParams.put("a", "1");

//          SP本地存储手机采集信息
            phonePrefs = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = phonePrefs.edit();

            editor.putString("imei", num);
            editor.putString("phone_sim", phone_sim);
            editor.putString("phone_id", phone_id);

            editor.commit();

//          SP本地存储设备标识
            SharedPreferences signPrefs = getSharedPreferences("sign", Context.MODE_PRIVATE);
            SharedPreferences.Editor sign_phone = signPrefs.edit();
            sign_phone.putString("address", getPhoneInfo());
            sign_phone.commit();

            // Blocks this worker thread until the POST returns.
            initResult = sendPOSTRequestForInit(path, requestParams, "UTF-8");

            // An empty result is only logged, so the activity stays open with no navigation. On
            // success the channel is set before any screen is opened.
            if (!initResult.isEmpty()) {
                /**
                 * 渠道标识：标签加游戏id
                 */

                Constants.CHANNEL = tag + gid;

                String reg = initResult.get("reg");
                String notice = initResult.get("notice");
                String tel = initResult.get("tel");
                String qq1 = initResult.get("qq1");
                String qq2 = initResult.get("qq2");
                String host = initResult.get("host");

                // Contact and host values from init go to the "server" file for other screens to
                // read.
                SharedPreferences serverPrefs = getSharedPreferences("server", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = serverPrefs.edit();
                editor1.putString("tel", tel);
                editor1.putString("qq1", qq1);
                editor1.putString("qq2", qq2);
                editor1.putString("host", host);
                editor1.commit();

                /**
                 * 活动标识
                 */
                String activityIds = initResult.get("activityIds");

                // Pairs the gid with the activityIds returned by init.
                pointPrefs = getSharedPreferences("point", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = pointPrefs.edit();
                editor2.putString("gid", gid);
                editor2.putString("activityIds", activityIds);
                editor2.commit();

                // A first login always opens KxwLoginActivity; otherwise judge picks the screen
                // from the saved preference.
                if (KxwApp.isFirstLogin()) {
                    Intent intent = new Intent(NotificationStarterActivity.this, KxwLoginActivity.class);
                    intent.putExtra("reg", reg);
                    intent.putExtra("notice", notice);
                    startActivity(intent);
                    finish();
                } else {
                    judge(gid, reg, notice);
                }

            } else {
                Log.i("portal-a-log-tag", "初始化失败!");
            }
        }
    };

    /**
     * 获取imei或者mac地址
     *
     * @return
     */
    public String getPhoneInfo() {

        // Falls back in order: device id, then ANDROID_ID, then the first line of the wlan0
        // address file, then "". Each branch leaves a non-null value, so the result is never null.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String imei = null;
        try {
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            // Android 10起普通应用读不到设备号，改用android id
        }

        if (imei == null) {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (android_id == null) {
                Process process = null;
                String ret = null;

                try {
                    process = Runtime.getRuntime().exec(
                            "cat /sys/class/net/wlan0/address ");
                    InputStreamReader ir = new InputStreamReader(process.getInputStream());
                    LineNumberReader input = new LineNumberReader(ir);

                    String line = "";

                    // line starts as "" so the first check passes; at most one line is read, and
                    // the loop ends whether that line is null or not.
                    while (true) {
                        if (line == null) {
                            break;
                        }
                        line = input.readLine();
                        if (line != null) {
                            ret = line.trim();
                            break;
                        }
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Destroying the process in finally frees the cat child even when reading
                    // fails.
                    if (process != null) {
                        process.destroy();
                    }
                }

                // Keeps the result an empty string rather than null when the read fails or the
                // file is empty.
                if (ret == null) {
                    ret = "";
                }

                imei = ret;

            } else {
                imei = android_id;
            }
        }

        return imei;
    }

    /**
     * 初始化时返回的登录和注册是否显示以及公告是否显示的控制
     *
     * @param gid
     * @param reg
     * @param notice
     */
    public void judge(final String gid, final String reg, final String notice) {

        // A saved "0" opens KxwLoginActivity, "1" opens KxwAccountLoginActivity and any other
        // value opens KxwAutoLoginActivity. An empty judgeInfo file also opens KxwLoginActivity.
        judgeInfoMap = (Map<String, String>) judgePrefs.getAll();

        if (!judgeInfoMap.isEmpty()) {
            String judge = judgeInfoMap.get("judge");
            if (judge.equals("0")) {
                Intent intent = new Intent(NotificationStarterActivity.this, KxwLoginActivity.class);
                intent.putExtra("reg", reg);
                intent.putExtra("notice", notice);
                startActivity(intent);
            } else if (judge.equals("1")) {
                Intent intent = new Intent(NotificationStarterActivity.this, KxwAccountLoginActivity.class);
                intent.putExtra("reg", reg);
                intent.putExtra("notice", notice);
                startActivity(intent);
            } else {
                Intent intent = new Intent(NotificationStarterActivity.this, KxwAutoLoginActivity.class);
                intent.putExtra("reg", reg);
                intent.putExtra("notice", notice);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(NotificationStarterActivity.this, KxwLoginActivity.class);
            intent.putExtra("reg", reg);
            intent.putExtra("notice", notice);
            startActivity(intent);
        }
        // Runs after every branch, so this screen never stays on the back stack.
        finish();
    }

}
