/*
 * Base class shared by the SDK screens. It provides MD5 signing, toasts, a saved-account list,
 * device identifiers and the HTTP layer that the subclasses call. Accounts are stored as one JSON
 * array string in the "userList" preferences: addUser rewrites it whole and getUserList parses it.
 * Network calls block and must run off the main thread. sendSigned builds a signed form from the
 * "sign" and "loginInfo" preferences, and every sendPOST wrapper ends in the static sendRequest,
 * which flattens the JSON reply into a string map. A worker thread that shows a toast calls
 * Looper.prepare, shows it, then calls loopForToast, which runs that looper and later quits it.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.melraria.zwq.kxwansdk.app.KxwApp;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 所有界面的基类：签名、提示、账号列表、设备信息和网络请求。
 */
public class KxwBaseActivity extends Activity {

	/**
	 * Name of the preferences file that holds the saved accounts, stored under the key "users".
	 */
	private static final String USERLIST = "userList";// 已登录账号列表
	private static final String ATTACHFILE = "attach.txt";// 渠道附加信息文件
	/**
	 * Delay after which loopForToast quits the worker thread's looper.
	 */
	private static final long TOAST_LOOP_MILLIS = 4000;// 长于最长提示(3.5秒)

	// md5(UTF-8)，小写十六进制
	public String md5(String text) {
		try {
			// MD5 yields 16 bytes, written as 32 hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff gives 0..255, so every byte becomes exactly two digits; for
				// example, byte 10 becomes "0a" and byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must support MD5 and UTF-8, so this only wraps an exception that
			// callers do not expect.
			throw new IllegalStateException(e);
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	// 保存账号，同一游戏的同名账号只保留一条
	public static void addUser(Context context, UserInfo userInfo) {
		// Reads the stored list so the new entry is merged with the others instead of replacing
		// them.
		List<UserInfo> users = getUserList(context);
		// Iterator.remove is used because removing inside a for-each loop would throw
		// ConcurrentModificationException. An entry is dropped only when both loginName and gid
		// match, so the same name under another gid is kept.
		for (Iterator<UserInfo> it = users.iterator(); it.hasNext();) {
			UserInfo user = it.next();
			if (user.getLoginName().equals(userInfo.getLoginName()) && user.getGid().equals(userInfo.getGid())) {
				it.remove();
			}
		}
		UserInfo copy = new UserInfo();
		copy.setGid(userInfo.getGid());
		copy.setLoginName(userInfo.getLoginName());
		copy.setUid(userInfo.getUid());
		copy.setKey(userInfo.getKey());
		// The new or updated account goes to the end of the list, so the latest login is always
		// last.
		users.add(copy);
		JSONArray array = new JSONArray();
		try {
			for (UserInfo user : users) {
				array.put(new JSONObject().put("gid", user.getGid()).put("loginName", user.getLoginName())
						.put("uid", user.getUid()).put("key", user.getKey()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// commit writes synchronously, and the whole array replaces the previous string.
		context.getSharedPreferences(USERLIST, Context.MODE_PRIVATE).edit().putString("users", array.toString()).commit();
	}

	public static List<UserInfo> getUserList(Context context) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		// A missing key defaults to "[]" and gives an empty list. A corrupt string is logged, and
		// the entries parsed before the error are still returned.
		String saved = context.getSharedPreferences(USERLIST, Context.MODE_PRIVATE).getString("users", "[]");
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				UserInfo user = new UserInfo();
				// optString returns "" for a missing field, so loaded accounts have empty strings
				// rather than null.
				user.setGid(object.optString("gid"));
				user.setLoginName(object.optString("loginName"));
				user.setUid(object.optString("uid"));
				user.setKey(object.optString("key"));
				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	// Sim卡号，读不到（Android 10起普通应用无权读取）时为空
	public String getSimNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Without permission, TelephonyManager throws SecurityException. Both that case and a
			// null value map to "", so request parameters never carry null from here.
			String sim = tm.getSimSerialNumber();
			return sim == null ? "" : sim;
		} catch (SecurityException e) {
			return "";
		}
	}

	// 手机设备号，读不到时为空
	public String getPhoneId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	// 读取SD卡根目录下的渠道附加信息，没有时为空
	public String readFile() {
		File file = new File(KxwApp.SDCARD_PATH_ROOT, ATTACHFILE);
		// A missing file, or a path that is a directory, gives "".
		if (!file.isFile()) {
			return "";
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				// Only the first line of the file is used, with surrounding spaces trimmed.
				String line = reader.readLine();
				return line == null ? "" : line.trim();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 获取短信验证码（在子线程调用），结果以提示显示
	public void requestCode(String phone) {
		// The request runs on the calling thread. A reply code of "1" means the code was sent; any
		// other reply shows the server's "mes".
		Map<String, String> codeResult = sendSigned(new UrlInfo().getCODEPATH(), "phone", phone);
		// Lets this worker thread host the toast. Looper.prepare throws if the thread already has
		// a looper, so each call needs a fresh thread.
		Looper.prepare();
		if ("1".equals(codeResult.get("code"))) {
			showToast("验证码已发送");
		} else {
			showToast(codeResult.get("mes"));
		}
		loopForToast();
	}

	// 子线程在Looper.prepare()后显示提示：处理提示的消息，提示结束后退出Looper，线程随之结束
	public static void loopForToast() {
		final Looper looper = Looper.myLooper();
		// The Runnable is posted to this thread's own looper, so after TOAST_LOOP_MILLIS it quits
		// the loop started below and the thread can return.
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		}, TOAST_LOOP_MILLIS);
		// Blocks here, handling the toast's messages, until the delayed quit runs.
		Looper.loop();
	}

	/**
	 * 手机号请求：fields为成对的参数名和值，后接num、gid、api_key，
	 * 签名：md5(md5(各值依次拼接+num+gid+api_key)+secret_key)，再加设备信息。
	 */
	public Map<String, String> sendSigned(String path, String... fields) {
		// The device number that is signed and sent as "num" comes from the "sign" preferences,
		// key "address", and defaults to "".
		String imei = getSharedPreferences("sign", Context.MODE_PRIVATE).getString("address", "");
		SharedPreferences loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder signed = new StringBuilder();
		// Fields are read in pairs (name, value). An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
			signed.append(fields[i + 1]);
		}
		String gid = loginInfo.getString("gid", null);
		String api_key = loginInfo.getString("api_key", null);
		params.put("num", imei);
		params.put("gid", gid);
		params.put("api_key", api_key);
		// Only the values are signed, in argument order. Example: fields
		// ("phone","138","code","42") with num "A", gid "7" and api_key "K" give the string
		// "13842A7K".
		signed.append(imei).append(gid).append(api_key);
		// If gid, api_key or secret_key is missing, Java string concatenation uses the text "null"
		// for it in the signed input.
		params.put("sign", md5(md5(signed.toString()) + loginInfo.getString("secret_key", null)));
		params.put("phone_sim", getSimNumber());
		params.put("phone_id", getPhoneId());
		params.put("a", "1");
		// Signed requests are always sent as UTF-8.
		return sendRequest(path, params, "UTF-8");
	}

	/**
	 * Null params make sendRequest issue a GET.
	 */
	public Map<String, String> sendGetUrl(String path, String encoding) {
		return sendRequest(path, null, encoding);
	}

	/**
	 * This wrapper and the other sendPOST/sendPost wrappers below pass their arguments unchanged
	 * to sendRequest; the name only records what the caller uses it for.
	 */
	public Map<String, String> sendPOSTRequestForInit(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForSignLogin(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForRegister(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForCode(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForCheck(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForCodeKey(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForPhoneCode(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestForWebUrl(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestToken(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPOSTRequestUserInfo(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPostRequestForAinfo(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPostRequestForGiftList(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPostRequestForGiftReceive(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	public Map<String, String> sendPostRequestForGiftRecord(String path, Map<String, String> params, String encoding) {
		return sendRequest(path, params, encoding);
	}

	/**
	 * params为null时发GET，否则按表单POST；返回JSON顶层各成员的字符串，失败时为空集合。
	 */
	private static Map<String, String> sendRequest(String path, Map<String, String> params, String encoding) {
		// Any failure returns this map empty: a non-200 status, an I/O error or a reply that is
		// not a JSON object.
		Map<String, String> result = new HashMap<String, String>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			// Both connecting and reading give up after 10 seconds, which ends in the empty-map
			// result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					// A null value is sent as an empty string, for example a gid that is absent
					// from loginInfo.
					String value = entry.getValue() == null ? "" : entry.getValue();
					// URLEncoder form-encodes keys and values; for example, "a b&c" becomes
					// "a+b%26c". Pair order follows HashMap iteration, not insertion order.
					body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
							.append(URLEncoder.encode(value, encoding));
				}
				byte[] data = body.toString().getBytes(encoding);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// For any status other than 200, the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return result;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// The reply is decoded with the same encoding that was used for the request.
			JSONObject object = new JSONObject(new String(bytes.toByteArray(), encoding));
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// String.valueOf flattens each value: numbers become text such as "1", nested
				// objects become JSON text, and JSON null becomes "null".
				result.put(key, String.valueOf(object.get(key)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared so a map that was partly filled before the exception is never returned.
			result.clear();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
