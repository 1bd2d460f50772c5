// Stands in for the JuHe aggregation host: only what JuHeSdkContainer_TorlaVia uses, plus setters a host fills it with.
package com.gartavia.container;

import android.app.Activity;
import android.content.Intent;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

public interface IContainer {
	String getChannelSdkVersion();
	void doChannelInit(Activity activity, OnInitCallBack cb);
	void doChannelLogin(OnChannelLoginCallback lcb);
	void doChannelSwitchAccount(OnLogoutCallBack lcb);
	void doChannelLogout(OnLogoutCallBack lcb);
	void doChannelShowGameCenter();
	void doChannelShowFloat();
	void doChannelHideFloat();
	void doChannelPay(JuHePayInfo payinfo, OnPayCallBack pcb);
	void doChannelSubmitGameData(JuHeGameData gamedata, String submitType);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onBackPressed(Activity activity);
	void onDestroy(Activity activity);
	void onNewIntent(Intent intent);
	void onPause(Activity activity);
	void onRestart(Activity activity);
	void onResume(Activity activity);
	void onStart(Activity activity);
	void onStop(Activity activity);
	void onCreate(Activity activity);
	void doChannelAppExit(OnAppExitCallBack exit);
	void doChannelShowFloat(Activity activity);
	void doChannelShiMing(int status, OnShiMingCallBack shimingcb);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
