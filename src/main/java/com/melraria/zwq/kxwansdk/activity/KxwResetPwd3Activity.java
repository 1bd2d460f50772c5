/*
 * Final step of a password reset: the user types a new password twice, and the confirm button
 * starts a background thread once both entries are non-empty and equal. The thread posts the uid
 * and token from the intent extras, the passwords, stored keys and device identifiers to the
 * password-update endpoint. On a success code, it broadcasts "shut" so KxwResetPwd1Activity
 * finishes. If "reg" is 11 characters long, the thread saves the user via addUser, writes judge
 * "0" and sends message 0 to mHandler, which toasts success and finishes on the main thread.
 * Otherwise KxwLoginActivity is started with "reg". On failure, the server's "mes" text is shown.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class KxwResetPwd3Activity extends KxwBaseActivity {
	private TextView kxw_tvResetPwd;
	private EditText kxw_etPwd, kxw_etPwd2;
	private Button kxw_btnSure;
	private ImageView kxw_ivBack;
	
	private static final String LOGININFO = "loginInfo";
	private static final String LOGINNAME = "loginName";
	private static final String JUDGEINFO = "judgeInfo";
	
	private Map<String, String> map;
	/**
	 * Assigned by updateRunnable from the response to the update request; it holds "code", "mes"
	 * and, on success, "key".
	 */
	private Map<String, String> responseMap;
	private Map<String, String> loginInfoMap;
	private Map<String, String> loginNameMap;
	private SharedPreferences sp;
	private UserInfo userInfo = new UserInfo();
	private UrlInfo urlInfo = new UrlInfo();
	private SharedPreferences sPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd3_land", "layout",
					getPackageName()));
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd3_port", "layout",
					getPackageName()));
		}
		initView();
		initListener();
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		kxw_etPwd = (EditText) this.findViewById(getResources().getIdentifier("kxw_et_pwd", "id",
				getPackageName()));
		kxw_etPwd2 = (EditText) this.findViewById(getResources().getIdentifier("kxw_et_pwd2", "id",
				getPackageName()));
		kxw_btnSure = (Button) this.findViewById(getResources().getIdentifier("kxw_btn_sure", "id",
				getPackageName()));
		kxw_ivBack = (ImageView) this.findViewById(getResources().getIdentifier("kxw_iv_back", "id",
				getPackageName()));
		kxw_tvResetPwd = (TextView) this.findViewById(getResources().getIdentifier("kxw_tv_reset_pwd", "id",
				getPackageName()));
	}

	/**
	 * 初始化监听
	 */
	public void initListener() {
		kxw_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		kxw_btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = kxw_etPwd.getText().toString().trim();
				String pwd2 = kxw_etPwd2.getText().toString().trim();

				// Both entries are trimmed before comparing, so " abc" and "abc" count as equal
				// and "abc" is what gets sent.
				if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwd2) || !pwd.equals(pwd2)) {
					showToast("密码为空或两次输入的密码不一致");
				} else {
					new Thread(updateRunnable).start();
				}
			}
		});
	}

	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			String gid = null;

			String uid = getIntent().getStringExtra("uid");
			String token = getIntent().getStringExtra("token");

			// Re-read on the worker thread; these are the values the click handler already
			// validated.
			String pwd = kxw_etPwd.getText().toString().trim();
			String pwd2 = kxw_etPwd2.getText().toString().trim();
			String path = urlInfo.getPASSWORDUPDATEPATH();
			
			SharedPreferences sharedPreferences = getSharedPreferences("sign", Context.MODE_PRIVATE);
			String imei = sharedPreferences.getString("address", "");
			
			sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
			loginInfoMap = (Map<String, String>) sp.getAll();
			gid = loginInfoMap.get("gid");
			String api_key = loginInfoMap.get("api_key");
			String secret_key = loginInfoMap.get("secret_key");

			map = new HashMap<String, String>();
			map.put("uid", uid);
			map.put("password", pwd);
			map.put("passconfirm", pwd2);
			map.put("num", imei);
			map.put("gid", gid);
			map.put("token", token);
			map.put("api_key", api_key);

			// The sign covers uid, pwd, pwd2, imei, gid, token and api_key in that order, hashed
			// again with secret_key appended. phone_sim, phone_id and "a" are added after signing,
			// so they are not part of the sign.
			String sign = md5(md5(uid + pwd
					+ pwd2 + imei + gid + token + api_key)
					+ secret_key);
			map.put("sign", sign);
			String phone_sim = getSimNumber();
			String phone_id = getPhoneId();
			map.put("phone_sim", phone_sim);
			map.put("phone_id", phone_id);
			map.put("a", "1");
			responseMap = sendPOSTRequestForCodeKey(
					path, map, "UTF-8");
			if ("1".equals(responseMap.get("code"))) {
				// KxwResetPwd1Activity registered a receiver for this action, so this closes the
				// first reset screen that is still open.
				Intent shutIntent = new Intent("shut");
				sendBroadcast(shutIntent, null);
				String reg = getIntent().getStringExtra("reg");
				// With an 11-character "reg", the user is saved and logged in directly. Any other
				// length sends the user to the login screen instead.
				if(reg.length() == 11){
					sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
					loginNameMap = (Map<String, String>) sp.getAll();
					// The login name is read from the "loginName" preferences; the "key" from the
					// update response is stored with it through addUser.
					String loginName2 = loginNameMap.get("loginName");
					
					String key = responseMap.get("key");
					userInfo.setGid(gid);
					userInfo.setLoginName(loginName2);
					userInfo.setUid(uid);
					userInfo.setKey(key);
					addUser(KxwResetPwd3Activity.this, userInfo);
					sPreferences = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sPreferences.edit();
					// Records "0" under "judge" in the "judgeInfo" preferences, committed before
					// the success message is posted.
					editor.putString("judge", "0");
					editor.commit();
					// This code is on a worker thread, so the toast and finish are handed to
					// mHandler, which runs them on the main thread.
					Message message = new Message();
					message.what = 0;
					mHandler.sendMessage(message);
				}else {
					Intent intent = new Intent(KxwResetPwd3Activity.this, KxwLoginActivity.class);
					intent.putExtra("reg", reg);
					startActivity(intent);
					finish();
				}
				
				
			} else {
				// Failure path: a Looper is prepared on this worker thread so showToast can run
				// here, and loopForToast is called afterwards.
				Looper.prepare();
				showToast(responseMap.get("mes"));
				loopForToast();
			}

		}
	};
	/**
	 * Created with no Looper argument while the activity's fields are initialised, so it runs on
	 * the main thread. It only acts on what == 0.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showToast(KxwResetPwd3Activity.this, "修改密码成功！");
				finish();
				break;
			}
		};
	};
}
