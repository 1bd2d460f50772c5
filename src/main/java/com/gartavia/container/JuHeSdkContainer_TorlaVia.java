/*
 * Connects one channel's login, payment and logout to the container interface and reports player
 * activity to it. doChannelInit reads the orientation and channel keys from XML config, creates
 * the floating service view once, reports init success, and registers a receiver for the action
 * "ok" plus the gid, limited to senders holding the package's LOGIN permission. doChannelLogin
 * only launches the channel's starter activity. The result comes back as a broadcast to
 * PlatformLoginReceiver, which passes the user to the stored login callback, shows the float, and
 * saves server, sdk and receive values in the "log" preferences. Pay, game-data submit and exit
 * each build a report string and send it, with those saved values, to the role-info reporter.
 * doChannelInit must run before login, because the receiver relies on the static activity,
 * callbacks and float.
 */
package com.gartavia.container;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melraria.zwq.kxwansdk.activity.KxwAccountInfoActivity;
import com.melraria.zwq.kxwansdk.activity.KxwGetRoleInfoActivity;
import com.melraria.zwq.kxwansdk.activity.KxwLoginOutActivity;
import com.melraria.zwq.kxwansdk.activity.NotificationStarterActivity;
import com.melraria.zwq.kxwansdk.app.KxwApp;
import com.melraria.zwq.kxwansdk.ball.CustomServiceFloat;
import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUserInfo;
import com.gartavia.utils.JuHeXmlTools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JuHeSdkContainer_TorlaVia implements IContainer{

	/**
	 * Static so the nested static receiver and getPhoneInfo can reach them. Both onCreate and
	 * doChannelInit overwrite activity on each call.
	 */
	public static Activity activity;
	/**
	 * Set by doChannelLogin and invoked by the receiver, so a login broadcast that arrives before
	 * any login call finds it null.
	 */
	public static OnChannelLoginCallback lcb;
	public static OnPayCallBack pcb;
	/**
	 * Shared across container instances. The null check in init stops later inits from replacing
	 * the view the receiver shows.
	 */
	public static CustomServiceFloat csf;


	
	/**
	 * True unless the JuHe_Landscape config value is exactly "false". Nothing else in this class
	 * reads it.
	 */
	private boolean isLandScape = false;
	private String gid_torlavia;
	private String api_key_torlavia;
	private String secret_key_torlavia;
	/**
	 * Holds the last data given to doChannelSubmitGameData. Pay and exit skip the role report
	 * while this is still null.
	 */
	private JuHeGameData gameData;
	private String accesstokenString;
	private PlatformLoginReceiver loginReceiver;
	private String userid_TorlaVia;
	@Override
	public String getChannelSdkVersion() {
		return "2.0.0";
	}
	
	@Override
	public void doChannelInit(Activity activity, OnInitCallBack cb) {
		this.activity=activity;
		Log.d("kxd","do TorlaVia init");
		// The config value is compared with equals, so it must not be null.
		if(JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(), "juhe_config.xml", "JuHe_Landscape").equals("false")){
			isLandScape=false;
		}else{
			isLandScape=true;
		}
		
		KxwApp.setContext(activity);
		gid_torlavia=JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(), "channel_config.xml", "Channel_TORLAVIA_GID");
		api_key_torlavia=JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(), "channel_config.xml", "Channel_TORLAVIA_API_KEY");
		secret_key_torlavia=JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(), "channel_config.xml", "Channel_TORLAVIA_SECRET_KEY");
		if (csf==null) {
			csf=new CustomServiceFloat(activity);	
		}
		// Success is reported before the login receiver is registered.
		cb.onInitSuccess(null);
		
		loginReceiver = new PlatformLoginReceiver();
		
		IntentFilter filter = new IntentFilter();

		// Priority only affects the order of delivery for ordered broadcasts.
		filter.setPriority(100);

		// The action embeds the gid, so the gid must be read above before this line runs.
		filter.addAction("ok" + gid_torlavia);

		// 只收本应用（持有签名级权限）发出的登录结果
		activity.registerReceiver(loginReceiver, filter, activity.getPackageName() + ".permission.LOGIN", null);

	}

	@Override
	public void doChannelLogin(OnChannelLoginCallback lcb) {
		Log.d("kxd","do TorlaVia login");
		// Assigns the static field through the instance, replacing any earlier login callback.
		this.lcb=lcb;
		Intent intent =new Intent(activity, NotificationStarterActivity.class);
		intent.putExtra("gid", gid_torlavia);
		intent.putExtra("api_key", api_key_torlavia);
		intent.putExtra("secret_key",secret_key_torlavia);		
		// No result returns here. The outcome arrives later as the "ok"+gid broadcast.
		activity.startActivity(intent);
	}

	@Override
	public void doChannelSwitchAccount(OnLogoutCallBack lcb) {
		// Switch account and logout run the same steps and report success whatever loginOut does.
		KxwLoginOutActivity out=new KxwLoginOutActivity();
		out.loginOut(activity);
		csf.hideView();
		lcb.onLogoutSuccess("channel OKWansdk logout");
	}

	@Override
	public void doChannelLogout(OnLogoutCallBack lcb) {
		Log.d("kxd","do TorlaVia logout");
		KxwLoginOutActivity out=new KxwLoginOutActivity();
		out.loginOut(activity);
		csf.hideView();
		lcb.onLogoutSuccess("channel OKWansdk logout");
	}

	@Override
	public void doChannelShowGameCenter() {
	}

	@Override
	public void doChannelShowFloat() {
		Log.d("kxd","do TorlaVia ShowFloat");
	}

	@Override
	public void doChannelHideFloat() {
		Log.d("kxd","do TorlaVia HideFloat");
	}

	@Override
	public void doChannelPay(JuHePayInfo payinfo, OnPayCallBack pcb) {
		this.pcb=pcb;
		Log.d("kxd","do TorlaVia Pay");		
		SimpleDateFormat formatter = new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		Date curDate = new Date(System.currentTimeMillis());   
		String send= getPhoneInfo();
		SharedPreferences preferences = activity.getSharedPreferences("log", Context.MODE_PRIVATE);
		// An unchecked cast that holds only because the receiver writes strings under these keys.
		// Before the first login broadcast, all three values are null.
		Map<String, String> map = (Map<String, String>) preferences.getAll();
		String server=map.get("server");
		String sdk=map.get("sdk");
		String receive=map.get("receive");
		String uidString = JuHeUserInfo.getInstance().getChannel_userid();
		// Strips the 8-character "torlavia" prefix, so "torlavia12345" becomes "12345". Ids
		// without the prefix pass through unchanged.
		if(JuHeUserInfo.getInstance().getChannel_userid().startsWith("torlavia")){
			uidString = JuHeUserInfo.getInstance().getChannel_userid().substring(8);
		}
		Log.d("kxd", "uidString = "+uidString);
		// Joins uid, the scode from the last login broadcast (null before one arrives), the device
		// id and the current time, separated by "???". For example: "12345???abc???<device
		// id>???<time>".
		send=uidString+"???"+PlatformLoginReceiver.scode+"???"+send+"???"+formatter.format(curDate);
		KxwGetRoleInfoActivity getRoleInfo=new KxwGetRoleInfoActivity();
		if (gameData!=null) {
			getRoleInfo.getRoleInfo(activity, gameData.getRoleName(), gameData.getRoleLevel(), gameData.getServerId(), gameData.getServerName(), server, sdk, receive, send);
		}
		
		Intent intent = new Intent(activity,KxwAccountInfoActivity.class);
		// Looks up the game name through the app_name string resource, found by name in this
		// package.
		intent.putExtra("gameName", activity.getResources().getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName())));
		intent.putExtra("orderOn", payinfo.getJuHeOrderId());//OrderId
		intent.putExtra("body", payinfo.getProductName());//subject
		intent.putExtra("roleId", gameData==null ? "" : gameData.getRoleId());
		intent.putExtra("serverName", gameData==null ? "" : gameData.getServerName());
		intent.putExtra("amount", payinfo.getProductPrice());
		intent.putExtra("goodsNum", "1");
		// The JuHe order id goes out twice, as orderOn and as the extension parameter attach.
		intent.putExtra("attach", payinfo.getJuHeOrderId());//扩展参数
		
		activity.startActivity(intent);
		// Success is reported right after the payment screen opens. The message says the server
		// callback decides the real result.
		this.pcb.onPaySuccess("支付结果以服务端回调为准");
	}

	@Override
	public void doChannelSubmitGameData(JuHeGameData gamedata,String submitType) {
		Log.d("kxd","do TorlaVia SubmitGameData "+submitType);
		// Stored so that later pay and exit calls can attach the role report.
		gameData=gamedata;
		SimpleDateFormat formatter = new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		Date curDate = new Date(System.currentTimeMillis());   
		String send= getPhoneInfo();
		SharedPreferences preferences = activity.getSharedPreferences("log", Context.MODE_PRIVATE);
		Map<String, String> map = (Map<String, String>) preferences.getAll();
		String server=map.get("server");
		String sdk=map.get("sdk");
		String receive=map.get("receive");
		String uidString = JuHeUserInfo.getInstance().getChannel_userid();
		if(JuHeUserInfo.getInstance().getChannel_userid().startsWith("torlavia")){
			uidString = JuHeUserInfo.getInstance().getChannel_userid().substring(8);
		}
		Log.d("kxd", "uidString = "+uidString);
		send=uidString+"???"+PlatformLoginReceiver.scode+"???"+send+"???"+formatter.format(curDate);
		Log.d("kxd","getRoleName = "+gamedata.getRoleName());
		Log.d("kxd","getRoleLevel = "+gamedata.getRoleLevel());
		Log.d("kxd","getServerId = "+gamedata.getServerId());
		Log.d("kxd","getServerName = "+gamedata.getServerName());
		Log.d("kxd","server = "+server);
		Log.d("kxd","sdk = "+sdk);
		KxwGetRoleInfoActivity getRoleInfo=new KxwGetRoleInfoActivity();
		// Unlike pay and exit, this report is always sent, so gamedata must be non-null.
		getRoleInfo.getRoleInfo(activity, gamedata.getRoleName(), gamedata.getRoleLevel(), gamedata.getServerId(), gamedata.getServerName(), server, sdk, receive, send);	
		
		// Each submit type currently takes the same path, because all three branches are empty.
		if(submitType.equals(JuHeConstants.JUHE_DATA_CREATE_ROLE)){

		}else if(submitType.equals(JuHeConstants.JUHE_DATA_ROLE_LEVELUP)){

		}else if(submitType.equals(JuHeConstants.JUHE_DATA_ROLE_LOGIN)){
			
		}
		
	}
	/**
	 * Tries, in order, the telephony device id, then ANDROID_ID, then the first line of the wlan0
	 * address file, and otherwise returns an empty string. It never returns null.
	 */
	public String getPhoneInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) JuHeSdkContainer_TorlaVia.activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strMobile = null;
		// A SecurityException leaves strMobile null, which sends control into the fallbacks below.
		try {
			strMobile = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用读不到设备号，改用android id
		}

		if (strMobile == null) {
			String androidId = Settings.Secure.getString(
					activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (androidId == null) {
				LineNumberReader input = null;
				String stringMacAddress = null;
				Process mLinuxProcess = null;
				try {
					// fall back to the wlan0 MAC address
					mLinuxProcess = Runtime
							.getRuntime()
							.exec("cat /sys/class/net/wlan0/address ");
					InputStreamReader mReader = new InputStreamReader(
							mLinuxProcess.getInputStream());
					input = new LineNumberReader(mReader);
					String line = "";
					// Stops at the first line read, trimmed, or when readLine returns null at end
					// of stream.
					while (stringMacAddress == null) {
						if (line != null) {
							line = input.readLine();
							if (line != null) {
								stringMacAddress = line.trim();
							}
						} else {
							break;
						}
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					// Closes the reader and destroys the process even if reading failed, so the
					// shell process does not outlive this call.
					try {
						if (input != null)
							input.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					if (mLinuxProcess != null)
						mLinuxProcess.destroy();
				}

				// If the file gave no line or the command failed, an empty string is used.
				strMobile = stringMacAddress == null ? "" : stringMacAddress;
			} else {
				strMobile = androidId;
			}
		}

		return strMobile;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onBackPressed(Activity activity) {
		
	}

	@Override
	public void onDestroy(Activity activity) {
		// Unregisters only when init created the receiver, so a container that was never
		// initialised can be destroyed.
		if (loginReceiver != null)
			activity.unregisterReceiver(loginReceiver);
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}

	@Override
	public void onPause(Activity activity) {
		
	}

	@Override
	public void onRestart(Activity activity) {
		
	}

	@Override
	public void onResume(Activity activity) {
		
	}

	@Override
	public void onStart(Activity activity) {
		
	}

	@Override
	public void onStop(Activity activity) {
		
	}

	@Override
	public void onCreate(Activity activity) {
		// Refreshes the static activity that the receiver and getPhoneInfo rely on.
		this.activity=activity;
	}

	@Override
	public void doChannelAppExit(OnAppExitCallBack exit) {
		SimpleDateFormat formatter = new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		Date curDate = new Date(System.currentTimeMillis());   
		String send= getPhoneInfo();
		SharedPreferences preferences = activity.getSharedPreferences("log", Context.MODE_PRIVATE);
		Map<String, String> map = (Map<String, String>) preferences.getAll();
		String server=map.get("server");
		String sdk=map.get("sdk");
		String receive=map.get("receive");
		String uidString = JuHeUserInfo.getInstance().getChannel_userid();
		if(JuHeUserInfo.getInstance().getChannel_userid().startsWith("torlavia")){
			uidString = JuHeUserInfo.getInstance().getChannel_userid().substring(8);
		}
		Log.d("kxd", "uidString = "+uidString);
		// Builds the same uid, scode, device id and time report as pay and submit.
		send=uidString+"???"+PlatformLoginReceiver.scode+"???"+send+"???"+formatter.format(curDate);
		KxwGetRoleInfoActivity getRoleInfo=new KxwGetRoleInfoActivity();
		if (gameData!=null) {
			getRoleInfo.getRoleInfo(activity, gameData.getRoleName(), gameData.getRoleLevel(), gameData.getServerId(), gameData.getServerName(), server, sdk, receive, send);
		}
		
		// The game's exit callback runs whether or not a role report was sent.
		exit.GameExit();
	}

	@Override
	public void doChannelShowFloat(Activity activity) {
		
	}

	@Override
	public void doChannelShiMing(int status,OnShiMingCallBack shimingcb) {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
	}
	
	/**
	 * Fires on the "ok"+gid broadcast and turns the channel's extras into the container's login
	 * result. It also persists the values that later reports read.
	 */
	public static class PlatformLoginReceiver extends BroadcastReceiver
	{
		/**
		 * Static so the container's report builders can read scode without holding the receiver
		 * instance.
		 */
		public static String uid;
		public static String scode;
		@Override
		public void onReceive(Context context, Intent intent)
		{
			uid = intent.getStringExtra("uid");
			scode=intent.getStringExtra("scode");
			String server=intent.getStringExtra("server");
			String sdk=intent.getStringExtra("sdk");
			Log.i("kxd", "login onReceive");
			// Both uid and scode extras must be present, because equals is called on them
			// directly.
			if (!uid.equals(""))
				Log.i("kxd", "uid = " + uid);
			if (!scode.equals(""))
				Log.i("kxd", "scode received");			
			Log.d("kxd","1");
			ChannelUserInfo cui=new ChannelUserInfo();
			// The device id field carries the fixed tag "OKWansdk", not a device identifier. The
			// token is the scode.
			cui.setChannel_deviceid("OKWansdk");
			cui.setChannel_token(scode);
			cui.setChannel_userid(uid);
			cui.setChannel_username(uid);
			Log.d("kxd","2");
			// Requires lcb from doChannelLogin and csf from doChannelInit to already be set.
			lcb.onLoginSuccess(cui);
			Log.d("kxd","3");
			csf.showView();			
			SharedPreferences preferences = context.getSharedPreferences("log", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("server", server);
			editor.putString("sdk", sdk);
			SimpleDateFormat formatter = new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			Date curDate = new Date(System.currentTimeMillis());   
			String receive="";
			// An empty uid is saved as "0", giving "0???<scode>???<time>".
			if ("".equals(uid)) {
				receive="0"+"???"+scode+"???"+formatter.format(curDate);
			}else {
				receive=uid+"???"+scode+"???"+formatter.format(curDate);
			}
			editor.putString("receive", receive);
			// commit writes synchronously, so a pay or submit call made right after login reads
			// these values.
			editor.commit();
		}
	}

	
}
