/*
 * Lists the distinct login names from the saved accounts and returns the tapped name as an
 * activity result. The back button closes without setting a result, so the caller sees
 * RESULT_CANCELED. The screen layout and the row layout are both chosen by orientation.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择账号页面：列出已登录过的账号，点击一项后把 "loginName" 返回给 KxwAccountLoginActivity。
 */
public class KxwChooseActivity extends KxwBaseActivity {

	private ImageView kxw_ivBack;
	private ListView kxw_lvChoose;
	private List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The row layout id stays 0 if the orientation is neither landscape nor portrait.
		int item = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResources().getIdentifier("activity_kxw_choose_land", "layout", getPackageName()));
			item = getResources().getIdentifier("kxw_listview_item_land", "layout", getPackageName());
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResources().getIdentifier("activity_kxw_choose_port", "layout", getPackageName()));
			item = getResources().getIdentifier("kxw_listview_item_port", "layout", getPackageName());
		}

		kxw_ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back", "id", getPackageName()));
		kxw_lvChoose = (ListView) findViewById(getResources().getIdentifier("kxw_lv_choose", "id", getPackageName()));

		//已保存的账号，同名只列一次
		for (UserInfo user : getUserList(this)) {
			// Names keep the order of the saved list, and the first occurrence of a name decides
			// its position.
			if (!names.contains(user.getLoginName())) {
				names.add(user.getLoginName());
			}
		}
		// For each name, ArrayAdapter fills the kxw_tv_user text view inside the row layout.
		kxw_lvChoose.setAdapter(new ArrayAdapter<String>(this, item,
				getResources().getIdentifier("kxw_tv_user", "id", getPackageName()), names));

		kxw_lvChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The adapter is backed by the same names list, so the row position indexes it
				// directly.
				intent.putExtra("loginName", names.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		kxw_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
