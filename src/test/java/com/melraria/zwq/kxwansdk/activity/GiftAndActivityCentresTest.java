package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.loggedIn;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.GID;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitToast;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.click;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.initDone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.KxwTestSupport;
import com.melraria.zwq.kxwansdk.ball.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

/** J19 the gift centre and J20 the activities, opened from the float menu by a logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class GiftAndActivityCentresTest {
    private KxwServer server;

    @Before
    public void setUp() throws Exception {
        server = KxwTestSupport.startServer();
        initDone(server);
        loggedIn(server, "gina");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MyListView list(Activity screen, String id) {
        return (MyListView) view(screen, id);
    }

    /** Its adapter also counts the footer. */
    private static void awaitRows(final MyListView list, final int rows) throws Exception {
        await(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == rows + 1;
            }
        });
    }

    private static View row(MyListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View child(View row, String id) {
        return row.findViewById(row.getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    private static String text(View row, String id) {
        return ((TextView) child(row, id)).getText().toString();
    }

    /** The user scrolls to the end of the list (its last row shows) and lets go: the next page is asked for. */
    private static void awaitAllLoaded(MyListView list) throws Exception {
        ShadowToast.reset();
        list.scrollListBy(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitToast("已全部加载！");
    }

    @Test
    public void giftRowsShowTheirStateAndReceivingReloadsTheRecords() throws Exception {
        Activity gifts = start(KxwGiftActivity.class, intent(KxwGiftActivity.class));
        MyListView list = list(gifts, "list_receive");
        MyListView records = list(gifts, "list_record");
        awaitRows(list, 3);
        awaitRows(records, 1);
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = text(row(list, i), "btn_receive") + " " + child(row(list, i), "btn_receive").isEnabled();
        }
        assertEquals("[已 领 取 false, 已 领 完 false, 领 取 true]", Arrays.toString(shown));
        View daily = row(list, 2);
        child(daily, "btn_receive").performClick();
        assertFalse(child(daily, "btn_receive").isEnabled());
        awaitToast("领取成功，请到领取记录查看礼包码");
        awaitRows(records, 2);
        assertEquals("每日礼包", text(row(records, 0), "tv_title"));
        assertTrue(text(row(records, 0), "tv_code").startsWith("礼包码：KX"));
        assertEquals("新手礼包", text(row(records, 1), "tv_title"));
    }

    @Test
    public void activityRowsShowTheirStatusAndOpeningOneMarksItSeenOnce() throws Exception {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        ComponentName browserActivity = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browserActivity, browser);
        KxwActivityActivity screen = (KxwActivityActivity) start(KxwActivityActivity.class, intent(KxwActivityActivity.class));
        MyListView ongoing = list(screen, "list_now");
        MyListView all = list(screen, "list_all");
        awaitRows(ongoing, 1);
        awaitRows(all, 3);
        String[] icons = {"kxw_prepare", "kxw_ongoing", "kxw_over"};
        for (int i = 0; i < 3; i++) {
            assertEquals(drawable(icons[i]), icon(row(all, i), "iv_icon"));
            assertEquals(drawable("kxw_uncheck_more"), icon(row(all, i), "iv_tag"));
        }
        assertEquals(drawable("kxw_ongoing"), icon(row(ongoing, 0), "iv_icon"));
        View first = row(all, 0);
        for (int i = 0; i < 2; i++) {
            child(first, "btn_check_more").performClick();
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(link.getDataString(), link.getDataString().startsWith(server.base() + "/activityAuth?aid=1&token="));
        }
        assertEquals(drawable("kxw_check_more"), icon(first, "iv_tag"));
        assertEquals("1+", app().getSharedPreferences("check", 0).getString(GID, null));
        child(row(ongoing, 0), "btn_check_more").performClick();
        assertEquals("[1, 2]", Arrays.toString(screen.getCheckArray()));
        assertEquals(drawable("kxw_check_more"), icon(row(all, 1), "iv_tag"));
        assertEquals(drawable("kxw_uncheck_more"), icon(row(all, 2), "iv_tag"));
    }

    @Test
    public void anEmptyLaterPageSaysAllIsLoadedEachTimeInBothCentres() throws Exception {
        MyListView gifts = list(start(KxwGiftActivity.class, intent(KxwGiftActivity.class)), "list_receive");
        awaitRows(gifts, 3);
        awaitAllLoaded(gifts);
        awaitAllLoaded(gifts);
        Activity screen = start(KxwActivityActivity.class, intent(KxwActivityActivity.class));
        MyListView all = list(screen, "list_all");
        awaitRows(list(screen, "list_now"), 1);
        awaitRows(all, 3);
        click(screen, "layout_all");
        awaitAllLoaded(all);
        awaitAllLoaded(all);
    }

    private static int drawable(String name) {
        return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
    }

    private static int icon(View row, String id) {
        return shadowOf(((ImageView) child(row, id)).getDrawable()).getCreatedFromResId();
    }
}
