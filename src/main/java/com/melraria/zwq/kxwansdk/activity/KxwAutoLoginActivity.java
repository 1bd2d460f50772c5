/*
 * Shows the last saved login name and, after a 3000 ms pause, logs that account in again without a
 * password by posting a signed request from a worker thread. If the launching intent carries an
 * http or https "notice" URL, a non-cancelable dialog shows that page first, and the countdown
 * starts only when its confirm button is pressed. The change-account button cancels a pending
 * login and opens the account login screen. On success the response's login name, uid and key are
 * saved, and the result is either broadcast or handed to phone binding. On failure the user is
 * sent to the password login screen.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.ball.CustomDialog;
import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KxwAutoLoginActivity extends KxwBaseActivity{

	private TextView kxw_tvAccount;
	private Button kxw_btnChange;
	private Map<String, String> loginParams;//发送数据集合
	private Map<String, String> loginResult;//请求返回数据集合
	private Map<String, String> loginInfoMap;//登录信息集合
	private Map<String, String> loginNameMap;//登录名集合
	private UrlInfo urlInfo = new UrlInfo();//URL工具类
	private CustomDialog dialog;
	private UserInfo userInfo = new UserInfo();//用户信息工具类
	private SharedPreferences sharedPreferences;//进行持久化登录名
	private SharedPreferences sp;//进行持久化UID
	private SharedPreferences sPreferences; //判断是重新登录还是第一次输入登录名密码登录
	private final static String LOGINNAME = "loginName";//sf文件名loginName
	private final static String UIDINFO = "uidInfo";//sf文件名uidInfo
	private final static String JUDGEINFO = "judgeInfo";//sf文件名judgeInfo
	private final static String LOGININFO = "loginInfo";//sf文件名loginInfo
	private ProgressBar bar;
	/**
	 * Created while the activity is constructed on the main thread, so posted tasks run on the
	 * main looper; the same instance posts and removes delayedLogin.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until a countdown is scheduled; onResume reads null as meaning the notice dialog
	 * has not been confirmed yet.
	 */
	private Runnable delayedLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//根据屏幕的方向读取对应的布局显示
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(getResources().getIdentifier("activity_kxw_auto_login_land", "layout", getPackageName()));
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(getResources().getIdentifier("activity_kxw_auto_login_port", "layout", getPackageName()));
		}
		
		initView();

		//获取上个界面的账号
		sharedPreferences = getSharedPreferences(LOGINNAME, MODE_PRIVATE);
		// Only the "loginName" key of this file is read; if it is missing, the account view shows
		// nothing and loginRunnable later sends an empty login name.
		loginNameMap = (Map<String, String>) sharedPreferences.getAll();
		String account = loginNameMap.get("loginName");
		kxw_tvAccount.setText(account);
		
		kxw_btnChange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only a login still waiting in the handler is cancelled; one whose thread has
				// already started keeps running.
				handler.removeCallbacks(delayedLogin);
				String reg = getIntent().getStringExtra("reg");
				Intent intent = new Intent(KxwAutoLoginActivity.this, KxwAccountLoginActivity.class);
				intent.putExtra("reg", reg);
				intent.putExtra("notice","");
				startActivity(intent);
				finish();
			}
		});
		
        String webUrl = getIntent().getStringExtra("notice");
        
		// Null, empty and non-web notices, for example a relative path or a "javascript:" URL
		// whose scheme is not http or https, all skip the dialog and schedule the login directly.
		if("".equals(webUrl) || webUrl == null || !isWebUrl(webUrl)) {
			
	        delayedLogin = new Runnable() {
				
				@Override
				public void run() {
					new Thread(loginRunnable).start();
				}
			};
			// delayedLogin is kept in a field so the change-account button can cancel it. The delayed task
			// only starts a new thread, because the login request is network work and cannot run
			// on the main thread.
			handler.postDelayed(delayedLogin, 3000);
	        
		}else {
	        showDialog(webUrl);
		}
	}
	
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Chooses the dialog's style and layout by name for the current orientation and loads webUrl
	 * in its WebView; from this path the login countdown is scheduled only by the confirm button.
	 */
	public void showDialog(final String webUrl) {
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			dialog = new CustomDialog(KxwAutoLoginActivity.this, getResources().getIdentifier("customDialog", "style", getPackageName()), 
					getResources().getIdentifier("dialog_style_land", "layout", getPackageName()));
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			dialog = new CustomDialog(KxwAutoLoginActivity.this, getResources().getIdentifier("customDialog", "style", getPackageName()), 
					getResources().getIdentifier("dialog_style_port", "layout", getPackageName()));
		}
		dialog.show();
		// Back presses cannot close the dialog, so they cannot skip the confirm step that
		// schedules the login.
		dialog.setCancelable(false);
		
		WebView webView = (WebView) dialog.findViewById(getResources().getIdentifier("web", "id", getPackageName()));
		Button sure = (Button) dialog.findViewById(getResources().getIdentifier("btn_sure", "id", getPackageName()));
		bar = (ProgressBar)dialog.findViewById(getResources().getIdentifier("progress_bar", "id", getPackageName()));
		
		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		webView.loadUrl(webUrl);
		webView.setWebViewClient(new WebViewClient(){   
            @Override   
            public boolean shouldOverrideUrlLoading(WebView view,String url){   
                // Every navigation is handled here and true is returned, so the page never leaves
                // this WebView; http and https links load, and links with any other scheme are
                // ignored.
                if (isWebUrl(url)) {
                    view.loadUrl(url);   
                }
               return true;   
            } 
		});   
		// MyClient shows and hides the dialog's progress bar as the page loads.
		webView.setWebChromeClient(new MyClient());//内嵌一个WebChromeClient 
		
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
				// Storing a new runnable also makes delayedLogin non-null, so onResume stops
				// showing the dialog again.
				delayedLogin = new Runnable() {
					
					@Override
					public void run() {
						new Thread(loginRunnable).start();
					}
				};
				handler.postDelayed(delayedLogin, 3000);
			}
		});
	}
	
    /**
     * 初始化UI
     */
    public void initView() {
    	kxw_tvAccount = (TextView)findViewById(getResources().getIdentifier("kxw_tv_account", "id", getPackageName()));
    	kxw_btnChange = (Button)findViewById(getResources().getIdentifier("kxw_btn_change", "id", getPackageName()));
    	
    }

	/**
	 * 子线程获取返回数据
	 */
	Runnable loginRunnable = new Runnable(){

		@Override
		public void run() {
			// The name is read back from the account view, so it is the value loaded from the
			// loginName file in onCreate, trimmed.
			String loginName = kxw_tvAccount.getText().toString().trim();

			String path=urlInfo.getSIGNLOGINPATH();

			SharedPreferences sps = getSharedPreferences("sign", MODE_PRIVATE);
			// The value sent as "num" and used in the sign comes from the "address" key of the
			// "sign" file, or is empty when that key is absent.
			String imei = sps.getString("address", "");
			
			sp = getSharedPreferences(LOGININFO, MODE_PRIVATE);
			// A missing gid, api_key or secret_key gives null, which StringBuilder.append and
			// string concatenation turn into the text "null" inside the sign.
			loginInfoMap = (Map<String, String>) sp.getAll();
			String gid = loginInfoMap.get("gid");
			String api_key = loginInfoMap.get("api_key");
			String secret_key = loginInfoMap.get("secret_key");
			
			String uid = "";
			String key = "";
			List<UserInfo> userList = getUserList(KxwAutoLoginActivity.this);
			// The user saved with this login name under this gid supplies uid and key; without one,
			// the last user with this login name under another gid does. If none matches, both stay empty.
			for(UserInfo user : userList){
				// Example: saved users A (same name, gid 2) and B (same name, gid 5), current gid
				// 5. A fills uid and key first, then B replaces them and ends the loop. With gid
				// 9, B also wins, as the last name match.
				if(user.getLoginName().equals(loginName) && user.getGid().equals(gid)){
					uid = user.getUid();
					key = user.getKey();
					break;
				}else if(user.getLoginName().equals(loginName)){
					uid = user.getUid();
					key = user.getKey();
				}
			}
			
			loginParams = new HashMap<String, String>();
			loginParams.put("uid", uid);
			loginParams.put("num", imei);
			loginParams.put("gid", gid);
			loginParams.put("key", key);
			loginParams.put("api_key", api_key);
			// The inner hash covers uid, num, gid, key and api_key joined in that order with no
			// separator, so uid "7", num "ab", gid "3", key "k", api_key "p" hash "7ab3kp".
			// secret_key is appended to that hex result and hashed again.
			String sign=
					md5(md5(
							new StringBuilder().append(uid)
							.append(imei)
							.append(gid).append(key)
							.append(api_key).toString()
							)+secret_key);
			loginParams.put("sign", sign);
			
			String phone_sim = getSimNumber();
			String phone_id = getPhoneId();
			loginParams.put("phone_sim", phone_sim);
			loginParams.put("phone_id", phone_id);
			loginParams.put("a", "1");
			
			// Only a "code" of exactly "1" counts as success; any other value, including a missing
			// code, takes the failure branch.
			loginResult = sendPOSTRequestForSignLogin(path, loginParams,"UTF-8");
			
			if("1".equals(loginResult.get("code"))){
				// From here on the stored login name is the one in the response, not the one
				// shown, and the next auto login will display it.
				String loginName1 = loginResult.get(LOGINNAME);
                sharedPreferences = getSharedPreferences(LOGINNAME,MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("loginName", loginName1);
                editor.commit();
                
                // The response uid is stored on its own in the uidInfo file, where the role upload
                // reads it back as "uid".
                String uid1 = loginResult.get("uid");
                sp = getSharedPreferences(UIDINFO, MODE_PRIVATE);
                SharedPreferences.Editor editor1 = sp.edit();
                editor1.putString("uid", uid1);
                editor1.commit();
                
    			String key1 = loginResult.get("key");
    			userInfo.setGid(gid);
    			userInfo.setLoginName(loginName1);
    			userInfo.setUid(uid1);
    			userInfo.setKey(key1);
    			// The record holds the current gid together with the response's name, uid and key,
    			// the same four fields the lookup above matches and reads.
    			KxwBaseActivity.addUser(KxwAutoLoginActivity.this, userInfo);
    			
                //添加一个标记判断是否是第一次登录
                sPreferences = getSharedPreferences(JUDGEINFO, MODE_PRIVATE);
                SharedPreferences.Editor editor3 = sPreferences.edit();
                editor3.putString("judge", "2");
                editor3.commit();
                
				//获取返回的手机号
				String phone = loginResult.get("phone");
				
				//获取请求的reg
				String reg = getIntent().getStringExtra("reg");
				
				//获取返回的token
				String token = loginResult.get("token");
				//获取返回的specialCode
				String scode = loginResult.get("scode");
				
				//获取当前时间并转换
				SimpleDateFormat simpleDateFormat = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				java.util.Date date=new Date(System.currentTimeMillis());
								
				// Only an empty phone counts as unbound; a missing (null) phone takes the bound
				// branch. Within the unbound case, reg values "4" to "7" go to phone binding, and
				// any other reg, null included, ends the login at once.
				if("".equals(phone)){//未绑定手机
					if("4".equals(reg) || "5".equals(reg) || "6".equals(reg) || "7".equals(reg)){
		                Intent intent = new Intent(KxwAutoLoginActivity.this, KxwBindPhoneActivity.class);
						intent.putExtra("flag", "autoLogin");
						intent.putExtra("scode", scode);
						intent.putExtra("server", loginResult.get("server"));
						// The sdk extra joins six fields with "???": "0", scode, the login name,
						// the current time as yyyy-MM-dd HH:mm:ss, the device value and
						// "accountLogin".
						intent.putExtra("sdk", "0???"+scode+"???"+loginName1+"???"+simpleDateFormat.format(date)+"???"+imei+"???"+"accountLogin");
						// Unlike the broadcast branches, this screen is not finished here.
						startActivityForResult(intent, 1);
					}else{
						Intent intent = new Intent(Constants.CHANNEL);
						intent.setPackage(getPackageName());
						intent.putExtra("uid", "");
						intent.putExtra("scode", scode);
						intent.putExtra("server", loginResult.get("server"));
						intent.putExtra("sdk", "0???"+scode+"???"+loginName1+"???"+simpleDateFormat.format(date)+"???"+imei+"???"+"accountLogin");
						// The login result goes out as an ordered broadcast on the
						// Constants.CHANNEL action, to this app only, and then this screen closes.
						sendOrderedBroadcast(intent, null);
						finish();
					}
				}
				else{//已绑定手机号
					//结束当前界面
					Intent intent = new Intent(Constants.CHANNEL);
					intent.setPackage(getPackageName());
					intent.putExtra("uid", "");
					intent.putExtra("scode", scode);
					intent.putExtra("server", loginResult.get("server"));
					intent.putExtra("sdk", "0???"+scode+"???"+loginName1+"???"+simpleDateFormat.format(date)+"???"+imei+"???"+"accountLogin");
					sendOrderedBroadcast(intent, null);
					finish();
				}


			}
			else
			{
				// This runs on a worker thread. It needs a Looper before it can show a toast.
				// loopForToast() quits it once the toast is over.
				Looper.prepare();
				showToast("自动登录失败，请输入帐号密码！");
				
				String reg = getIntent().getStringExtra("reg");
				// Failure leads to KxwLoginActivity, while the change-account button leads to
				// KxwAccountLoginActivity; both pass reg on and send an empty notice.
				Intent intent = new Intent(KxwAutoLoginActivity.this, KxwLoginActivity.class);
				intent.putExtra("reg", reg);
				intent.putExtra("notice","");
				startActivity(intent);
				finish();
				loopForToast();
			}
		}
		
	};
	
	class MyClient extends WebChromeClient { 
        @Override
        public void onProgressChanged(WebView view, int newProgress) { 
            // The bar stays visible while progress is below 100 and hides at exactly 100; bar is
            // the one found in the current dialog.
            if(newProgress == 100){//网页加载完毕
            	bar.setVisibility(ProgressBar.GONE);
            }else{
            	bar.setVisibility(ProgressBar.VISIBLE);//开始加载网页
            }
            
        } 
	} 
	
    /**
	 * 解决退出弹窗会出现的异常现象
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// While finishing, the dialog is left alone; otherwise it is dismissed here so that
		// onResume can show it again.
		if(dialog != null && !this.isFinishing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The notice dismissed on pause comes back until it is confirmed.
		if(dialog != null && delayedLogin == null) {
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed during the delay does not log in afterwards.
		handler.removeCallbacks(delayedLogin);
	}
}
