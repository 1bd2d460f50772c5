/*
 * Shows the page passed in the "url" extra in a WebView, with JavaScript, DOM and database storage
 * enabled and cache skipped for loads. Page script can close the screen through the object exposed
 * as "llqw". Link clicks are intercepted: payment-app schemes go to an external app through
 * ACTION_VIEW, http and https links reload in the same WebView with a fixed Referer header, and
 * the progress bar hides once a load reaches 100.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends KxwBaseActivity {

	private WebView webView;
	private ProgressBar progressBar;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at runtime, so the resource must exist under that name
		// in the app's package.
		setContentView(getResources().getIdentifier("activity_kxw_web_view", "layout",
				getPackageName()));
		initView();
		WebSettings settings = webView.getSettings();
		//设置与Js交互的权限
		settings.setJavaScriptEnabled(true);
		// 启用DOM存储
		settings.setDomStorageEnabled(true);
		// Caps the app cache at 8 × 1024 × 1024 = 8,388,608 bytes; LOAD_NO_CACHE below still
		// governs how pages are fetched.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);

		String appCachePath = getApplication().getCacheDir().getAbsolutePath();

		settings.setAppCachePath(appCachePath);

		settings.setDatabaseEnabled(true);

		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowContentAccess(true);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");

		String head = settings.getUserAgentString();
		// No separator is added, so a default agent starting "Mozilla/5.0" becomes
		// "llqw_androidMozilla/5.0".
		settings.setUserAgentString("llqw_android" + head);

		//调用addJavascriptInterface方法之后，写完想要暴露的方法之后，和android开发一样在JS中调用；
		webView.addJavascriptInterface(new JSInterface(),"llqw");
		// Both clients must be set before loadUrl so the first page's progress and redirects pass
		// through them.
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		// A missing extra or a non-web scheme leaves the WebView blank.
		String url = getIntent().getStringExtra("url");
		if (isWebUrl(url)) {
			webView.loadUrl(url);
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
	 * Views are found by resource name; initView must run before onCreate touches webView.
	 */
	public void initView() {
		webView = (WebView) findViewById(getResources().getIdentifier("kxw_web_view", "id",
				getPackageName()));
		progressBar = (ProgressBar) findViewById(getResources().getIdentifier("kxw_progress_bar", "id",
				getPackageName()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes straight through, so Back follows the activity's default handling instead of
        // stepping back through WebView history.
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * js交互类
	 */
	class JSInterface {

		/**
		 * 关闭当前activity
		 */
		@JavascriptInterface
		public void close(){
			// Called from page script as llqw.close().
			finish();
		}

	}

	/**
	 * Always returns true, so the WebView never loads a link on its own; a scheme matching no
	 * branch is silently dropped.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 当跳转链接时判断是否当前链接是微信链接，这样可以保证不是微信链接时可以重写给当前webview加载
			if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                // With no app able to handle the intent, startActivity throws
                // ActivityNotFoundException, which leads to the install prompt.
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    new AlertDialog.Builder(WebViewActivity.this)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                    startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                }
                            }).setNegativeButton("取消", null).show();
                }
            } else if (url.startsWith("http") || url.startsWith("https")) {
                // Any url starting with "http", https included, is reloaded here so the Referer
                // header is sent with it.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "https://www.portal-a.example");
                view.loadUrl(url, extraHeaders);
            }
			return true;
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The bar is only ever hidden, so it stays hidden for later page loads.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

}
