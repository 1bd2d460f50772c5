/*
 * Runs the account side of a recharge: it makes sure the logged-in user has a current token,
 * fetches that user's account data, then asks the server for a payment page address and opens it
 * in WebViewActivity. onCreate checks the TOKEN preferences and starts either tokenRunnable or
 * userInfoRunnable. tokenRunnable ends by starting userInfoRunnable, which calls getUrl, and
 * getUrl makes the last request on another thread. None of the three requests receives gid,
 * api_key, secret_key, uid, loginName or the query count from the step before; each reads them
 * again from shared preferences. Each signs its parameters as md5(md5(joined values) +
 * secret_key), shows a toast and finishes the activity on failure, and finishes it after opening
 * the page on success.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate sets no content view; the screen only runs the chain of requests and then closes.
 */
public class KxwAccountInfoActivity extends KxwBaseActivity {

    /**
     * Names of the preference files used here; LOGININFO, UIDINFO, LOGINNAME and ROLEINFO are only
     * read, while TOKEN and UINFO are written by the two runnables.
     */
    private static final String TOKEN = "token";
    private static final String LOGINNAME = "loginName";
    private static final String LOGININFO = "loginInfo";
    private static final String UINFO = "uinfo";
    private static final String ROLEINFO = "roleInfo";
    private static final String UIDINFO = "uidInfo";
    /**
     * Supplies the three endpoint paths used below, for the token, the user info and the payment
     * page.
     */
    private UrlInfo urlInfo = new UrlInfo();
    /**
     * Each request keeps its parameters and parsed response in fields like these; they are
     * overwritten on every run and read only inside the method that filled them.
     */
    private Map<String, String> tokenResponse;
    private Map<String, String> tokenRequestParams;
    private Map<String, String> userInfoResponse;
    private Map<String, String> userInfoRequestParams;
    private Map<String, String> webUrlResponse;
    private Map<String, String> webUrlRequestParams;
    private Map<String, String> loginInfoMap;
    private Map<String, String> uidInfoMap;
    private Map<String, String> userUidInfoMap;
    private Map<String, String> userLoginNameMap;
    private Map<String, String> userLoginInfoMap;
    private Map<String, String> userTokenMap;
    private Map<String, String> roleInfoMap;
    private Map<String, String> rechargeInfo;
    private Map<String, String> tokenMap;
    private Map<String, String> rechargeInfoMap;
    /**
     * sPreferences is pointed at a different preference file several times inside each runnable,
     * so its value means something only right after the line that sets it.
     */
    private SharedPreferences sPreferences;
    private Map<String, String> webLoginInfoMap;
    private Map<String, String> webUidInfoMap;
    private Map<String, String> webLoginNameMap;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sPreferences2;
    private SharedPreferences sp;
    /**
     * Holds the data field of the last payment-page response; an empty string means the server
     * returned no page and the activity closes.
     */
    private String webUrl = "";
    private Map<String, String> userInfoTokenLoginInfoMap;
    private Map<String, String> userInfoTokenUidInfoMap;
    private Map<String, String> userInfoTokenLoginNameMap;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOGININFO gives the gid and UIDINFO the uid of the current login; both are compared
        // below with the pair saved beside a cached token.
        sp = this.getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
        loginInfoMap = (Map<String, String>) sp.getAll();
        String gid = loginInfoMap.get("gid");//登录信息：渠道号

        sharedPreferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
        uidInfoMap = (Map<String, String>) sharedPreferences.getAll();
        String uid = uidInfoMap.get("uid");//用户UID

        sPreferences2 = getSharedPreferences(LOGINNAME,Context.MODE_PRIVATE);//登录名的shared

