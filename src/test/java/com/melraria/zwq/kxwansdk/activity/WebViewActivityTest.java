/*
 * Starts WebViewActivity with a url extra and checks through Robolectric's ShadowWebView which URL
 * it loaded, the object it registered as the "llqw" JavaScript interface, and how its
 * WebViewClient routes links. The shadow records URLs without fetching them, so PAGE needs no
 * server.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The pay page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "http://127.0.0.1:1/payPage?order=o1&uid=10001";

    private Activity page(String url) {
        // The url extra is passed exactly as given, including null.
        return start(WebViewActivity.class, intent(WebViewActivity.class).putExtra("url", url));
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) view(page, "kxw_web_view"));
    }

    @Test
    public void payPageLoadsAndLlqwCloseFinishesIt() {
        Activity page = page(PAGE);
        assertEquals(PAGE, web(page).getLastLoadedUrl());
        ((WebViewActivity.JSInterface) web(page).getJavascriptInterface("llqw")).close();
        assertTrue(page.isFinishing());
    }

    @Test
    public void onlyHttpAndHttpsUrlsAreLoaded() {
        assertEquals("https://pay.example/a", web(page("https://pay.example/a")).getLastLoadedUrl());
        // A file URL and a missing url both leave the WebView without any load.
        assertNull(web(page("file:///sdcard/pay.html")).getLastLoadedUrl());
        assertNull(web(page(null)).getLastLoadedUrl());
    }

    @Test
    public void payAppLinksGoToOtherAppsAndOtherLinksLoadInPlaceWithAReferer() {
        Activity page = page(PAGE);
        WebView webView = (WebView) view(page, "kxw_web_view");
        WebViewClient client = web(page).getWebViewClient();
        String[] appLinks = {"weixin://wap/pay?prepayid=p1", "alipays://platformapi/startapp?appId=1"};
        for (String link : appLinks) {
            // App links are claimed and handed to another app as an ACTION_VIEW intent whose data
            // is the link, while the page itself stays on PAGE.
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
            assertEquals(PAGE, web(page).getLastLoadedUrl());
        }
        // An https link is also claimed, but it is loaded in place rather than opened in another
        // app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        assertEquals("https://pay.example/next", web(page).getLastLoadedUrl());
        // The in-place load must carry a Referer header.
        assertTrue(web(page).getLastAdditionalHttpHeaders().containsKey("Referer"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
