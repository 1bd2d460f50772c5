/*
 * Robolectric tests that drive JuHeSdkContainer_TorlaVia through init, login, game data, pay,
 * logout and exit against a local KxwServer. setUp resets the static csf, builds a host activity
 * and runs the channel init. Most tests then call loggedInAs, which stores the init and account
 * state, starts a login and delivers the login broadcast by hand. Worker threads do the network,
 * so tests wait with await, awaitRecorded or awaitStarted, which idle the main looper. They then
 * check requests recorded by the server, started activities, views on the host and stored
 * preferences.
 */
package com.gartavia.container;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.loggedIn;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.GID;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitStarted;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.grantPhone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.initDone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUserInfo;
import com.melraria.zwq.kxwansdk.KxwTestSupport;
import com.melraria.zwq.kxwansdk.activity.KxwAccountInfoActivity;
import com.melraria.zwq.kxwansdk.activity.KxwLoginActivity;
import com.melraria.zwq.kxwansdk.activity.NotificationStarterActivity;
import com.melraria.zwq.kxwansdk.activity.WebViewActivity;
import com.melraria.zwq.kxwansdk.app.KxwApp;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

@RunWith(RobolectricTestRunner.class)
public class JuHeSdkContainerTest {
    private KxwServer server;
    private Activity host;
    private JuHeSdkContainer_TorlaVia container;
    /**
     * Callback names in the order they ran; the init test expects exactly one "init".
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Set by the login callback, so it stays null until a login broadcast is received.
     */
    private ChannelUserInfo loggedIn;

