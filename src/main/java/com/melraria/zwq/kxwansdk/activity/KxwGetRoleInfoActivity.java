/*
 * Saves a game role's name, level and server locally, then reports them to the backend.
 * getRoleInfo works through the context passed in, so the SharedPreferences fields set in onCreate
 * are not used by it. First it compares the part before "???" of server and send. If they differ,
 * a worker thread reports all four values to the check endpoint, shows an error and ends the
 * process with System.exit(0). The role and server names are URL-encoded, stored in the roleInfo
 * file and posted with a signed request on another worker thread; a reply whose code is not "1"
 * shows its message and finishes this activity.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KxwGetRoleInfoActivity extends KxwBaseActivity {

	private SharedPreferences preferences;// uid持久化文件uidInfo
	private SharedPreferences sps;// 手机信息持久化文件phoneInformation
	private SharedPreferences sharedPreferences;// 角色信息持久化文件roleInfo
	private SharedPreferences sp;// 持久化登录名
	private SharedPreferences sPreferences;// 登录信息持久化文件loginInfo
	private Map<String, String> uidInfoMap;// uid信息集合
	private Map<String, String> loginNameMap;// 登录名集合
	private Map<String, String> loginInfoMap;// 登录信息集合
	private Map<String, String> phoneInfoMap;// 手机信息集合
	private UrlInfo urlInfo = new UrlInfo(); // URL工具类
	private final static String LOGINNAME = "loginName";// sf文件名loginName
	private final static String UIDINFO = "uidInfo";// sf文件名uidInfo
	private final static String LOGININFO = "loginInfo";// sf文件名loginInfo
	private final static String ROLEINFO = "roleInfo";// sf文件名roleInfo
	private final static String PHONEINFORMATION = "phoneInformation";// sf文件名phoneInformation

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getRoleInfo opens these same five files again through its context argument, shadowing
		// these fields with locals.
		sharedPreferences = getSharedPreferences(ROLEINFO, MODE_PRIVATE);
		sp = getSharedPreferences(LOGINNAME, MODE_PRIVATE);
		sPreferences = getSharedPreferences(LOGININFO, MODE_PRIVATE);
		preferences = getSharedPreferences(UIDINFO, MODE_PRIVATE);
		sps = getSharedPreferences(PHONEINFORMATION, MODE_PRIVATE);

	}

	/**
	 * 上传角色信息的方法，进行持久化处理
	 * 
	 * @param roleName
	 *            <-角色名称
	 * @param roleLevel
	 *            <-角色等级
	 * @param serverId
	 *            <-服务器id
	 * @param serverName
	 *            <-服务器name
	 */
	public void getRoleInfo(final Context context, String roleName,
			String roleLevel, String serverId, String serverName,
			final String server, final String sdk, final String receive,
			final String send) {
		
		// 获取sp中的gid、api_key、secret_key
		final SharedPreferences sPreferences = context.getSharedPreferences(
				LOGININFO, MODE_PRIVATE);
		loginInfoMap = (Map<String, String>) sPreferences.getAll();
		final String gid = loginInfoMap.get("gid");
		final String api_key = loginInfoMap.get("api_key");
		final String secret_key = loginInfoMap.get("secret_key");

		final SharedPreferences sps = context.getSharedPreferences(
				PHONEINFORMATION, MODE_PRIVATE);
		phoneInfoMap = (Map<String, String>) sps.getAll();
		// The device value comes from "imei" in phoneInformation, and phone_sim and phone_id are
		// read from the same file.
		final String imei = phoneInfoMap.get("imei");
		String phone_sim = phoneInfoMap.get("phone_sim");
		String phone_id = phoneInfoMap.get("phone_id");

		// split takes a regex, so each ? is escaped to split on the literal "???"; [0] is the
		// whole string when no "???" occurs. Example: server "12???a" and send "12???b" both give
		// "12" and pass, while "12???a" against "13???a" starts the check thread.
		String serverUid = server.split("\\?\\?\\?")[0];
		String sendUid = send.split("\\?\\?\\?")[0];
		if(!serverUid.equals(sendUid)){
			
			// This thread runs alongside the rest of the method, which goes on to store and upload
			// the role without waiting for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("server", server);
					map.put("sdk", sdk);
					map.put("receive", receive);
					map.put("send", send);
					map.put("gid", gid);
					map.put("num", imei);
					map.put("attach", "");
					map.put("api_key", api_key);
					// The inner hash covers server, sdk, receive, send, gid, num and api_key
					// joined with no separator; a missing value is appended as "null", and
					// secret_key is added before the second hash.
					String sign = md5(md5(new StringBuilder().append(server).append(sdk).append(receive).append(send).append(gid).append(imei).append(api_key).toString()) + secret_key);
					map.put("sign", sign);
					
					//发送请求
					String checkPath = new UrlInfo().getCHECKPATH();
					sendPOSTRequestForCheck(checkPath, map, "UTF-8");
					
					Log.i("torlavia-log-tag", "角色信息异常！");
					ToastUtils.showToast(context, "角色信息异常！");
					// The check request's result is not inspected; the log, toast and exit follow
					// whatever it returns.
					System.exit(0);
				}
			}).start();
		}
		
		// 角色信息编码
		String newRoleName = "";
		try {
			// URLEncoder turns spaces into "+" and non-ASCII characters into UTF-8 %XX escapes, so
			// "Lv 1" becomes "Lv+1"; if the encoding is reported unsupported, the empty string is
			// kept.
			newRoleName = URLEncoder.encode(roleName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String newServerName = "";
		try {
			newServerName = URLEncoder.encode(serverName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 存储角色信息
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				ROLEINFO, MODE_PRIVATE);
		// The encoded forms are what gets stored, and commit writes them synchronously before the
		// upload thread starts.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("roleName", newRoleName);
		editor.putString("roleLevel", roleLevel);
		editor.putString("serverId", serverId);
		editor.putString("serverName", newServerName);
		editor.commit();
		
		//获取登录名
		SharedPreferences sp = context.getSharedPreferences(LOGINNAME, MODE_PRIVATE);
		loginNameMap = (Map<String, String>) sp.getAll();
		final String loginName = loginNameMap.get("loginName");
		final String finalRoleName = newRoleName;
		final String finalServerName = newServerName;
		final String path = urlInfo.getROLEPATH();

		//获取uid,账号密码验证成功返回的uid
		SharedPreferences preferences = context.getSharedPreferences(UIDINFO, MODE_PRIVATE);
		uidInfoMap = (Map<String, String>) preferences.getAll();
		// uid is the value saved by the last successful login in the uidInfo file, and loginName
		// is the value in the loginName file.
		final String uid = uidInfoMap.get("uid");
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				String key = "";
				List<UserInfo> userList = getUserList(context);
				// There is no break, so among users matching both name and gid, the last one's key
				// is used. With no match, key stays empty; unlike the auto login lookup, there is
				// no fallback to another gid.
				for (UserInfo user : userList) {
					if (user.getLoginName().equals(loginName)
							&& user.getGid().equals(gid)) {
						key = user.getKey();
					}
				}

				Map<String, String> roleParams = new HashMap<String, String>();
				roleParams.put("uid", uid);
				roleParams.put("roleName", finalRoleName);
				roleParams.put("roleLevel", roleLevel);
				roleParams.put("gid", gid);
				roleParams.put("serverId", serverId);
				roleParams.put("serverName", finalServerName);
				roleParams.put("num", imei);
				roleParams.put("key", key);
				roleParams.put("api_key", api_key);
				// The sign hashes the URL-encoded names, the same values sent as roleName and
				// serverName, in this field order before the secret_key step.
				String sign = md5(md5(new StringBuilder().append(uid)
						.append(finalRoleName).append(roleLevel).append(gid)
						.append(serverId).append(finalServerName).append(imei)
						.append(key).append(api_key).toString())
						+ secret_key);
				roleParams.put("sign", sign);

				roleParams.put("phone_sim", phone_sim);
				roleParams.put("phone_id", phone_id);
				roleParams.put("a", "1");

				Map<String, String> roleResult = sendPOSTRequestForCode(path, roleParams, "UTF-8");

				// A code of "1" ends the thread with nothing more to do; any other reply shows its
				// "mes" text and finishes this activity instance.
				if (!"1".equals(roleResult.get("code"))) {
					Looper.prepare();
					ToastUtils.showToast(context, roleResult.get("mes"));
					finish();
					loopForToast();
				}
			}
		}).start();
	}

}
