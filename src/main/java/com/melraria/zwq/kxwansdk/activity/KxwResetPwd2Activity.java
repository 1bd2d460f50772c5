/*
 * Checks a code for a phone passed in by the previous step, with each network call on a new
 * thread. The phone, uid, token and reg extras arrive in the starting intent and are read again on
 * each use; only the typed code comes from the screen. A receiver registered in onCreate and
 * removed in onDestroy lets a later step close this screen by broadcasting "shut".
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.utils.UrlInfo;

import java.util.Map;

/**
 * Second step of the password reset. It shows the phone from step 1, asks a code for it and checks
 * it, then opens KxwResetPwd3Activity with uid, token and reg. It closes on a "shut" broadcast.
 */
public class KxwResetPwd2Activity extends KxwBaseActivity {
	private TextView kxw_tvPhoneNumber;
	private EditText kxw_etCode;
	private Button kxw_btnSeconds;
	private Button kxw_btnNext;
	private ImageView kxw_ivBack;


	/**
	 * Last check reply, written on the worker thread that runs checkRunnable.
	 */
	private Map<String, String> checkResult;
	private UrlInfo urlInfo = new UrlInfo();
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private MyFinishReceiver mFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd2_land", "layout",
					getPackageName()));
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd2_port", "layout",
					getPackageName()));
		}

		kxw_tvPhoneNumber = (TextView) findViewById(getResources().getIdentifier("kxw_tv_phone_number", "id", getPackageName()));
		kxw_etCode = (EditText) findViewById(getResources().getIdentifier("kxw_et_code", "id", getPackageName()));
		kxw_btnSeconds = (Button) findViewById(getResources().getIdentifier("kxw_btn_seconds", "id", getPackageName()));
		kxw_btnNext = (Button) findViewById(getResources().getIdentifier("kxw_btn_next", "id", getPackageName()));
		kxw_ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back", "id", getPackageName()));

		kxw_tvPhoneNumber.setText(getIntent().getStringExtra("phone"));

		kxw_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		kxw_btnSeconds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no input check here, since the phone comes from the intent extra, not
				// from a field.
				new Thread(codeRunnable).start();
			}
		});
		kxw_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the code is checked locally; uid and phone come from the intent.
				if (TextUtils.isEmpty(kxw_etCode.getText().toString().trim())) {
					showToast("请输入验证码！");
				} else {
					new Thread(checkRunnable).start();
				}
			}
		});

		//重置成功后关闭
		mFinishReceiver = new MyFinishReceiver();
		IntentFilter filter = new IntentFilter();
		// The filter admits only "shut" broadcasts.
		filter.addAction("shut");
		registerReceiver(mFinishReceiver, filter);
	}

	//获取验证码
	Runnable codeRunnable = new Runnable() {
		@Override
		public void run() {
			requestCode(getIntent().getStringExtra("phone"));
		}
	};

	//校验验证码
	Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			String uid = getIntent().getStringExtra("uid");
			String phone = getIntent().getStringExtra("phone");
			String code = kxw_etCode.getText().toString().trim();
			// The signed input is uid+phone+code followed by num, gid and api_key. For example,
			// uid "9", phone "138" and code "42" start it as "913842".
			checkResult = sendSigned(urlInfo.getCODECHECKPATH(), "uid", uid, "phone", phone, "code", code);
			if ("1".equals(checkResult.get("code"))) {
				Intent intent = new Intent(KxwResetPwd2Activity.this, KxwResetPwd3Activity.class);
				intent.putExtra("uid", uid);
				intent.putExtra("token", getIntent().getStringExtra("token"));
				intent.putExtra("reg", getIntent().getStringExtra("reg"));
				// This screen stays open beneath step 3 until a "shut" broadcast arrives or the
				// user goes back.
				startActivity(intent);
			} else {
				// The failure path runs on the worker thread, so it prepares a looper to show the
				// toast.
				Looper.prepare();
				showToast(checkResult.get("mes"));
				loopForToast();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	class MyFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("shut".equals(intent.getAction())) {
				finish();
			}
		}
	}
}
