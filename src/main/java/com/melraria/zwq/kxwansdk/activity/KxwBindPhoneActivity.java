/*
 * Lets the user bind a phone after signing in, then finishes the login for the screen that opened
 * it, whether the bind succeeds or is skipped. Code requests and the bind call run on new threads
 * through the base class's sendSigned. A successful bind calls complete() from that worker thread,
 * while the skip button calls it on the UI thread. complete() either forwards the visitor data to
 * KxwVisitorLoginActivity or broadcasts the channel-login result and closes the login screens.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;

import java.util.Map;

/**
 * 绑定手机页面（登录或注册成功后未绑定手机时打开）：获取验证码、绑定或跳过，之后完成来源页面的登录。
 * extras：flag（login / accountLogin / autoLogin / register / visitorLogin）、scode、server、sdk；
 * visitorLogin 另带 loginName、password、uid、imei，完成后进入 KxwVisitorLoginActivity。
 */
public class KxwBindPhoneActivity extends KxwBaseActivity {

	/**
	 * Preferences file that holds the uid saved at login.
	 */
	private static final String UIDINFO = "uidInfo";

	private EditText et_number;
	private EditText et_code;
	private Button btn_get;
	private Button btn_sure;
	private Button btn_cancel;
	private UrlInfo urlInfo = new UrlInfo();
	/**
	 * Last bind reply, written by the worker thread that runs bindRunnable.
	 */
	private Map<String, String> bindResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//横竖屏共用一个布局
		setContentView(getResources().getIdentifier("activity_bind_phone_land", "layout", getPackageName()));

		// Views are found by name through getIdentifier, so the ids come from the host app's
		// resources; a missing name gives id 0.
		et_number = (EditText) findViewById(getResources().getIdentifier("et_number", "id", getPackageName()));
		et_code = (EditText) findViewById(getResources().getIdentifier("et_code", "id", getPackageName()));
		btn_get = (Button) findViewById(getResources().getIdentifier("btn_get", "id", getPackageName()));
		btn_sure = (Button) findViewById(getResources().getIdentifier("btn_sure", "id", getPackageName()));
		btn_cancel = (Button) findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName()));

		btn_get.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(et_number.getText().toString().trim())) {
					ToastUtils.showToast(KxwBindPhoneActivity.this, "请输入手机号");
				} else {
					new Thread(codeRunnable).start();
				}
			}
		});
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_number.getText().toString().trim();
				String code = et_code.getText().toString().trim();
				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
					ToastUtils.showToast(KxwBindPhoneActivity.this, "手机号或验证码不能为空");
				} else {
					// Blocks a second submission while a bind is in progress. The failure path
					// enables the button again; on success the activity finishes instead.
					btn_sure.setClickable(false);
					new Thread(bindRunnable).start();
				}
			}
		});
		//跳过绑定
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				complete();
			}
		});
	}

	//获取验证码
	Runnable codeRunnable = new Runnable() {
		@Override
		public void run() {
			requestCode(et_number.getText().toString().trim());
		}
	};

	//绑定手机
	Runnable bindRunnable = new Runnable() {
		@Override
		public void run() {
			String phone = et_number.getText().toString().trim();
			String code = et_code.getText().toString().trim();
			// The uid comes from the "uidInfo" preferences and is "" if none was saved.
			String uid = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE).getString("uid", "");
			// The signed input is uid+phone+code followed by num, gid and api_key, in that order.
			bindResult = sendSigned(urlInfo.getBINDPHONEPATH(), "uid", uid, "phone", phone, "code", code);
			if ("1".equals(bindResult.get("code"))) {
				complete();
			} else {
				// The failure path runs on the worker thread, so it prepares a looper before
				// showing the toast.
				Looper.prepare();
				btn_sure.setClickable(true);
				showToast(bindResult.get("mes"));
				loopForToast();
			}
		}
	};

	//绑定或跳过后完成来源页面的登录
	private void complete() {
		// "visitorLogin" takes the visitor path; every other flag, including null, takes the
		// broadcast path.
		String flag = getIntent().getStringExtra("flag");
		if ("visitorLogin".equals(flag)) {
			// The six visitor extras are passed on unchanged.
			Intent intent = new Intent(KxwBindPhoneActivity.this, KxwVisitorLoginActivity.class);
			intent.putExtra("loginName", getIntent().getStringExtra("loginName"));
			intent.putExtra("password", getIntent().getStringExtra("password"));
			intent.putExtra("uid", getIntent().getStringExtra("uid"));
			intent.putExtra("scode", getIntent().getStringExtra("scode"));
			intent.putExtra("imei", getIntent().getStringExtra("imei"));
			intent.putExtra("server", getIntent().getStringExtra("server"));
			startActivity(intent);
			finish();
		} else {
			// setPackage keeps this ordered broadcast inside the app. uid is sent empty, and
			// scode, server and sdk are passed through from the extras.
			Intent intent = new Intent(Constants.CHANNEL);
			intent.setPackage(getPackageName());
			intent.putExtra("uid", "");
			intent.putExtra("scode", getIntent().getStringExtra("scode"));
			intent.putExtra("server", getIntent().getStringExtra("server"));
			intent.putExtra("sdk", getIntent().getStringExtra("sdk"));
			sendOrderedBroadcast(intent, null);
			//关闭登录页面
			sendBroadcast(new Intent("finish"));
			// Only autoLogin reports RESULT_OK to its caller; other flags finish with the default
			// result.
			if ("autoLogin".equals(flag)) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}
}
