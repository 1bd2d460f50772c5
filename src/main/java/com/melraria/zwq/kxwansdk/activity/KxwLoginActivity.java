/*
 * Shows the SDK account login screen and runs its two login flows. onCreate picks a layout by
 * orientation, wires the views and listeners, stores a device identifier once the phone-state and
 * storage permissions are granted, and registers one receiver for three close actions. The
 * launching intent's "reg" bit mask decides which buttons appear and whether a bind-phone step
 * follows a login, and its "notice" URL opens a web notice dialog. The account and visitor buttons
 * each start a worker thread that reads the stored identifier and game keys, signs and posts the
 * request, saves the returned name, uid and key on success, then either broadcasts the result or
 * opens the next screen.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melraria.zwq.kxwansdk.ball.CustomDialog;
import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * State is kept in fields shared by the UI thread and the two worker runnables; the parameter and
 * result maps and the SharedPreferences handles are reassigned on every request.
 */
public class KxwLoginActivity extends KxwBaseActivity {

	private EditText kxw_etNumber;
	private EditText kxw_etPwd;
	private ImageView kxw_ivDelete;
	private CheckBox kxw_cbVisible;
	private ImageView kxw_ivErro;
	private TextView kxw_tvForget;
	private TextView kxw_tvUdline;
	private TextView kxw_tvErro;
	private TextView kxw_tvPhoneLogin;

	private Button kxw_btnLogin;
	private Button kxw_btnRegister;
	private Button kxw_btnVisitor;
	private ProgressBar bar;
	private UrlInfo urlInfo = new UrlInfo();
	private SharedPreferences sp;
	private Map<String,String> loginParams;
	private Map<String,String> loginResult;
	private Map<String,String> visitorParams;
	private Map<String,String> visitorResult;
	private SharedPreferences sharedPreferences;
	private SharedPreferences sPreferences;
	private UserInfo userInfo = new UserInfo();
	private Map<String,String> loginInfoMap;
	private CustomDialog noticeDialog;
	private Map<String,String> pwdParams;
	private Map<String,String> pwdResult;
	private Map<String,String> visitorInfoMap;
	private Map<String,String> pwdInfoMap;

	/**
	 * UIDINFO, LOGINNAME and JUDGEINFO name preference files written after a successful login;
	 * LOGININFO is only read here, for gid, api_key and secret_key.
	 */
	private static final String UIDINFO = "uidInfo"; //uid
	private static final String PHONEINFORMATION = "phoneInformation"; //手机信息

	private static final String LOGINNAME = "loginName"; //xml

	private static final String LOGININFO= "loginInfo";
	private static final String JUDGEINFO= "judgeInfo";

