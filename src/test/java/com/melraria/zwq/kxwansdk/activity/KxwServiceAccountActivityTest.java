/*
 * Opens the account centre with a logged-in account and checks each of its two tabs. setUp
 * prepares what the screen reads: the contact numbers saved under the "server" preferences and a
 * phone bound to frank through KxwBaseActivity's own HTTP helpers. The service tab shows by
 * default, and a tag extra of "2" opens the account tab, whose bound phone appears only after the
 * server answers.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.loggedIn;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.initDone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.KxwTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

/** The account centre. */
@RunWith(RobolectricTestRunner.class)
public class KxwServiceAccountActivityTest {
    private KxwServer server;

    @Before
    public void setUp() throws Exception {
        server = KxwTestSupport.startServer();
        initDone(server);
        // A second account exists on the server besides frank, so the account tab has to pick the
        // one logged in.
        server.addAccount("other", "pw123456");
        Map<String, String> account = loggedIn(server, "frank");
        // Saves the server's contacts under the keys the service tab reads; the same values are
        // compared on screen later.
        app().getSharedPreferences("server", 0).edit().putString("tel", server.tel).putString("qq1", server.qq1)
                .putString("qq2", server.qq2).commit();
        // frank binds a phone, so the account tab has something of his own to show
        KxwBaseActivity http = new KxwBaseActivity();
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", "13800138000");
        // A code is requested first; only then can server.sms give it for the bind request below.
        http.sendPOSTRequestForCode(server.base() + "/code", params, "UTF-8");
        params.put("uid", account.get("uid"));
        params.put("code", server.sms("13800138000"));
        // The bind must answer code "1", or the account tab would have no phone to show.
        assertEquals("1", http.sendPOSTRequestForCheck(server.base() + "/bindPhone", params, "UTF-8").get("code"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    @Test
    public void serviceTabShowsTheContactsSavedAtInit() {
        Activity screen = start(KxwServiceAccountActivity.class, intent(KxwServiceAccountActivity.class));
        // Without a tag extra the service layout is visible and the account layout hidden.
        assertEquals(View.VISIBLE, view(screen, "layout_service").getVisibility());
        assertEquals(View.GONE, view(screen, "layout_account").getVisibility());
        assertEquals(server.tel, text(screen, "call"));
        assertEquals(server.qq1, text(screen, "tv_ser_qq"));
        assertEquals(server.qq2, text(screen, "tv_qq"));
    }

    @Test
    public void tag2OpensTheAccountTabWithTheServersAnswerForTheLoggedInAccount() throws Exception {
        final Activity screen = start(KxwServiceAccountActivity.class,
                intent(KxwServiceAccountActivity.class).putExtra("tag", "2"));
        assertEquals(View.VISIBLE, view(screen, "layout_account").getVisibility());
        assertEquals(View.GONE, view(screen, "layout_service").getVisibility());
        // The account name shows at once, while the bound phone appears only once the server
        // answers, hence the wait.
        assertEquals("frank", text(screen, "kxw_tv_account"));
        await("the account info", new Callable<Boolean>() {
            public Boolean call() {
                return "13800138000".equals(text(screen, "tv_bind_phone"));
            }
        });
        // The new account has no money, so all three amounts read "0".
        assertEquals("0", text(screen, "kxw_tv_balance"));
        assertEquals("0", text(screen, "kxw_tv_yue"));
        assertEquals("0", text(screen, "kxw_tv_money"));
    }
}
