/*
 * Drives the login and auto-login screens under Robolectric against a stub KxwServer that setUp
 * starts fresh for each test and completes init on before any screen opens. A receiver on
 * Constants.CHANNEL gathers every result broadcast into results, so tests can check what the
 * screens sent alongside the preferences they wrote, their toasts and the next screen they
 * started. The auto-login tests first plant a saved account with saved() and then advance the main
 * looper by three seconds so the delayed login runs.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.saveAccount;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.API_KEY;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.GID;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.SECRET_KEY;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitStarted;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitToast;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitWorkerEnded;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.click;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.initDone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.melraria.zwq.kxwansdk.KxwTestSupport;
import com.melraria.zwq.kxwansdk.ball.CustomDialog;
import com.melraria.zwq.kxwansdk.simcpux.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

/** Account login and auto login. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * A new server for each test; tearDown stops it.
     */
    private KxwServer server;
    /**
     * Result broadcasts in arrival order; an empty list means no login result went out, and
     * awaitLogin checks only the first entry.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = KxwTestSupport.startServer();
        initDone(server);
        // The receiver belongs to this test instance, so each test starts with an empty list.
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent result) {
                results.add(result);
            }
        }, new IntentFilter(Constants.CHANNEL));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent screen(Class<?> type, String notice) {
        // Every screen here is launched with reg "3"; an empty notice shows no dialog, while a URL
        // makes the auto-login screen show the notice before logging in.
        return intent(type).putExtra("reg", "3").putExtra("notice", notice);
    }

    /** The login broadcast went out and the screen closed. */
    private void awaitLogin(final Activity screen, String name) throws Exception {
        // Both conditions must hold: the broadcast alone is not enough, the screen must also be
        // finishing.
        await("the login broadcast", new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty() && screen.isFinishing();
            }
        });
        // Uses the extra itself as the failure message so a mismatch shows the text that was sent.
        assertTrue(results.get(0).getStringExtra("sdk"), results.get(0).getStringExtra("sdk").contains("???" + name + "???"));
        // The broadcast must be restricted to the app's own package rather than sent to any
        // receiver.
        assertEquals(app().getPackageName(), results.get(0).getPackage());
    }

    /** The account as a former login left it: saved with its uid and key, its name last used. */
    private void saved(String name, String key) {
        // Creates the account on the stub server; a null key keeps the server's real key, while a
        // value such as "stale-key" is stored instead so the server refuses the sign.
        Map<String, String> account = server.addAccount(name, "pw123456");
        saveAccount(name, account.get("uid"), key == null ? account.get("key") : key);
        app().getSharedPreferences("loginName", 0).edit().putString("loginName", name).commit();
    }

    private static View in(Dialog dialog, String id) {
        // Finds a view by its resource name through getIdentifier in the app's package, so the
        // dialog's ids need no R constants.
        return dialog.findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    private static void idleFor3s() {
        // Moves the main looper clock three seconds ahead and runs whatever was posted with a
        // delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void rightPasswordLogsInAndSavesTheAccount() throws Exception {
        server.addAccount("alice", "pw123456");
        Activity login = start(KxwLoginActivity.class, screen(KxwLoginActivity.class, ""));
        type(login, "kxw_et_number", "alice");
        type(login, "kxw_et_pwd", "pw123456");
        click(login, "kxw_btn_login");
        awaitLogin(login, "alice");
        assertEquals("alice", app().getSharedPreferences("loginName", 0).getString("loginName", null));
        // The judge value is checked exactly as the screen stores it.
        assertEquals("2", app().getSharedPreferences("judgeInfo", 0).getString("judge", null));
        assertEquals("alice", KxwBaseActivity.getUserList(app()).get(0).getLoginName());
    }

    @Test
    public void emptyFieldAndWrongPasswordEndInTheirToasts() throws Exception {
        server.addAccount("alice", "pw123456");
        Activity login = start(KxwLoginActivity.class, screen(KxwLoginActivity.class, ""));
        type(login, "kxw_et_number", "alice");
        // With the password empty the toast shows at once without a server call, so showedToast
        // can be checked right away; the wrong-password toast needs the round trip and is awaited.
        click(login, "kxw_btn_login");
        assertTrue(ShadowToast.showedToast("用户名或密码不能为空"));
        type(login, "kxw_et_pwd", "wrong");
        click(login, "kxw_btn_login");
        awaitToast("用户名或密码错误");
        assertTrue(results.isEmpty());
        assertFalse(login.isFinishing());
        // Waits for the login worker to end before tearDown stops the server.
        awaitWorkerEnded(KxwLoginActivity.class);
    }

    @Test
    public void noticeFromInitOpensTheDialog() throws Exception {
        // The notice URL is served by the stub server and reaches the login screen through init.
        server.notice = server.base() + "/notice";
        Intent init = intent(NotificationStarterActivity.class).putExtra("gid", GID).putExtra("api_key", API_KEY)
                .putExtra("secret_key", SECRET_KEY);
        // The intent the starter screen launches next carries the notice on to the login screen.
        Intent next = awaitStarted(start(NotificationStarterActivity.class, init));
        start(KxwLoginActivity.class, next);
        // The dialog is expected to be open as soon as the login screen has started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog);
        assertTrue(dialog.isShowing());
        // The dialog's WebView must have loaded exactly the notice URL.
        assertEquals(server.notice, shadowOf((WebView) in(dialog, "web")).getLastLoadedUrl());
        in(dialog, "btn_sure").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedAccountLogsInAfterTheDelay() throws Exception {
        saved("bob", null);
        Activity auto = start(KxwAutoLoginActivity.class, screen(KxwAutoLoginActivity.class, ""));
        // Without these three seconds no broadcast is sent, because the login runs after a delay.
        idleFor3s();
        awaitLogin(auto, "bob");
    }

    @Test
    public void refusedSignFallsBackToTheLoginScreen() throws Exception {
        // The stored key differs from the server's, so the sign is refused.
        saved("bob", "stale-key");
        Activity auto = start(KxwAutoLoginActivity.class, screen(KxwAutoLoginActivity.class, ""));
        idleFor3s();
        Intent next = awaitStarted(auto);
        assertEquals(KxwLoginActivity.class.getName(), next.getComponent().getClassName());
        // The fallback screen keeps reg "3" from the launch intent.
        assertEquals("3", next.getStringExtra("reg"));
        awaitToast("自动登录失败，请输入帐号密码！");
        // A failed auto login sends no result broadcast.
        assertTrue(results.isEmpty());
    }

    @Test
    public void withANoticeTheAutoLoginWaitsForTheConfirmButton() throws Exception {
        saved("bob", null);
        Activity auto = start(KxwAutoLoginActivity.class, screen(KxwAutoLoginActivity.class, server.base() + "/notice"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Even three seconds plus a full idle must not log in while the notice dialog is open.
        idleFor3s();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        in(dialog, "btn_sure").performClick();
        // The delay only starts once the confirm button is clicked, so another three seconds are
        // needed.
        idleFor3s();
        awaitLogin(auto, "bob");
    }
}
