/*
 * Shows one of two raw text resources, chosen by the "tag" extra, and returns the user's choice to
 * the caller as a "data" extra. Both buttons set RESULT_OK, so the caller can tell accept from
 * decline only by the value. Leaving with Back sets no result.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用户协议页面：tag "1" 显示 raw/protocol，"2" 显示 raw/protocol2。
 * 同意返回 data "1"，不同意返回 data "2"（KxwRegisterActivity 据此勾选或取消勾选）。
 */
public class KxwProtocolActivity extends KxwBaseActivity {

	private TextView kxw_tvText;
	private Button kxw_btnAccept;
	private Button kxw_btnDisaccept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_protocol_land", "layout", getPackageName()));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResources().getIdentifier("activity_kxw_protocol_port", "layout", getPackageName()));
		}

		kxw_tvText = (TextView) findViewById(getResources().getIdentifier("kxw_tv_text", "id", getPackageName()));
		kxw_btnAccept = (Button) findViewById(getResources().getIdentifier("kxw_btn_accept", "id", getPackageName()));
		kxw_btnDisaccept = (Button) findViewById(getResources().getIdentifier("kxw_btn_disaccept", "id", getPackageName()));

		String tag = getIntent().getStringExtra("tag");
		// Any tag other than "2", including a missing one, shows protocol.
		if ("2".equals(tag)) {
			kxw_tvText.setText(readRaw("protocol2"));
		} else {
			kxw_tvText.setText(readRaw("protocol"));
		}

		kxw_btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back("1");
			}
		});
		kxw_btnDisaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back("2");
			}
		});
	}

	//返回注册页面：1同意，2不同意
	private void back(String agree) {
		Intent intent = new Intent();
		intent.putExtra("data", agree);
		setResult(RESULT_OK, intent);
		finish();
	}

	//读取协议文本
	private String readRaw(String name) {
		try {
			// The resource is looked up by name. An unknown name gives id 0, and openRawResource
			// then throws Resources.NotFoundException, which is a runtime exception and is not
			// caught below.
			InputStream in = getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoded only after all bytes are read, so a multi-byte character split across two
			// buffer reads stays intact.
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// A read error shows empty text.
			return "";
		}
	}
}