    @Before
    public void setUp() throws Exception {
        server = KxwTestSupport.startServer();
        grantPhone();
        // Cleared before init so the first test can show that doChannelInit creates it.
        JuHeSdkContainer_TorlaVia.csf = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK starts its screens from this activity, so their starts are read from the host's
        // shadow.
        JuHeSdk.getInstance().setCurrentActivity(host);
        container = new JuHeSdkContainer_TorlaVia();
        container.doChannelInit(host, new OnInitCallBack() {
            public void onInitSuccess(String msg) {
                calls.add("init");
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the local server after every test.
        server.stop();
    }

    private void login() {
        container.doChannelLogin(new OnChannelLoginCallback() {
            public void onLoginSuccess(ChannelUserInfo info) {
                loggedIn = info;
            }
        });
    }

    /** What a finished account login leaves: the account, its names and the login broadcast. */
    private void loggedInAs(String name) throws Exception {
        initDone(server);
        loggedIn(server, name);
        // The activity start that login triggers is discarded, so later checks of the host's next
        // started activity see only new starts.
        login();
        shadowOf(host).getNextStartedActivity();
        // The action matches Constants.CHANNEL as set by initDone. The extras follow the layout
        // KxwVisitorLoginActivity sends, but the sdk text ends in "accountLogin".
        Intent result = new Intent("ok" + GID);
        result.putExtra("uid", "");
        result.putExtra("scode", "sc1");
        result.putExtra("server", "???sc1???2026-12-17 10:00:00");
        result.putExtra("sdk", "0???sc1???" + name + "???2026-12-17 10:00:00???imei-1???accountLogin");
        host.sendOrderedBroadcast(result, null);
        // Runs the main looper so the ordered broadcast reaches the receiver and the login
        // callback fires before the caller continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private JuHeGameData role() {
        JuHeGameData data = new JuHeGameData();
        data.setRoleId("r1");
        data.setRoleName("勇者");
        data.setRoleLevel("12");
        data.setServerId("s1");
        data.setServerName("一区");
        return data;
    }

    /**
     * Waits until the server has recorded at least count requests to path; more calls than count
     * also pass.
     */
    private void awaitRecorded(final String path, final int count) throws Exception {
        await(path, new Callable<Boolean>() {
            public Boolean call() {
                int n = 0;
                synchronized (server.recorded) {
                    for (Map<String, String> call : server.recorded) {
                        if (path.equals(call.get("path"))) {
                            n++;
                        }
                    }
                }
                return n >= count;
            }
        });
    }

    @Test
    public void initReadsSettingsMakesTheBallAndListensForTheLogin() {
        assertEquals("2.0.0", container.getChannelSdkVersion());
        // The list printing as "[init]" means the init callback ran once and nothing else was
        // recorded.
        assertEquals("[init]", calls.toString());
        assertNotNull(JuHeSdkContainer_TorlaVia.csf);
        // Init registers a receiver for the same action that loggedInAs broadcasts on.
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent("ok" + GID)));
    }

    @Test
    public void loginAsksThePortalInitsAndOpensTheLoginScreen() throws Exception {
        login();
        // Login first opens NotificationStarterActivity with the game id; starting it by hand runs
        // its work, which then opens the login screen.
        Intent starter = shadowOf(host).getNextStartedActivity();
        assertEquals(NotificationStarterActivity.class.getName(), starter.getComponent().getClassName());
        assertEquals(GID, starter.getStringExtra("gid"));
        Activity notification = start(NotificationStarterActivity.class, starter);
        Intent screen = awaitStarted(notification);
        assertEquals(KxwLoginActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(server.reg, screen.getStringExtra("reg"));
        // The service telephone from the server is saved in the "server" preferences that
        // KxwServiceAccountActivity shows.
        assertEquals(server.tel, app().getSharedPreferences("server", 0).getString("tel", null));
    }

    @Test
    public void theLoginBroadcastReachesTheHostAndShowsTheBall() throws Exception {
        loggedInAs("alice");
        assertNotNull(loggedIn);
        // The channel token is the scode "sc1" from the broadcast.
        assertEquals("sc1", loggedIn.getChannel_token());
        // The ball view with id "image" is added to the host after login.
        assertNotNull(view(host, "image"));
        // The broadcast's server and sdk extras are saved in the "log" preferences.
        assertEquals("???sc1???2026-12-17 10:00:00", app().getSharedPreferences("log", 0).getString("server", null));
        assertTrue(app().getSharedPreferences("log", 0).getString("receive", "").startsWith("0???sc1???"));
    }

    @Test
    public void submittedGameDataReachesTheServer() throws Exception {
        loggedInAs("bob");
        container.doChannelSubmitGameData(role(), JuHeConstants.JUHE_DATA_ROLE_LOGIN);
        awaitRecorded("/role", 1);
        // The submitted role level is also saved locally.
        assertEquals("12", app().getSharedPreferences("roleInfo", 0).getString("roleLevel", null));
    }

    /** Pays 6 for the order; the pay screen that opens asks for the pay page and gives its address. */
    private String payAndOpenThePage(String order) throws Exception {
        JuHePayInfo pay = new JuHePayInfo();
        pay.setJuHeOrderId(order);
        pay.setProductName("钻石");
        pay.setProductPrice("6");
        container.doChannelPay(pay, new OnPayCallBack() {
            public void onPaySuccess(String msg) {
                calls.add("pay");
            }
        });
        // This is checked right after the call, so the pay callback must run synchronously.
        assertTrue(calls.contains("pay"));
        Intent info = shadowOf(host).getNextStartedActivity();
        assertEquals(KxwAccountInfoActivity.class.getName(), info.getComponent().getClassName());
        Activity account = start(KxwAccountInfoActivity.class, info);
        // Starting the account screen by hand lets it request the pay page; the test then waits
        // for the web screen it opens.
        Intent page = awaitStarted(account);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(server.base() + "/payPage?"));
        return page.getStringExtra("url");
    }

    @Test
    public void payOpensThePayPage() throws Exception {
        loggedInAs("carol");
        container.doChannelSubmitGameData(role(), JuHeConstants.JUHE_DATA_CREATE_ROLE);
        String url = payAndOpenThePage("单 9&x=1");
        // The order id contains a space and "&x=1". Reading it back whole from attach shows it was
        // URL-encoded; unencoded, the query would split and attach would read "单 9".
        assertEquals("单 9&x=1", Uri.parse(url).getQueryParameter("attach"));
        // The price 6 is stored in the "payMoney" preferences.
        assertEquals("6", app().getSharedPreferences("payMoney", 0).getString("money", null));
    }

    @Test
    public void payBeforeAnyGameDataStillOpensThePayPage() throws Exception {
        loggedInAs("carl");
        // No game data is submitted before paying, and the pay page must still open.
        payAndOpenThePage("order-9");
    }

    @Test
    public void withoutRightsToTheDeviceIdTheRoleStillReachesTheServer() throws Exception {
        loggedInAs("cora");
        // The permission is revoked after login, so the role request below runs without access to
        // the device id.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        container.doChannelSubmitGameData(role(), JuHeConstants.JUHE_DATA_ROLE_LOGIN);
        awaitRecorded("/role", 1);
    }

    @Test
    public void logoutHidesTheBallAndOffersTheSavedAccountNextTime() throws Exception {
        loggedInAs("dave");
        container.doChannelLogout(new OnLogoutCallBack() {
            public void onLogoutSuccess(String msg) {
                calls.add("logout");
            }
        });
        assertTrue(calls.contains("logout"));
        assertNull(view(host, "image"));
        // Logout stores judge "1", which laterLoginsOpenTheScreenTheStoredJudgeNames maps to
        // KxwAccountLoginActivity.
        assertEquals("1", app().getSharedPreferences("judgeInfo", 0).getString("judge", null));
    }

    @Test
    public void exitUploadsTheRoleThenExits() throws Exception {
        loggedInAs("erin");
        container.doChannelSubmitGameData(role(), JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
        // The first role request is awaited, so the second one counted below can only come from
        // exit.
        awaitRecorded("/role", 1);
        container.doChannelAppExit(new OnAppExitCallBack() {
            public void GameExit() {
                calls.add("exit");
            }
        });
        assertTrue(calls.contains("exit"));
        // A second "/role" request shows that exit uploads the role again.
        awaitRecorded("/role", 2);
    }
    @Test
    public void aChannelUserIdTheServerDidNotRecordIsReportedAndEndsTheProcess() throws Exception {
        loggedInAs("frank");
        final List<Integer> exits = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        SecurityManager previous = System.getSecurityManager();
        // This security manager allows every permission but records any System.exit status and
        // throws, so an exit from the SDK does not stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit refused in the test");
            }
        });
        // This channel user id differs from the logged-in account; the role submit is then
        // expected to call "/log/An" and try to exit.
        JuHeUserInfo.getInstance().setChannel_userid("someone-else");
        try {
            container.doChannelSubmitGameData(role(), JuHeConstants.JUHE_DATA_ROLE_LOGIN);
            awaitRecorded("/log/An", 1);
            await("exit", new Callable<Boolean>() {
                public Boolean call() {
                    return !exits.isEmpty();
                }
            });
        } finally {
            // Restores the previous manager and clears the user id even when a wait times out, so
            // later tests are unaffected.
            System.setSecurityManager(previous);
            JuHeUserInfo.getInstance().setChannel_userid("");
        }
    }
    @Test
    public void laterLoginsOpenTheScreenTheStoredJudgeNames() throws Exception {
        KxwApp.isFirstLogin();
        // Each row pairs a stored judge value with the simple name of the screen the next login
        // should open.
        String[][] cases = {{"0", "KxwLoginActivity"}, {"1", "KxwAccountLoginActivity"}, {"2", "KxwAutoLoginActivity"}};
        for (String[] judge : cases) {
            app().getSharedPreferences("judgeInfo", 0).edit().putString("judge", judge[0]).commit();
            login();
            Activity notification = start(NotificationStarterActivity.class, shadowOf(host).getNextStartedActivity());
            // The regex drops everything up to the last dot, so ".activity.KxwAutoLoginActivity"
            // becomes "KxwAutoLoginActivity".
            assertEquals(judge[1], awaitStarted(notification).getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
    }
}
