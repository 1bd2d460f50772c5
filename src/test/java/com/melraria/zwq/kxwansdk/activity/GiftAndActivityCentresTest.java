/*
 * Drives the gift centre and the activity centre through Robolectric against a server started
 * fresh for each test, with init done and an account logged in before any screen opens. Each test
 * starts a screen, waits with awaitRows for its lists to fill, then clicks rows or pulls a list up
 * and checks the rows, icons, saved preferences and toasts that follow. The helpers share one
 * rule: list counts include a footer, so a list of n rows counts n+1. While it waits, awaitRows
 * also checks, before each batch of main-thread work, that no list shows rows its adapter has not
 * reported.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.loggedIn;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.GID;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitToast;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitWorkerEnded;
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
import android.view.ViewGroup;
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

/** The gift centre and the activities, opened from the float menu by a logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class GiftAndActivityCentresTest {
    /**
     * Started in setUp and stopped in tearDown, so every test gets a new server and no server
     * state carries into the next test.
     */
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

    /** Its adapter also counts the footer. Whenever a result waits for the main thread, no list may hold rows it was not told of. */
    private static void awaitRows(MyListView list, int rows) throws Exception {
        // Gives the lists ten seconds to fill; after that the final assertEquals reports the count
        // actually reached.
        long end = System.currentTimeMillis() + 10000;
        // For 3 rows the loop waits until getCount is 4, the extra one being the footer.
        while (list.getCount() != rows + 1 && System.currentTimeMillis() < end) {
            // The tree is checked only when main-thread work is pending, just before that work is
            // run; with nothing pending the loop only sleeps so the worker can progress.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                assertToldOfEveryRow(list.getRootView());
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(5);
        }
        assertEquals(rows + 1, list.getCount());
    }

    /**
     * Walks the whole tree from the root, so every MyListView on the screen is checked, not only
     * the one being awaited; views that are neither are skipped.
     */
    private static void assertToldOfEveryRow(View view) {
        if (view instanceof MyListView) {
            // The list's own count must equal its adapter's count at that moment, so a list whose
            // data grew without it being told fails here.
            assertEquals("rows the list was not told of", ((MyListView) view).getAdapter().getCount(), ((MyListView) view).getCount());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertToldOfEveryRow(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a child on screen, so rows off
     * screen can be inspected too; a position equal to the row count gives the footer.
     */
    private static View row(MyListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View child(View row, String id) {
        // Resolves the child id by its name in the app's package at run time.
        return row.findViewById(row.getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    private static String text(View row, String id) {
        return ((TextView) child(row, id)).getText().toString();
    }

    /** The user scrolls to the end of the list (its last row shows) and lets go: the next page is asked for, and the toast tells how it went. */
    private static void pullUp(MyListView list, String toast) throws Exception {
        // Clears the toasts recorded so far, so a toast with the same text left by an earlier pull
        // is not counted for this one.
        ShadowToast.reset();
        // Scrolls by far more than any list here holds; idling the main looper lets the layout
        // settle before the position is checked.
        list.scrollListBy(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The last visible position must be the footer, count minus one, e.g. 3 for three rows,
        // before the idle state is sent.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // Calls the scroll listener directly with the idle state, as lifting a finger would, which
        // is what asks for the next page.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitToast(toast);
    }

    @Test
    public void giftRowsShowTheirStateAndReceivingReloadsTheRecords() throws Exception {
        Activity gifts;
        synchronized (server) { // the server answers once the screen is up
            gifts = start(KxwGiftActivity.class, intent(KxwGiftActivity.class));
        }
        MyListView list = list(gifts, "list_receive");
        MyListView records = list(gifts, "list_record");
        awaitRows(list, 3);
        awaitRows(records, 1);
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each entry joins the button label with whether the button is enabled, so the
            // expected array checks both for every row.
            shown[i] = text(row(list, i), "btn_receive") + " " + child(row(list, i), "btn_receive").isEnabled();
        }
        assertEquals("[已 领 取 false, 已 领 完 false, 领 取 true]", Arrays.toString(shown));
        // Row 2 is the only row whose button is enabled, so it is the one that can be received.
        View daily = row(list, 2);
        child(daily, "btn_receive").performClick();
        // Checked straight after the click, before any answer can be applied, so the click itself
        // disables the button.
        assertFalse(child(daily, "btn_receive").isEnabled());
        // Receiving reloads the record list, which grows from one row to two; the new record comes
        // first and the earlier one moves to row 1.
        awaitRows(records, 2);
        awaitToast("领取成功，请到领取记录查看礼包码");
        assertEquals("每日礼包", text(row(records, 0), "tv_title"));
        assertTrue(text(row(records, 0), "tv_code").startsWith("礼包码：KX"));
        assertEquals("新手礼包", text(row(records, 1), "tv_title"));
    }

    @Test
    public void activityRowsShowTheirStatusAndOpeningOneMarksItSeenOnce() throws Exception {
        // Registers an activity that resolves http VIEW intents, so the link a row opens has
        // somewhere to go.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        ComponentName browserActivity = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browserActivity, browser);
        KxwActivityActivity screen;
        synchronized (server) { // the server answers once the screen is up
            screen = (KxwActivityActivity) start(KxwActivityActivity.class, intent(KxwActivityActivity.class));
        }
        MyListView ongoing = list(screen, "list_now");
        MyListView all = list(screen, "list_all");
        awaitRows(ongoing, 1);
        awaitRows(all, 3);
        // The all list holds one activity in each state, in this order, and each starts with the
        // unchecked tag.
        String[] icons = {"kxw_prepare", "kxw_ongoing", "kxw_over"};
        for (int i = 0; i < 3; i++) {
            assertEquals(drawable(icons[i]), icon(row(all, i), "iv_icon"));
            assertEquals(drawable("kxw_uncheck_more"), icon(row(all, i), "iv_tag"));
        }
        assertEquals(drawable("kxw_ongoing"), icon(row(ongoing, 0), "iv_icon"));
        // This row view is built once before the clicks and inspected after them, so the click
        // handler has to update the very row it belongs to.
        View first = row(all, 0);
        // Two clicks check that every click opens the link again while the activity id is still
        // recorded only once.
        for (int i = 0; i < 2; i++) {
            child(first, "btn_check_more").performClick();
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            // The link is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT; its
            // query carries aid 1 and a token.
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(link.getDataString(), link.getDataString().startsWith(server.base() + "/activityAuth?aid=1&token="));
        }
        assertEquals(drawable("kxw_check_more"), icon(first, "iv_tag"));
        // After two clicks on activity 1 the game's entry holds "1+", the id once.
        assertEquals("1+", app().getSharedPreferences("check", 0).getString(GID, null));
        // Opening the ongoing activity adds its id, so the seen array becomes [1, 2], row 1 of the
        // all list turns checked and row 2 stays unchecked.
        child(row(ongoing, 0), "btn_check_more").performClick();
        assertEquals("[1, 2]", Arrays.toString(screen.getCheckArray()));
        assertEquals(drawable("kxw_check_more"), icon(row(all, 1), "iv_tag"));
        assertEquals(drawable("kxw_uncheck_more"), icon(row(all, 2), "iv_tag"));
    }

    @Test
    public void anEmptyLaterPageSaysAllIsLoadedEachTimeInBothCentres() throws Exception {
        MyListView gifts = list(start(KxwGiftActivity.class, intent(KxwGiftActivity.class)), "list_receive");
        // Each list is pulled twice to show the all-loaded toast comes on every empty page, not
        // only the first.
        awaitRows(gifts, 3);
        pullUp(gifts, "已全部加载！");
        pullUp(gifts, "已全部加载！");
        Activity screen = start(KxwActivityActivity.class, intent(KxwActivityActivity.class));
        MyListView all = list(screen, "list_all");
        awaitRows(list(screen, "list_now"), 1);
        awaitRows(all, 3);
        // The pulls below act on the all list after its tab is selected.
        click(screen, "layout_all");
        pullUp(all, "已全部加载！");
        pullUp(all, "已全部加载！");
    }

    @Test
    public void aRefusedPageSaysWhyEndsItsLoadingAndItsWorker() throws Exception {
        Activity gifts = start(KxwGiftActivity.class, intent(KxwGiftActivity.class));
        MyListView list = list(gifts, "list_receive");
        MyListView records = list(gifts, "list_record");
        awaitRows(list, 3);
        awaitRows(records, 1);
        // Overwrites the stored uid only after the first pages loaded, so just the later page
        // requests are refused.
        app().getSharedPreferences("uidInfo", 0).edit().putString("uid", "0").commit(); // a login the server no longer knows
        pullUp(list, "登录信息已失效，请重新登录");
        // Once the worker has ended, the footer, row 3 after three rows, must be hidden again.
        awaitWorkerEnded(KxwGiftActivity.class);
        assertEquals("footer", View.GONE, row(list, 3).getVisibility());
        // The records tab is refused the same way; its footer sits at position 1 after one record.
        click(gifts, "layout_record");
        pullUp(records, "登录信息已失效，请重新登录");
        awaitWorkerEnded(KxwGiftActivity.class);
        assertEquals("footer", View.GONE, row(records, 1).getVisibility());
        // Reset so the count below includes only toasts from the new screen.
        ShadowToast.reset();
        Activity screen = start(KxwActivityActivity.class, intent(KxwActivityActivity.class));
        // The activity screen loads both of its lists with the refused uid, so two toasts are
        // expected, after which the screen is finishing.
        await("both lists refused", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2;
            }
        });
        awaitWorkerEnded(KxwActivityActivity.class);
        assertTrue(screen.isFinishing());
    }

    /**
     * Looks a drawable up by name so icons can be compared as resource ids.
     */
    private static int drawable(String name) {
        return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the ImageView's drawable was created
     * from.
     */
    private static int icon(View row, String id) {
        return shadowOf(((ImageView) child(row, id)).getDrawable()).getCreatedFromResId();
    }
}
