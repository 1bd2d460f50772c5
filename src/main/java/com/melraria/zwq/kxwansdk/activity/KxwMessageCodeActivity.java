/*
 * Logs in with a phone number and an SMS code. Both requests run on new threads through
 * sendSigned. On success, the reply's loginName, uid and key are saved to preferences and to the
 * account list, and judge is set to "2". An ordered broadcast to Constants.CHANNEL then carries
 * scode, server and an sdk string, and a "finish" broadcast closes the login screens. On failure,
 * the worker thread shows the server's message and enables the login button again.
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
import android.widget.EditText;
import android.widget.ImageView;

import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 手机验证码登录页面。
 */
public class KxwMessageCodeActivity extends KxwBaseActivity {

	private static final String LOGININFO = "loginInfo";
	private static final String LOGINNAME = "loginName";
	private static final String UIDINFO = "uidInfo";
	private static final String JUDGEINFO = "judgeInfo";

	private ImageView kxw_ivBack;
	private EditText kxw_etPhone;
	private EditText kxw_etCode;
	private Button kxw_btnSeconds;
	private Button kxw_btnLogin;
	private UrlInfo urlInfo = new UrlInfo();
	/**
	 * One UserInfo is reused for every successful login; addUser stores its own copy.
	 */
	private UserInfo userInfo = new UserInfo();
	private Map<String, String> loginResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_message_code_land", "layout", getPackageName()));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResources().getIdentifier("activity_kxw_message_code_port", "layout", getPackageName()));
		}

		kxw_ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back", "id", getPackageName()));
		kxw_etPhone = (EditText) findViewById(getResources().getIdentifier("kxw_et_phone", "id", getPackageName()));
		kxw_etCode = (EditText) findViewById(getResources().getIdentifier("kxw_et_code", "id", getPackageName()));
		kxw_btnSeconds = (Button) findViewById(getResources().getIdentifier("kxw_btn_seconds", "id", getPackageName()));
		kxw_btnLogin = (Button) findViewById(getResources().getIdentifier("kxw_btn_login", "id", getPackageName()));

		kxw_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		kxw_btnSeconds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(kxw_etPhone.getText().toString().trim())) {
					ToastUtils.showToast(KxwMessageCodeActivity.this, "请输入手机号");
				} else {
					new Thread(codeRunnable).start();
				}
			}
		});
		kxw_btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = kxw_etPhone.getText().toString().trim();
				String code = kxw_etCode.getText().toString().trim();
				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
					ToastUtils.showToast(KxwMessageCodeActivity.this, "手机号或验证码不能为空");
				} else {
					// Blocks repeated taps until the worker thread replies.
					kxw_btnLogin.setClickable(false);
					new Thread(loginRunnable).start();
				}
			}
		});
	}

	//获取验证码
	Runnable codeRunnable = new Runnable() {
		@Override
		public void run() {
			requestCode(kxw_etPhone.getText().toString().trim());
		}
	};

	//验证码登录
	Runnable loginRunnable = new Runnable() {
		@Override
		public void run() {
			String phone = kxw_etPhone.getText().toString().trim();
			String code = kxw_etCode.getText().toString().trim();
			// The same device number that sendSigned signs with, read here again for the sdk
			// string.
			String imei = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");
			// gid is stored with the account so addUser can tell apart identical names under
			// different gids.
			String gid = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE).getString("gid", null);
			loginResult = sendSigned(urlInfo.getPHONELOGINCODEPATH(), "phone", phone, "code", code);
			if ("1".equals(loginResult.get("code"))) {
				kxw_btnLogin.setClickable(true);
				//存储loginName
				String loginName = loginResult.get("loginName");
				SharedPreferences.Editor nameEditor = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE).edit();
				nameEditor.putString("loginName", loginName);
				nameEditor.commit();

				//存储uid
				String uid = loginResult.get("uid");
				SharedPreferences.Editor uidEditor = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE).edit();
				uidEditor.putString("uid", uid);
				uidEditor.commit();

				//存储用户信息
				userInfo.setGid(gid);
				userInfo.setLoginName(loginName);
				userInfo.setUid(uid);
				userInfo.setKey(loginResult.get("key"));
				addUser(KxwMessageCodeActivity.this, userInfo);

				//存储判断信息
				SharedPreferences.Editor judgeEditor = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE).edit();
				// Logout writes "1" to the same key, and this login writes "2".
				judgeEditor.putString("judge", "2");
				judgeEditor.commit();

				String scode = loginResult.get("scode");
				// SimpleDateFormat uses the device's default time zone and locale.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				Intent intent = new Intent(Constants.CHANNEL);
				intent.setPackage(getPackageName());
				// uid is sent empty here.
				intent.putExtra("uid", "");
				intent.putExtra("scode", scode);
				intent.putExtra("server", loginResult.get("server"));
				// Six fields joined by "???": "0", scode, loginName, the time stamp, the device
				// number and "phoneLogin". Example: scode "s1", name "u" and device "A" give
				// "0???s1???u???TIME???A???phoneLogin".
				intent.putExtra("sdk", "0???" + scode + "???" + loginName + "???" + formatter.format(curDate) + "???" + imei + "???" + "phoneLogin");
				sendOrderedBroadcast(intent, null);
				//关闭登录页面
				sendBroadcast(new Intent("finish"));
				finish();
			} else {
				// The failure path runs on the worker thread, so it prepares a looper before the
				// toast.
				Looper.prepare();
				kxw_btnLogin.setClickable(true);
				showToast(loginResult.get("mes"));
				loopForToast();
			}
		}
	};
}
