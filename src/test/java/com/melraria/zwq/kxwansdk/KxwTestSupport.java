/*
 * Static helpers for the Robolectric tests. startServer routes the app's HTTP traffic to a local
 * KxwServer, and initDone and loggedIn write the preferences that init and an account login would
 * leave. await and the helpers built on it poll a condition while idling the main looper, since
 * the SDK does its network on worker threads. The view helpers resolve ids by name, the way the
 * main code does.
 */
package com.melraria.zwq.kxwansdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melraria.zwq.kxwansdk.activity.KxwBaseActivity;
import com.melraria.zwq.kxwansdk.simcpux.Constants;
import com.melraria.zwq.kxwansdk.utils.TrendsName;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

/** Shared steps of the tests: the server stand-in, the stored init state, waiting for worker threads. */
public final class KxwTestSupport {
    /**
     * Game id written into loginInfo, point and saved accounts, and part of the broadcast action
     * "ok" + GID.
     */
    public static final String GID = "1001";
    public static final String API_KEY = "placeholder_api_key";
    public static final String SECRET_KEY = "placeholder_secret_key";

    private KxwTestSupport() {
    }

    /** Starts the stand-in and points the portal's host at it through the JVM proxy settings. */
    public static KxwServer startServer() throws Exception {
        // Port 0 is passed in; the proxy settings use the port the server reports.
        KxwServer server = new KxwServer(0);
        // JVM-wide proxy properties make plain HTTP requests go to the local server, whatever host
        // the code names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPhone() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** What NotificationStarterActivity leaves behind after a successful init. */
    public static void initDone(KxwServer server) {
        grantPhone();
        // Requests built from the prefix go to the local server's base address.
        TrendsName.PREFIX = server.base();
        // This is the same action the container tests broadcast on and assert a receiver for.
        Constants.CHANNEL = "ok" + GID;
        // The gid, api_key and secret_key stored here feed the request signature in
        // KxwServiceAccountActivity.
        app().getSharedPreferences("loginInfo", 0).edit().putString("gid", GID).putString("api_key", API_KEY)
                .putString("secret_key", SECRET_KEY).commit();
        app().getSharedPreferences("sign", 0).edit().putString("address", "imei-1").commit();
        app().getSharedPreferences("phoneInformation", 0).edit().putString("imei", "imei-1")
                .putString("phone_sim", "").putString("phone_id", "").commit();
        // activityIds is stored as the text of a JSON array of three ids.
        app().getSharedPreferences("point", 0).edit().putString("gid", GID).putString("activityIds", "[\"1\",\"2\",\"3\"]").commit();
    }

    /** Saves the account as a login does (KxwBaseActivity.addUser under this game). */
    public static void saveAccount(String name, String uid, String key) {
        UserInfo user = new UserInfo();
        // The gid is set to GID so lookups that match on login name and game id, as in
        // KxwServiceAccountActivity, find this key.
        user.setGid(GID);
        user.setLoginName(name);
        user.setUid(uid);
        user.setKey(key);
        KxwBaseActivity.addUser(app(), user);
    }

    /** What a finished account login leaves on the device: a new server account, saved, its name and uid stored. */
    public static Map<String, String> loggedIn(KxwServer server, String name) {
        // The server creates the account and returns its uid and key, which are then saved and
        // stored under the preference names the screens read.
        Map<String, String> account = server.addAccount(name, "pw123456");
        saveAccount(name, account.get("uid"), account.get("key"));
        app().getSharedPreferences("loginName", 0).edit().putString("loginName", name).commit();
        app().getSharedPreferences("uidInfo", 0).edit().putString("uid", account.get("uid")).commit();
        return account;
    }

    /** Runs the main looper until the condition holds (worker threads do the network). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds of wall time. Each round idles the main looper first so
        // posted handler messages and toasts run, then checks, then sleeps 20 ms; a condition that
        // holds on the third round returns after two sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when the condition never held; the message names what was awaited.
        fail("timed out waiting for " + what);
    }

    /** Waits for a worker thread of the screen to loop for its toast, then moves the clock on until no such thread is left. */
    public static void awaitWorkerEnded(final Class<?> screen) throws Exception {
        // First phase: a thread of the screen must be in Looper.loop, as the account worker is
        // after its failure toast.
        await("a worker of " + screen.getSimpleName() + " looping for its toast", new Callable<Boolean>() {
            public Boolean call() {
                return workerLooping(screen);
            }
        });
        await("the worker of " + screen.getSimpleName() + " to end", new Callable<Boolean>() {
            public Boolean call() {
                // Each round moves Robolectric's clock on by 5 seconds so timed work comes due,
                // until the thread has left the loop.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
                return !workerLooping(screen);
            }
        });
    }

    /**
     * True when some live thread has both a Looper.loop frame and a frame from a nested or
     * anonymous class of screen, with a name like KxwServiceAccountActivity$1.
     */
    private static boolean workerLooping(Class<?> screen) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean looping = false;
            boolean ofScreen = false;
            for (StackTraceElement frame : stack) {
                looping |= frame.getClassName().equals(Looper.class.getName()) && frame.getMethodName().equals("loop");
                ofScreen |= frame.getClassName().startsWith(screen.getName() + "$");
            }
            if (looping && ofScreen) {
                return true;
            }
        }
        return false;
    }

    public static void awaitToast(final String text) throws Exception {
        await("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // True once a toast with exactly this text has been shown.
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Waits for the next activity that this one starts. */
    public static Intent awaitStarted(final Activity activity) throws Exception {
        // A one-element array lets the anonymous callable hand out the intent it took.
        final Intent[] started = new Intent[1];
        await("a started activity", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each start is seen
                // once.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs the activity through create, start and resume before returning it.
        return controller.setup().get();
    }

    public static Intent intent(Class<?> type) {
        return new Intent(app(), type);
    }

    public static View view(Activity activity, String id) {
        // Ids are looked up by name; this returns null when no view with that id is in the
        // activity's hierarchy, as the logout test expects.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    public static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }
}
