/*
 * Keeps an application-wide Context, assigned in onCreate, and answers from a private preferences
 * flag whether the app is starting for the first time.
 */
package com.melraria.zwq.kxwansdk.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class KxwApp extends Application{
	/** SD卡根目录*/
	public static final String SDCARD_PATH_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static Context context;
	
	public static IWXAPI api;
	private static SharedPreferences sharedPreferences;
	private static String SHREF_NAME="myapp";
	private static String ISLOGIN_KEY="isLogin";
	
	/**
	 * Returns true on the first call against fresh preferences: it reads isLogin with a default of
	 * true, then stores false, so later calls return false. It needs onCreate or setContext to
	 * have run first, because it reads context.
	 */
	public static boolean isFirstLogin(){
		sharedPreferences=context.getSharedPreferences(SHREF_NAME, Context.MODE_PRIVATE);
		boolean isLogin=sharedPreferences.getBoolean(ISLOGIN_KEY, true);
		if(isLogin){
			sharedPreferences.edit().putBoolean(ISLOGIN_KEY, false).apply();
		}
		return isLogin;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		context=this;
	}

	/**
	 * @return the context
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public static void setContext(Context context) {
		KxwApp.context = context;
	}
	
	
}
