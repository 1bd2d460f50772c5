/*
 * Signs out by recording that the next login should use the saved-account screen, then posting a
 * signed sign-out request from a background thread. The class is created with new rather than
 * started, so all stored values are read from the passed context before the thread begins. The
 * base methods used here, md5 and sendPOSTRequestForCheck, need no Context of their own. The reply
 * is ignored.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.melraria.zwq.kxwansdk.utils.UrlInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 注销登录。容器直接new出本类并调用loginOut，本类没有自己的Context，
 * 所有SharedPreferences都从传入的context读取。
 */
public class KxwLoginOutActivity extends KxwBaseActivity {

    private static final String UIDINFO = "uidInfo";
    private static final String LOGININFO = "loginInfo";
    private static final String PHONEINFORMATION = "phoneInformation";
    private static final String JUDGEINFO = "judgeInfo";
    private UrlInfo urlInfo = new UrlInfo();

    public void loginOut(Context context) {
        final String path = urlInfo.getLOGINOUTPATH();
        // Each stored value read here defaults to "" when missing, so the signed input never
        // contains "null".
        final String uid = context.getSharedPreferences(UIDINFO, Context.MODE_PRIVATE).getString("uid", "");//用户UID

        SharedPreferences sp = context.getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
        final String gid = sp.getString("gid", "");//渠道号
        final String api_key = sp.getString("api_key", "");
        final String secret_key = sp.getString("secret_key", "");

        SharedPreferences sps = context.getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
        // The device number here comes from "phoneInformation", key "imei", while sendSigned reads
        // it from "sign", key "address". SIM and device ids also come from stored values rather
        // than live reads.
        final String imei = sps.getString("imei", "");//设备号
        final String phone_sim = sps.getString("phone_sim", "");
        final String phone_id = sps.getString("phone_id", "");

        // 下次登录进入账号登录页面（已保存账号），在返回前同步写入
        SharedPreferences.Editor editor = context.getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE).edit();
        editor.putString("judge", "1");
        // commit writes before loginOut returns, so a login screen opened right afterwards sees
        // "1".
        editor.commit();

        // A background thread keeps the network call off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("gid", gid);
                params.put("num", imei);
                params.put("api_key", api_key);
                // 签名顺序：uid, gid, num, api_key，再拼接secret_key做一次MD5
                String sign = md5(md5(uid + gid + imei + api_key) + secret_key);
                params.put("sign", sign);
                params.put("phone_sim", phone_sim);
                params.put("phone_id", phone_id);
                params.put("a", "1");//1  android
                // 注销结果不影响本地退出，只发送请求
                sendPOSTRequestForCheck(path, params, "UTF-8");
            }
        }).start();
    }
}
