/*
 * Runs one Robolectric test from a plain main method and turns its outcome into the process exit
 * code. The test sends HTTP through a local proxy port held by KxwServer and grants
 * READ_PHONE_STATE. It sets a built host activity as the SDK's current activity, then calls init
 * and login on the container in that order. The intent that login starts from the host is replayed
 * into NotificationStarterActivity. The main looper is then drained until that activity starts a
 * screen or ten seconds pass.
 */
package com.gartavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.container.JuHeSdkContainer_TorlaVia;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.ChannelUserInfo;
import com.melraria.zwq.kxwansdk.activity.NotificationStarterActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.kxw.KxwServer;

/**
 * Plays the JuHe host under Robolectric: starts the KxWan server stand-in, points the portal at it,
 * inits and logs in through the channel container and prints what comes back.
 */
public class HostExample {

    public static void main(String[] args) {
        // JUnitCore runs the nested class, and its RunWith annotation selects the Robolectric
        // runner, so Android classes work outside a device.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed and 1 otherwise, so a script can check
        // the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            KxwServer server = new KxwServer(0);
            // With http.proxyHost and http.proxyPort set, HttpURLConnection sends each plain-HTTP
            // request to the local server, whatever host the SDK URLs name. The port is the one
            // the server reports through port().
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.out.println("KxWan server stand-in at " + server.base());

            // Granted before any SDK code runs, so that phone-state reads see the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // The host is registered with the SDK before the container is created and called.
            JuHeSdk.getInstance().setCurrentActivity(host);
            JuHeSdkContainer_TorlaVia container = new JuHeSdkContainer_TorlaVia();
            System.out.println("channel SDK version " + container.getChannelSdkVersion());
            container.doChannelInit(host, new OnInitCallBack() {
                public void onInitSuccess(String msg) {
                    System.out.println("onInitSuccess(" + msg + ")");
                }
            });
            container.doChannelLogin(new OnChannelLoginCallback() {
                public void onLoginSuccess(ChannelUserInfo info) {
                    System.out.println("onLoginSuccess(" + info.getChannel_userid() + ", " + info.getChannel_token() + ")");
                }
            });
            // Pops the intent that login started from the host; it is null if nothing was started.
            Intent starter = shadowOf(host).getNextStartedActivity();
            Activity notification = Robolectric.buildActivity(NotificationStarterActivity.class, starter).setup().get();
            Intent screen = null;
            // Ten-second deadline measured from now, so the loop ends even if no screen is ever
            // started.
            long end = System.currentTimeMillis() + 10000;
            while (screen == null && System.currentTimeMillis() < end) {
                // idle() runs the tasks queued on the main looper, including tasks posted from SDK
                // worker threads. The 20 ms sleep between polls gives those threads time to post.
                shadowOf(Looper.getMainLooper()).idle();
                screen = shadowOf(notification).getNextStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("SDK screen opened: " + (screen == null ? "none" : screen.getComponent().getShortClassName()));
            server.stop();
        }
    }
}