        // sp is reused here for the TOKEN file; getAll() gives an empty map when nothing was
        // saved, which sends control straight to the token request.
        sp = this.getSharedPreferences(TOKEN, Context.MODE_PRIVATE);//获取Token的shared（里面含有token，UID，GID）
        tokenMap = (Map<String, String>) sp.getAll();
        if (!tokenMap.isEmpty()) {//查看shared中是否拥有token
            String gidToken = tokenMap.get("gid");//获取到以前保存的gid
            String uidToken = tokenMap.get("uid");//获取到以前保存的uid
            // A cached token counts only when it was saved for the same gid and uid as the current
            // login; otherwise a new one is fetched. tokenRunnable always writes uid and gid together
            // with the token.
            if (gidToken.equals(gid) && uidToken.equals(uid)) {//判断token是不是此用户
                String tokenTimeOut = tokenMap.get("timeOut");//在shared中获取到时间
                // The server's timeOut is in seconds, and appending three zeros turns it into
                // milliseconds for comparison with currentTimeMillis, so "12345" becomes 12345000.
                // The token counts as expired only once the current time is strictly past that
                // value.
                tokenTimeOut = tokenTimeOut+"000";
                long timeOut = Long.parseLong(tokenTimeOut);
                long sTime = System.currentTimeMillis();
                if (sTime > timeOut) {//如果当前时间大于时间戳，开新线程获取Token并发送请求
                    new Thread(tokenRunnable).start();
                }else {//说明token没过期，直接在后台发送请求
                    new Thread(userInfoRunnable).start();
                }
            }else {//如果shared中不存在此用户的Token
                new Thread(tokenRunnable).start();
            }
        }else {//shared中没有Token，重新请求
            new Thread(tokenRunnable).start();
        }
    }

    /**
     * Requests a fresh token for the current uid and gid, stores it with its timeOut in TOKEN,
     * then hands on to userInfoRunnable. The query count is read from the address key of the sign
     * file; when it was never stored, an empty string is both sent and signed.
     */
    Runnable tokenRunnable = new Runnable() {
        @Override
        public void run() {
            //获取查询次数
            String num = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");

            String path = urlInfo.getTOKENPATH();//获取Token请求接口

            //获取登录时的修改配置信息
            sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);//获取登录信息的shared（里面含有gid, api_key, secret_key）
            userInfoTokenLoginInfoMap = (Map<String, String>) sPreferences.getAll();
            String gid = userInfoTokenLoginInfoMap.get("gid");
            String api_key = userInfoTokenLoginInfoMap.get("api_key");
            String secret_key = userInfoTokenLoginInfoMap.get("secret_key");


            //获取登录名
            sPreferences = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
            userInfoTokenLoginNameMap = (Map<String, String>) sPreferences.getAll();
            String loginName = userInfoTokenLoginNameMap.get("loginName");
            //获取UID
            sPreferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
            userInfoTokenUidInfoMap = (Map<String, String>) sPreferences.getAll();
            String uid = userInfoTokenUidInfoMap.get("uid");
            //获取添加账号的key
            List<UserInfo> userInfoList = getUserList(KxwAccountInfoActivity.this);
            // The account key is found by matching both loginName and gid among the saved
            // accounts. If several match, the last one wins. If none match, the key stays empty
            // and is still sent and signed.
            String key = "";
            for (UserInfo userInfo: userInfoList) {
                if (userInfo.getLoginName().equals(loginName)&&userInfo.getGid().equals(gid)) {
                    key = userInfo.getKey();
                }
            }

            //登录请求参数
            tokenRequestParams = new HashMap<String, String>();
            tokenRequestParams.put("uid", uid);//用户uid
            tokenRequestParams.put("num", num);//查询次数
            tokenRequestParams.put("gid", gid);//渠道号
            tokenRequestParams.put("key", key);
            tokenRequestParams.put("api_key", api_key);
            // Values are joined in the order uid, num, gid, key, api_key, which differs from the
            // other two requests, so each request must keep its own order. With uid 7, num 3, gid
            // 2, key k and api_key a the joined string is 732ka, which is hashed once and then
            // hashed again with secret_key appended.
            String allSign = uid+num+gid+key+api_key;//Sign1的组合

            //post提交sign参数需要额外加一次MD5运算,得到sign1
            allSign = md5(allSign);
            // secret_key is only appended for the second hash; it is never sent as a parameter.
            String sign1Secret = md5(allSign+secret_key);
            tokenRequestParams.put("sign", sign1Secret);

            //获取电话卡号
            String phone_sim = getSimNumber();
            // The SIM number and device id are sent beside the signed fields but take no part in
            // the sign.
            String phone_id = getPhoneId();
            tokenRequestParams.put("phone_sim", phone_sim);
            tokenRequestParams.put("phone_id", phone_id);
            // a is a fixed 1 here and in the user-info request, and it is likewise left out of the
            // sign.
            tokenRequestParams.put("a", "1");

            //获取token
            tokenResponse = sendPOSTRequestToken(path, tokenRequestParams, "UTF-8");//传入请求参数
            // Only a code of exactly "1" counts as success; a refusal or an empty map goes to the
            // failure path, so no token without its timeOut is stored.
            if ("1".equals(tokenResponse.get("code"))) {
                String token = tokenResponse.get("token");
                String timeOut = tokenResponse.get("timeOut");//获取token的过期时间

                sPreferences = getSharedPreferences(TOKEN, Context.MODE_PRIVATE);//保存token到shared
                SharedPreferences.Editor editor = sPreferences.edit();
                editor.putString("uid", uid);
                editor.putString("gid", gid);
                editor.putString("token", token);
                editor.putString("timeOut", timeOut);
                // commit() writes synchronously, and userInfoRunnable depends on that. It reads the token
                // back from the TOKEN preferences instead of receiving it, so the write must land
                // before that thread starts.
                editor.commit();

                new Thread(userInfoRunnable).start();//开启请求用户信息线程
            }else {
                // This runs on a worker thread, which has no Looper, and prepare() gives it one so
                // the toast can be shown. loopForToast() returns only once the toast is over, so
                // finish() comes before it.
                Looper.prepare();
                showToast("获取Token失败，请重试！");
                finish();
                loopForToast();
            }
        }
    };

    /**
     * Whether started from onCreate or from tokenRunnable, this takes the token from the TOKEN
     * file, so it uses whatever was last committed there.
     */
    Runnable userInfoRunnable = new Runnable() {//用户信息获取
        @Override
        public void run() {

            //获取查询次数
            String num = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");

            String path = urlInfo.getUINFOPATH();//获取用户信息接口

            //获取登录时的修改配置信息
            sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);//获取登录信息的shared（里面含有gid, api_key, secret_key）
            userLoginInfoMap = (Map<String, String>) sPreferences.getAll();
            String gid = userLoginInfoMap.get("gid");
            String api_key = userLoginInfoMap.get("api_key");
            String secret_key = userLoginInfoMap.get("secret_key");

            //获取登录名
            sPreferences = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
            userLoginNameMap = (Map<String, String>) sPreferences.getAll();
            String loginName = userLoginNameMap.get("loginName");
            //获取UID
            sp = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
            userUidInfoMap = (Map<String, String>) sp.getAll();
            String uid = userUidInfoMap.get("uid");

            //获取Token
            sPreferences = getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
            userTokenMap = (Map<String, String>) sPreferences.getAll();
            String token = userTokenMap.get("token");
            //广播获取到的Token
            Intent newIntent = new Intent("zwq3");
            // setPackage limits the ordered broadcast of action zwq3 to receivers in this app. It
            // goes out before the user-info request, so listeners get the token even when that
            // request later fails.
            newIntent.setPackage(getPackageName());
            newIntent.putExtra("token", token);
            sendOrderedBroadcast(newIntent, null);

            //获取角色信息
            sPreferences = getSharedPreferences(ROLEINFO, Context.MODE_PRIVATE);
            // serverId from ROLEINFO is both sent and signed; roleName and roleLevel are only
            // carried on to getUrl for the payment page address.
            roleInfoMap = (Map<String, String>) sPreferences.getAll();
            String serverId = roleInfoMap.get("serverId");
            String roleName = roleInfoMap.get("roleName");
            String roleLevel = roleInfoMap.get("roleLevel");

            //请求用户信息需要的参数
            userInfoRequestParams = new HashMap<String, String>();
            userInfoRequestParams.put("uid", uid);
            userInfoRequestParams.put("gid", gid);
            userInfoRequestParams.put("serverId", serverId);
            userInfoRequestParams.put("num", num);
            userInfoRequestParams.put("token", token);
            userInfoRequestParams.put("api_key", api_key);
            // The sign order here is uid, gid, serverId, num, token, api_key, with the same two
            // rounds of md5 and secret_key as the token request.
            String allSign = uid+gid+serverId+num+token+api_key;
            allSign = md5(allSign);
            allSign = allSign+secret_key;
            allSign = md5(allSign);
            userInfoRequestParams.put("sign", allSign);
            //获取电话卡号
            String phone_sim = getSimNumber();
            String phone_id = getPhoneId();
            userInfoRequestParams.put("phone_sim",phone_sim);
            userInfoRequestParams.put("phone_id", phone_id);
            userInfoRequestParams.put("a", "1");

            userInfoResponse = sendPOSTRequestUserInfo(path, userInfoRequestParams, "UTF-8");
            // A code of "1" is the only success. Only then are the account fields cached in UINFO
            // and the payment step started. Any other code shows the server's mes text.
            if ("1".equals(userInfoResponse.get("code"))) {
                //获取基本用户信息
                String phone = userInfoResponse.get("phone");
                String integration = userInfoResponse.get("integration");
                String kxcoin = userInfoResponse.get("kxcoin");
                String experience = userInfoResponse.get("experience");
                String kxdou = userInfoResponse.get("kxdou");
                String vipLevel = userInfoResponse.get("vipLevel");
                String kxdouRate = userInfoResponse.get("kxdouRate");

                //将获取的用户信息保存到shared中
                sPreferences = getSharedPreferences(UINFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sPreferences.edit();
                editor.putString("phone", phone);
                editor.putString("integration", integration);
                editor.putString("kxcoin", kxcoin);
                editor.putString("experience", experience);
                editor.putString("kxdou", kxdou);
                editor.putString("vipLevel", vipLevel);
                editor.putString("kxdouRate", kxdouRate);
                // commit() writes the account values synchronously before getUrl is called. getUrl
                // then takes orderOn from the launching intent and passes it on as gameSn, along
                // with amount and attach from the same intent.
                editor.commit();

                //获取充值信息
                rechargeInfo = getRechargeInfo();
                //获取充值网页地址并打开
                getUrl(KxwAccountInfoActivity.this, serverId, rechargeInfo.get("orderOn"), roleName,
                        roleLevel, rechargeInfo.get("amount"), rechargeInfo.get("attach"));
            }else {
                // This follows the same pattern as the token failure path: a Looper for the toast,
                // and finish() before loopForToast(). The server's mes text is shown as it is.
                Looper.prepare();
                showToast(userInfoResponse.get("mes"));
                finish();
                loopForToast();
            }
        }
    };

    /**
     * Copies the payment details carried by the launching intent into a new map on each call,
     * which is also kept in rechargeInfoMap. Only body and serverName are URL-encoded, and either
     * stays an empty string if its encoding throws. userInfoRunnable uses only orderOn, amount and
     * attach from the result.
     */
    public Map<String, String> getRechargeInfo() {
        //获取页面跳转是传递过来的充值信息
        Intent intent = getIntent();
        String gameName = intent.getStringExtra("gameName");
        String orderOn = intent.getStringExtra("orderOn");
        String goodsBody = intent.getStringExtra("body");//商品描述
        String roleId = intent.getStringExtra("roleId");
        String sName = intent.getStringExtra("serverName");//服务器名称
        String amount = intent.getStringExtra("amount");//充值金额
        String goodsNum = intent.getStringExtra("goodsNum");//商品数量
        String attach = intent.getStringExtra("attach");//附加参数

        String body = "";
        try {
            // URLEncoder turns a space into a plus sign, so a body of 10 gems becomes 10+gems.
            body = URLEncoder.encode(goodsBody, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String serverName = "";
        try {
            serverName = URLEncoder.encode(sName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        rechargeInfoMap = new HashMap<>();
        rechargeInfoMap.put("gameName", gameName);
        rechargeInfoMap.put("orderOn", orderOn);
        rechargeInfoMap.put("body", body);
        rechargeInfoMap.put("roleId", roleId);
        rechargeInfoMap.put("serverName", serverName);
        rechargeInfoMap.put("amount", amount);
        rechargeInfoMap.put("goodsNum", goodsNum);
        rechargeInfoMap.put("attach", attach);

        return rechargeInfoMap;
    }

    /**
     * gid, api_key, secret_key and uid are read on the calling thread into final locals, so the
     * inner thread signs with the values current at call time. The request and the opening of the
     * page then happen on a new thread.
     */
    public void getUrl(final Context context,final String serverId,final  String gameSn,final String roleName,
                       final String level,final String amount,final  String attach) {
        final String path = urlInfo.getWEBPATH();

        SharedPreferences sPreferences = context.getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);

        webLoginInfoMap = (Map<String, String>) sPreferences.getAll();
        final String gid = webLoginInfoMap.get("gid");
        final String api_key = webLoginInfoMap.get("api_key");
        final String secret_key = webLoginInfoMap.get("secret_key");


        SharedPreferences preferences = context.getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);

        webUidInfoMap = (Map<String, String>) preferences.getAll();

        final String uid = webUidInfoMap.get("uid");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike gid and uid, loginName and the query count are read inside the new
                // thread, just before the request is built.
                SharedPreferences preferences2 = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);

                webLoginNameMap = (Map<String, String>) preferences2.getAll();

                String loginName = webLoginNameMap.get("loginName");

                //获取添加账号的key
                List<UserInfo> userInfoList = getUserList(KxwAccountInfoActivity.this);
                // Same key lookup as in tokenRunnable: gid and loginName must both match, the last
                // match wins, and an empty key is still signed.
                String key = "";
                for (UserInfo userInfo: userInfoList) {
                    if (userInfo.getLoginName().equals(loginName)&&userInfo.getGid().equals(gid)) {
                        key = userInfo.getKey();
                    }
                }
                //获取查询次数
                SharedPreferences sPreferences = getSharedPreferences("sign", Context.MODE_PRIVATE);
                String num = sPreferences.getString("address", "");

                final String data = "1";//用于获取充值时须调用的网址, 固定为1
                webUrlRequestParams = new HashMap<String, String>();
                webUrlRequestParams.put("uid", uid);
                webUrlRequestParams.put("gid", gid);
                webUrlRequestParams.put("num", num);
                webUrlRequestParams.put("data", data);
                webUrlRequestParams.put("order", gameSn);
                webUrlRequestParams.put("key", key);
                webUrlRequestParams.put("api_key", api_key);
                // The sign order here is uid, gid, num, data, order, key, api_key.
                String allSign = uid + gid + num + data + gameSn + key + api_key;
                allSign = md5(allSign);
                allSign = allSign + secret_key;
                allSign = md5(allSign);
                webUrlRequestParams.put("sign", allSign);

                webUrlResponse = sendPOSTRequestForWebUrl(path, webUrlRequestParams, "UTF-8");
                if ("1".equals(webUrlResponse.get("code"))) {
                    webUrl = webUrlResponse.get("data");
                    // A success code with empty data ends the activity with no toast and no page.
                    if ("".equals(webUrl)) {
                        finish();
                    } else {
                        // Every extra parameter starts with "&", so the returned data URL is
                        // expected to already contain a query string. The order id in gameSn and
                        // attach is encoded here; roleName was stored encoded by getRoleInfo.
                        String url = "";
                        try {
                            url = webUrl+"&serverId="+serverId+"&gameSn="+URLEncoder.encode(gameSn, "UTF-8")+"&amount="+amount
                                    +"&roleName="+roleName+"&level="+level+"&attach="+URLEncoder.encode(attach, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        //保存充值金额，微信支付结果页读取
                        getSharedPreferences("payMoney", Context.MODE_PRIVATE).edit().putString("money", amount).commit();
                        // The amount was committed synchronously just above, so it is on disk
                        // before the page opens. Calling finish() after startActivity takes this
                        // screen off the back stack, leaving only the web page.
                        Intent intent = new Intent(KxwAccountInfoActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        finish();
                    }
                }else {
                    // A failure at this point comes after the token and account data were saved,
                    // so a retry can reuse the cached token as long as its timeOut has not passed.
                    Looper.prepare();
                    showToast(webUrlResponse.get("mes"));
                    finish();
                    loopForToast();
                }
            }
        }).start();
    }

}
