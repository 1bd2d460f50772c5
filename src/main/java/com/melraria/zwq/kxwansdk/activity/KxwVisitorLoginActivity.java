/*
 * Shows the guest account and password passed in as extras. When the start button is pressed, it
 * records judge "2" and broadcasts the login result on the Constants.CHANNEL action to receivers
 * in this package. It then tells other screens to finish and closes itself.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.simcpux.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 游客登录页面：显示服务器分配的账号和密码，点击开始游戏完成登录。
 * extras：loginName, password, uid, scode, imei, server（账号已由上一页面保存）。
 */
public class KxwVisitorLoginActivity extends KxwBaseActivity {

	private static final String JUDGEINFO = "judgeInfo";

	private TextView kxw_tvAccount;
	private TextView kxw_tvPwd;
	private Button kxw_btnStartgame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is picked by the current orientation; the view lookups below expect the same
		// ids in both layouts.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_visitor_login_land", "layout", getPackageName()));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResources().getIdentifier("activity_kxw_visitor_login_port", "layout", getPackageName()));
		}

		kxw_tvAccount = (TextView) findViewById(getResources().getIdentifier("kxw_tv_account", "id", getPackageName()));
		kxw_tvPwd = (TextView) findViewById(getResources().getIdentifier("kxw_tv_pwd", "id", getPackageName()));
		kxw_btnStartgame = (Button) findViewById(getResources().getIdentifier("kxw_btn_startgame", "id", getPackageName()));

		kxw_tvAccount.setText(getIntent().getStringExtra("loginName"));
		kxw_tvPwd.setText(getIntent().getStringExtra("password"));

		kxw_btnStartgame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginName = getIntent().getStringExtra("loginName");
				String scode = getIntent().getStringExtra("scode");
				String imei = getIntent().getStringExtra("imei");

				//存储判断信息
				SharedPreferences sPreferences = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sPreferences.edit();
				// The stored judge value picks the screen of the next login; the container test
				// expects "2" to open KxwAutoLoginActivity.
				editor.putString("judge", "2");
				// commit writes synchronously, so the value is saved before the broadcast below is
				// sent.
				editor.commit();

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				// Constants.CHANNEL must already be set by init; in the tests the receiver
				// registered by the container's init listens on the same action.
				Intent intent = new Intent(Constants.CHANNEL);
				// Limits delivery to receivers in this app's package.
				intent.setPackage(getPackageName());
				intent.putExtra("uid", "");
				intent.putExtra("scode", scode);
				intent.putExtra("server", getIntent().getStringExtra("server"));
				// Fields are joined by "???": "0", scode, loginName, the time as yyyy-MM-dd
				// HH:mm:ss, imei, then "visitorLogin". For scode "sc1" and name "guest" it reads
				// "0???sc1???guest???<time>???imei-1???visitorLogin".
				intent.putExtra("sdk", "0???" + scode + "???" + loginName + "???" + formatter.format(curDate) + "???" + imei + "???" + "visitorLogin");
				sendOrderedBroadcast(intent, null);
				//关闭登录页面
				sendBroadcast(new Intent("finish"));
				finish();
			}
		});
	}
}
