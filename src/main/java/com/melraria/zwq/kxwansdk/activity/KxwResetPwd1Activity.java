/*
 * First step of a password reset: the user enters an account or phone number, and the send button
 * starts a background thread that posts it with a signed parameter set to the password-find
 * endpoint. On a success code, the returned uid is saved to the "uidInfo" preferences and
 * KxwResetPwd2Activity is opened with the phone, uid, token and the incoming "reg" extra. On
 * failure, the server's "mes" text is shown. The screen stays open during later steps and finishes
 * when a "shut" broadcast arrives, which KxwResetPwd3Activity sends after a successful update.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.utils.UrlInfo;

import java.util.HashMap;
import java.util.Map;

public class KxwResetPwd1Activity extends KxwBaseActivity {
	private TextView kxw_tvResetPwd;
	private EditText kxw_etAccount;
	private Button kxw_btnSend;
	private ImageView kxw_ivBack;

	private static final String UIDINFO = "uidInfo";
	private static final String LOGININFO = "loginInfo";
	
	private Map<String, String> loginInfoMap;
	private SharedPreferences sp;
	private UrlInfo urlInfo = new UrlInfo();
	private MyFinishReceiver mFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is picked by its name through getIdentifier at runtime, with one layout for
		// landscape and one for portrait; any other orientation sets no content view.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd1_land", "layout",
					getPackageName()));
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			setContentView(getResources().getIdentifier("activity_kxw_reset_pwd1_port", "layout",
					getPackageName()));
		}

		initView();
		initListener();
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		mFinishReceiver = new MyFinishReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("shut");
		registerReceiver(mFinishReceiver, filter);
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		kxw_etAccount = (EditText) this.findViewById(getResources().getIdentifier("kxw_et_account", "id",
				getPackageName()));
		kxw_btnSend = (Button) this.findViewById(getResources().getIdentifier("kxw_btn_send", "id",
				getPackageName()));
		kxw_ivBack = (ImageView) this.findViewById(getResources().getIdentifier("kxw_iv_back", "id",
				getPackageName()));
		kxw_tvResetPwd = (TextView) this.findViewById(getResources().getIdentifier("kxw_tv_reset_pwd", "id",
				getPackageName()));
		
		// An 11-character "reg" value is put in the field and the field is locked, so the request
		// goes out for that value; any other length leaves the field empty and editable.
		String reg = getIntent().getStringExtra("reg");
		if(reg.length()==11){
			kxw_etAccount.setText(reg);
			kxw_etAccount.setEnabled(false);
		}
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

		kxw_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = kxw_etAccount.getText().toString().trim();

				// Only emptiness is checked; the network request runs on a new thread so it stays
				// off the UI thread.
				if (TextUtils.isEmpty(account)) {
					showToast("请输入用户名！");
				} else {
					new Thread(findRunnable).start();
				}

			}
		});
	}

	Runnable findRunnable = new Runnable() {
		@Override
		public void run() {
			// Read again from the field on the worker thread; the click handler has already
			// rejected an empty value.
			String phone = kxw_etAccount.getText().toString().trim();
			String name;
			// A leading "+86" is removed before sending, so "+86" followed by digits is sent as
			// just the digits.
			if(phone.startsWith("+86")){
				name = phone.substring(3);
			}else {
				name = phone;
			}
			String path = urlInfo.getPASSWORDFINDPATH();
			
			SharedPreferences sharedPreferences = getSharedPreferences("sign", Context.MODE_PRIVATE);
			// The device value comes from the "sign" preferences under "address", or is empty if
			// that key was never stored.
			String imei = sharedPreferences.getString("address", "");
			
			sp = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
			loginInfoMap = (Map<String, String>) sp.getAll();
			String gid = loginInfoMap.get("gid");
			String api_key = loginInfoMap.get("api_key");
			String secret_key = loginInfoMap.get("secret_key");

			Map<String, String> map = new HashMap<String, String>();
			map.put("name", name);
			map.put("num", imei);
			map.put("gid", gid);
			map.put("api_key", api_key);

			// The sign is md5 of name, imei, gid and api_key joined in that order, then md5 again
			// with secret_key appended. Changing which fields are included, or their order,
			// changes the sign; secret_key itself is never put in the request.
			String sign = md5(md5(name + imei + gid + api_key)+ secret_key);
			map.put("sign", sign);
			map.put("a", "1");
			Map<String, String> responseMap = sendPOSTRequestForPhoneCode(path, map,	"UTF-8");
			// Only the string "1" counts as success; any other code, or none, takes the failure
			// branch.
			if ("1".equals(responseMap.get("code"))) {
				String token = responseMap.get("token");
				String uid = responseMap.get("uid");
				String phoneNumber = responseMap.get("phone");
				sp = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("uid", uid);
				editor.commit();

				// "reg" is passed on unchanged, because KxwResetPwd3Activity uses its length to
				// decide how the flow ends.
				String reg = getIntent().getStringExtra("reg");

				Intent intent = new Intent(KxwResetPwd1Activity.this, KxwResetPwd2Activity.class);
				intent.putExtra("phone", phoneNumber);
				intent.putExtra("uid", uid);
				intent.putExtra("token", token);
				intent.putExtra("reg", reg);
				startActivity(intent);
			} else {
				// This runs on a worker thread, so a Looper is prepared before showToast is
				// called, and loopForToast is called afterwards.
				Looper.prepare();
				showToast(responseMap.get("mes"));
				loopForToast();
			}
		}
	};
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFinishReceiver);
    }
	/**
	 * Finishes this screen on a "shut" broadcast, so the reset flow can close it from a later
	 * step.
	 */
	class MyFinishReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if("shut".equals(intent.getAction())){
            	finish();
            }
        }
    }
}