	private AlertDialog dialog;
	private MyFinishReceiver mFinishReceiver;
	/**
	 * Requested together under request code 1, which doNext matches when the answer arrives.
	 */
	private String[] prem={Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Set from bits 4 and 8 of the "reg" extra in initView, then read by the register button and
	 * by both success branches.
	 */
	private boolean bindPhone=false;
	private boolean authenticate=false;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both layouts must define the same view ids, because initView looks every view up by name
		// whichever layout was chosen.
		if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
			setContentView(getResources().getIdentifier("activity_kxw_login_land","layout",getPackageName()));
		}else if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
			setContentView(getResources().getIdentifier("activity_kxw_login_port","layout",getPackageName()));
		}

		// initView must run first: initListener attaches handlers to the fields that initView
		// assigns.
		initView();
		initListener();
		// Runtime permissions exist from API 23; on older systems they are granted at install, so
		// next runs at once.
		if(Build.VERSION.SDK_INT>=23){
			int phoneStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			int writeStatus=ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(phoneStatus==PackageManager.PERMISSION_GRANTED && writeStatus==PackageManager.PERMISSION_GRANTED){
				next();
			}else {
				prem[0]=Manifest.permission.READ_PHONE_STATE;
				prem[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
				requestPermissions(prem,1);
			}
		}else {
			next();
		}

		//注册广播
		mFinishReceiver = new MyFinishReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("finish");
		registerReceiver(mFinishReceiver,intentFilter);

		IntentFilter intentfilter=new IntentFilter();
		intentfilter.addAction("close");
		registerReceiver(mFinishReceiver,intentfilter);

		IntentFilter intentfilter2=new IntentFilter();
		intentfilter2.addAction("shut");
		registerReceiver(mFinishReceiver,intentfilter2);
	}

	//获取手机串码等
	public void next() {
		// Saves getPhoneInfo's identifier under "address" in the "sign" file; both runnables read
		// it back as num/imei and get "" if next never ran. commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("sign", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("address", getPhoneInfo());
		edit.commit();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode,grantResults);
	}

	private void doNext(int requestCode, int[] grantResults) {
		// Only request code 1 is handled, and only the first result, READ_PHONE_STATE's, decides
		// the branch; a denial opens a dialog whose positive button leads to this app's system
		// settings page under request code 123.
		if(requestCode==1){
			if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
				next();
			}else {
				dialog=new AlertDialog.Builder(this)
						.setTitle("权限提示")
						.setMessage("该应用需用到“电话（读取手机信息）”和“存储”权限，请手动授予，否则该应用无法运行！")
						.setNegativeButton("取消",null)
						.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent=new Intent();
								intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								Uri uri=Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent,123);
							}
						}).create();
				dialog.show();
				// Not cancelable, so the back key cannot close it; only its two buttons or onPause
				// dismiss it.
				dialog.setCancelable(false);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the settings page re-checks both permissions; if either is still
		// missing they are requested again, which leads back into doNext.
		if(requestCode==123){
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
			if(Build.VERSION.SDK_INT>=23){
				int phoneStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
				int writeStatus=ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(phoneStatus==PackageManager.PERMISSION_GRANTED && writeStatus==PackageManager.PERMISSION_GRANTED){
					Toast.makeText(this, "权限获取成功！", Toast.LENGTH_SHORT).show();
					next();
				}else {
					prem[0]=Manifest.permission.READ_PHONE_STATE;
					prem[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
					requestPermissions(prem,1);
				}
			}else {
				next();
			}

		}
	}

	//初始化控件
	public void initView(){
		// Views are looked up by resource name in the host package through getIdentifier, which
		// returns 0 for a name it cannot find.
		kxw_etNumber=(EditText)findViewById(getResources().getIdentifier("kxw_et_number","id",getPackageName()));
		kxw_etPwd=(EditText)findViewById(getResources().getIdentifier("kxw_et_pwd","id",getPackageName()));
		kxw_ivDelete=(ImageView)findViewById(getResources().getIdentifier("kxw_iv_delete","id",getPackageName()));
		kxw_cbVisible=(CheckBox)findViewById(getResources().getIdentifier("kxw_cb_visible","id",getPackageName()));
		kxw_ivErro=(ImageView)findViewById(getResources().getIdentifier("kxw_iv_erro","id",getPackageName()));
		kxw_tvForget=(TextView)findViewById(getResources().getIdentifier("kxw_tv_forget","id",getPackageName()));
		kxw_tvUdline=(TextView)findViewById(getResources().getIdentifier("kxw_tv_underline","id",getPackageName()));
		kxw_tvErro=(TextView)findViewById(getResources().getIdentifier("kxw_tv_erro","id",getPackageName()));
		kxw_tvPhoneLogin=(TextView)findViewById(getResources().getIdentifier("kxw_tv_phone_login","id",getPackageName()));

		kxw_btnLogin=(Button)findViewById(getResources().getIdentifier("kxw_btn_login","id",getPackageName()));
		kxw_btnRegister= (Button)findViewById(getResources().getIdentifier("kxw_btn_register","id",getPackageName()));
		kxw_btnVisitor=(Button)findViewById(getResources().getIdentifier("kxw_btn_visitor","id",getPackageName()));

		String reg = getIntent().getStringExtra("reg");
		// The "reg" extra must be a decimal integer string; a null or non-numeric value throws
		// NumberFormatException here.
		int parseInt = Integer.parseInt(reg);
		//+8账号认证 +4绑定手机 +2游客登录 +1账号注册
		kxw_btnRegister.setVisibility(View.GONE);
		kxw_btnVisitor.setVisibility(View.GONE);

		// Example: reg "5" is 1+4, so the register button shows, the visitor button stays hidden,
		// bindPhone is true and authenticate is false; reg "10" is 2+8, which shows the visitor
		// button and sets authenticate.
		if((parseInt & 1)==1){
			kxw_btnRegister.setVisibility(View.VISIBLE);
		}else {
			kxw_btnRegister.setVisibility(View.GONE);
		}
		if((parseInt &2)==2){
			kxw_btnVisitor.setVisibility(View.VISIBLE);
		}else {
			kxw_btnVisitor.setVisibility(View.GONE);
		}

		if((parseInt & 4)==4){
			bindPhone=true;
		}else {
			bindPhone=false;
		}

		if((parseInt & 8)==8){
			authenticate=true;
		}else {
			authenticate=false;
		}


		//弹出公告框
		String webUrl = getIntent().getStringExtra("notice");
		// The notice opens only for a non-null, non-empty URL; calling equals on the literal keeps
		// the null case from throwing.
		if(!"".equals(webUrl) && webUrl!=null){
			showDialog(webUrl);
		}
	}

	//弹出公告框
	public void showDialog(String url) {
		// The notice layout follows orientation just as the screen layout does; bar is kept in a
		// field so MyClient can show and hide it.
		if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
			noticeDialog = new CustomDialog(this,getResources().getIdentifier("customDialog","style",getPackageName()),getResources().getIdentifier("dialog_style_land","layout",getPackageName()));
		}else if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
			noticeDialog = new CustomDialog(this,getResources().getIdentifier("customDialog","style",getPackageName()), getResources().getIdentifier("dialog_style_port","layout",getPackageName()));
		}
		noticeDialog.show();
		noticeDialog.setCancelable(false);
		WebView web = (WebView) noticeDialog.findViewById(getResources().getIdentifier("web","id",getPackageName()));
		Button sure = (Button) noticeDialog.findViewById(getResources().getIdentifier("btn_sure","id",getPackageName()));
		bar = (ProgressBar) noticeDialog.findViewById(getResources().getIdentifier("progress_bar","id",getPackageName()));

		WebSettings setting = web.getSettings();
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//自适应单列
		setting.setUseWideViewPort(true);//将图片调整到适合webView的大小
		setting.setLoadWithOverviewMode(true);//缩放至屏幕的大小
		setting.setJavaScriptEnabled(true);
		web.loadUrl(url);//加载网页
		web.setWebViewClient(new WebViewClient(){
			//重写webView过程
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in the same view and returning true keeps every navigation
				// inside this dialog's WebView.
				view.loadUrl(url);
				return true;
			}
		});
		web.setWebChromeClient(new MyClient());
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
			}
		});
	}

	/**
	 * Depends on showDialog having set bar before the page starts loading; progress 100 hides the
	 * bar and any other value shows it.
	 */
	class MyClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress == 100) {
				bar.setVisibility(View.GONE);
			}else {
				bar.setVisibility(View.VISIBLE);
			}
		}
	}

	//初始化监听事件
	public void initListener(){
		kxw_ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the account field only when it holds non-blank text.
				if(!TextUtils.isEmpty(kxw_etNumber.getText().toString().trim())){
					kxw_etNumber.setText("");
				}
			}
		});

		kxw_cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked shows the password as plain text and checked masks it; the
				// setSelection call then puts the caret back at the end of the text.
				if(!isChecked){
					kxw_etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					kxw_etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				kxw_etPwd.setSelection(kxw_etPwd.length());
			}
		});

		kxw_tvPhoneLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(KxwLoginActivity.this, KxwMessageCodeActivity.class);
				startActivity(intent);
			}
		});

		kxw_tvForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the same reg mask on to the password-reset screen.
				String reg = getIntent().getStringExtra("reg");
				Intent intent=new Intent(KxwLoginActivity.this, KxwResetPwd1Activity.class);
				intent.putExtra("reg",reg);
				startActivity(intent);
			}
		});

		kxw_btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginName=kxw_etNumber.getText().toString().trim();
				String loginPwd=kxw_etPwd.getText().toString().trim();
				// Both fields are trimmed, so input made only of spaces counts as empty.
				if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(loginPwd)) {
					ToastUtils.showToast(KxwLoginActivity.this,"用户名或密码不能为空");
				}else if(!TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(loginPwd)){
					// The button stays disabled until the worker re-enables it, which keeps a
					// second tap from sending a parallel request.
					kxw_btnLogin.setClickable(false);
					new Thread(loginRunnable).start();
				}
			}
		});
		kxw_btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KxwLoginActivity.this, KxwRegisterActivity.class);
				// The register screen gets "8" under reg and "4" under reg2 only when those bits
				// were set, otherwise empty strings.
				if(authenticate){
					intent.putExtra("reg","8");
				}else {
					intent.putExtra("reg","");
				}
				if(bindPhone){
					intent.putExtra("reg2","4");
				}else {
					intent.putExtra("reg2","");
				}
				startActivity(intent);
			}
		});

		kxw_btnVisitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the login button: re-enabled by visitorRunnable once the response
				// arrives.
				kxw_btnVisitor.setClickable(false);
				new Thread(visitorRunnable).start();
			}
		});
	}

	//普通登录请求
	Runnable loginRunnable=new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread and reads the fields again here, after the click handler's
			// emptiness check.
			String loginName=kxw_etNumber.getText().toString().trim();
			String loginPwd=kxw_etPwd.getText().toString().trim();
			String LOGINPATH = urlInfo.getLOGINPATH();
			String imei = getSharedPreferences("sign",MODE_PRIVATE).getString("address", "");
			//取出游戏GID
			sp=getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
			loginInfoMap = (Map<String, String>) sp.getAll();
			String gid = loginInfoMap.get("gid");
			String api_key = loginInfoMap.get("api_key");
			String secret_key = loginInfoMap.get("secret_key");

			loginParams=new HashMap<String,String>();
			loginParams.put("loginName", loginName);
			loginParams.put("password", loginPwd);

			loginParams.put("num", imei);
			loginParams.put("gid",gid);
			loginParams.put("api_key",api_key);

			//签名：md5(md5(loginName+password+num+gid+api_key)+secret_key)
			String s=md5(loginName+loginPwd+imei+gid+api_key);
			String sign=md5(s+secret_key);
			loginParams.put("sign",sign);

			String phone_sim = getSimNumber();
			String phone_id = getPhoneId();
			loginParams.put("phone_sim", phone_sim);
			loginParams.put("phone_id", phone_id);
			loginParams.put("a", "1");

			loginResult = sendPOSTRequestForSignLogin(LOGINPATH, loginParams, "UTF-8");

			// Only a code of "1" counts as success; any other value, a missing code included,
			// takes the else branch and shows the "mes" text.
			if ("1".equals(loginResult.get("code"))) {
				kxw_btnLogin.setClickable(true);
				//存储loginName
				String loginName1=loginResult.get("loginName");
				sharedPreferences=getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("loginName", loginName1);
				edit.commit();

				//存储uid
				String uid1=loginResult.get("uid");
				sp=getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit2 = sp.edit();
				edit2.putString("uid",uid1);
				edit2.commit();

				//存储用户信息
				String key = loginResult.get("key");
				userInfo.setGid(gid);
				userInfo.setLoginName(loginName1);
				// 存储用户id
				userInfo.setUid(uid1);
				userInfo.setKey(key);
				addUser(KxwLoginActivity.this, userInfo);

				//存储判断信息
				sPreferences = getSharedPreferences(JUDGEINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit1 = sPreferences.edit();
				edit1.putString("judge", "2");
				edit1.commit();

				//弹出提示绑定手机框
				String phone = loginResult.get("phone");
				String token = loginResult.get("token");
				String scode = loginResult.get("scode");
				// Formats the current time in the device's default time zone, for example 2-digit
				// month and day with a 24-hour clock.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());

				// Three outcomes: a non-empty phone broadcasts and finishes; an empty phone with
				// bindPhone opens the bind screen flagged "login" and leaves this screen open;
				// otherwise the same broadcast and finish. The sdk extra joins "0", scode, name,
				// time, imei and "accountLogin" with "???" between them.
				if(!"".equals(phone)){
					Intent intent = new Intent(Constants.CHANNEL);
					// setPackage limits the ordered broadcast to receivers in this app's own
					// package.
					intent.setPackage(getPackageName());
					intent.putExtra("uid","");
					intent.putExtra("scode",scode);
					intent.putExtra("server",loginResult.get("server"));
					intent.putExtra("sdk", "0???"+scode+"???"+loginName1+"???"+sdf.format(date)+"???"+imei+"???"+"accountLogin");
					sendOrderedBroadcast(intent,null);
					finish();
				}else {
					if(bindPhone){
						Intent intent=new Intent(KxwLoginActivity.this,KxwBindPhoneActivity.class);
						intent.putExtra("flag","login");
						intent.putExtra("scode",scode);
						intent.putExtra("server",loginResult.get("server"));
						intent.putExtra("sdk","0???"+scode+"???"+loginName1+"???"+sdf.format(date)+"???"+imei+"???"+"accountLogin");
						// This screen is not finished here; it can still be closed through the
						// finish, close or shut broadcasts.
						startActivity(intent);
					}else {
						Intent intent=new Intent(Constants.CHANNEL);
						intent.setPackage(getPackageName());
						intent.putExtra("uid","");
						intent.putExtra("scode",scode);
						intent.putExtra("server",loginResult.get("server"));
						intent.putExtra("sdk", "0???"+scode+"???"+loginName1+"???"+sdf.format(date)+"???"+imei+"???"+"accountLogin");
						sendOrderedBroadcast(intent,null);
						finish();
					}
				}
			} else{
				// A Toast on a non-main thread needs a Looper; each tap runs a fresh Thread, so
				// prepare is called once per thread.
				Looper.prepare();
				kxw_btnLogin.setClickable(true);
				showToast(loginResult.get("mes"));
				loopForToast();
			}
		}
	};

	//快速登录请求
	Runnable visitorRunnable=new Runnable() {
		@Override
		public void run() {
			// Takes no typed credentials: the device identifier, game keys and the readFile text
			// make up the request and its signature.
			String VISITORLOGINPATH = urlInfo.getVISITORLOGINPATH();
			String imei = getSharedPreferences("sign",MODE_PRIVATE).getString("address","");
			String s1 = readFile();
			//取出游戏GID
			sp=getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
			visitorInfoMap = (Map<String, String>) sp.getAll();
			String gid = visitorInfoMap.get("gid");
			String api_key = visitorInfoMap.get("api_key");
			String secret_key = visitorInfoMap.get("secret_key");

			visitorParams=new HashMap<String,String>();
			visitorParams.put("num", imei);
			visitorParams.put("gid",gid);
			visitorParams.put("api_key",api_key);
			visitorParams.put("attach",s1);

			//签名：md5(md5(imei+gid+api_key+attach)+secret_key)
			String s = md5(imei + gid + api_key + s1);
			String sign=md5(s+secret_key);
			visitorParams.put("sign",sign);

			String phone_sim = getSimNumber();
			String phone_id = getPhoneId();
			visitorParams.put("phone_sim", phone_sim);
			visitorParams.put("phone_id", phone_id);
			visitorParams.put("a", "1");

			visitorResult = sendPOSTRequestForRegister(VISITORLOGINPATH, visitorParams, "UTF-8");
			// On success the same name, uid and user records as account login are saved, but the
			// judge flag is not written.
			if ("1".equals(visitorResult.get("code"))) {
				kxw_btnVisitor.setClickable(true);
				//存储loginName
				String loginName=visitorResult.get("loginName");
				sharedPreferences=getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit3 = sharedPreferences.edit();
				edit3.putString("loginName", loginName);
				edit3.commit();

				String password=visitorResult.get("password");
				//存储uid
				String uid=visitorResult.get("uid");
				String key = visitorResult.get("key");
				String phone = visitorResult.get("phone");
				String token = visitorResult.get("token");
				String scode = visitorResult.get("scode");

				sp=getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit2 = sp.edit();
				edit2.putString("uid",uid);
				edit2.commit();

				//存储用户信息
				userInfo.setGid(gid);
				userInfo.setLoginName(loginName);
				// 存储用户id
				userInfo.setUid(uid);
				userInfo.setKey(key);

				addUser(KxwLoginActivity.this, userInfo);

				// A non-empty phone opens the visitor screen and finishes; an empty phone with
				// bindPhone opens the bind screen flagged "visitorLogin" and leaves this screen
				// open; otherwise the visitor screen opens and this one finishes. Each path
				// forwards name, password, uid, scode, imei and server.
				if(!"".equals(phone)){
					//绑定了手机号，进入下一步
					Intent in = new Intent(KxwLoginActivity.this, KxwVisitorLoginActivity.class);
					in.putExtra("loginName",loginName);
					in.putExtra("password",password);
					in.putExtra("uid",uid);
					in.putExtra("scode",scode);
					in.putExtra("imei",imei);
					in.putExtra("server",visitorResult.get("server"));
					startActivity(in);
					finish();
				}else {
					//没有绑定手机号，弹出提示绑定手机框
					if(bindPhone){
						Intent i = new Intent(KxwLoginActivity.this, KxwBindPhoneActivity.class);
						i.putExtra("flag","visitorLogin");
						i.putExtra("loginName",loginName);
						i.putExtra("password",password);
						i.putExtra("uid",uid);
						i.putExtra("scode",scode);
						i.putExtra("imei",imei);
						i.putExtra("server",visitorResult.get("server"));
						startActivity(i);
					}else {
						Intent i = new Intent(KxwLoginActivity.this, KxwVisitorLoginActivity.class);
						i.putExtra("loginName",loginName);
						i.putExtra("password",password);
						i.putExtra("uid",uid);
						i.putExtra("scode",scode);
						i.putExtra("imei",imei);
						i.putExtra("server",visitorResult.get("server"));
						startActivity(i);
						finish();
					}
				}
			} else {
				// Gives this worker thread a Looper for the error Toast, as in the account flow.
				Looper.prepare();
				kxw_btnVisitor.setClickable(true);
				showToast(visitorResult.get("mes"));
				loopForToast();
			}
		}
	};

	/**
	 * Tries the telephony device id, then Settings.Secure.ANDROID_ID, then the first line of the
	 * wlan0 address file, and returns "" if all three give nothing.
	 */
	public String getPhoneInfo(){
		String imei="";
		String m_szAndroidID="";
		String serial="";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10起普通应用读不到设备号，改用android id
			imei = null;
		}
		if(imei==null){
			m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if(m_szAndroidID==null){
				Process process=null;
				try {
					String MACADDR_PATH = "/sys/class/net/wlan0/address ";
					String line="";
					String macAddress=null;
					// Runs cat in a child process and keeps only the first line, trimmed; the
					// finally block destroys the process on every path.
					process=Runtime.getRuntime().exec("cat "+MACADDR_PATH);
					InputStreamReader is = new InputStreamReader(process.getInputStream());
					LineNumberReader input = new LineNumberReader(is);
					while(line!=null){
						line=input.readLine();
						if(line!=null){
							macAddress=line.trim();
							break;
						}
					}
					serial=macAddress;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(process!=null){
						process.destroy();
					}
				}
				// An IOException leaves serial at its initial "", and a file with no lines leaves
				// it null; both cases end with imei set to "".
				if(serial==null){
					imei="";
				}else {
					imei=serial;
				}
			}else {
				imei=m_szAndroidID;
			}
		}
		return imei;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses both dialogs when the screen is paused but not finishing; the dialog field
		// itself is kept, so onActivityResult can still check isShowing.
		if(dialog!=null && !isFinishing()){
			dialog.dismiss();
		}
		if(noticeDialog!=null && !isFinishing()){
			noticeDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	class MyFinishReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// All three actions close this screen; for "shut", any exception from finish is caught
			// and ignored.
			if("finish".equals(intent.getAction())){
				finish();
			}

			if("close".equals(intent.getAction())){
				finish();
			}

			if("shut".equals(intent.getAction())){
				try {
					finish();
				}catch (Exception e){

				}
			}
		}
	}
}
