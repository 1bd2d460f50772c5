/*
 * Builds CustomServiceFloat on a plain Robolectric activity, the way the container uses it on the
 * host's activity, and checks the logo, the popup menu and the fade. The "point" preferences list
 * the activity ids, and the "check" preferences under GID hold the ids already seen. The logo's
 * drawable shows whether the unseen marker is on. Taps are simulated as a down and up on the same
 * spot, and each menu entry is judged by the activity and tag it starts.
 */
package com.melraria.zwq.kxwansdk.ball;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.GID;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melraria.zwq.kxwansdk.activity.KxwActivityActivity;
import com.melraria.zwq.kxwansdk.activity.KxwGiftActivity;
import com.melraria.zwq.kxwansdk.activity.KxwServiceAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The float ball, made on the host's activity as the container does. */
@RunWith(RobolectricTestRunner.class)
public class CustomServiceFloatTest {
    private Activity host;
    private CustomServiceFloat ball;

    @Before
    public void setUp() {
        // The ids are a JSON array; the marker is compared against these three.
        app().getSharedPreferences("point", 0).edit().putString("gid", GID).putString("activityIds", "[\"1\",\"2\",\"3\"]").commit();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // showView puts the ball's views into the host, which is why view(host, "image") can find
        // them.
        ball = new CustomServiceFloat(host);
    }

    private void seen(String ids) {
        // Seen ids are stored as one string of ids, each followed by "+", for example "1+3+".
        app().getSharedPreferences("check", 0).edit().putString(GID, ids).commit();
    }

    private int drawable(String name) {
        return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
    }

    private ImageView image() {
        return (ImageView) view(host, "image");
    }

    private int logo() {
        // Tells which drawable resource the ball's image was created from.
        return shadowOf(image().getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up on the same spot. */
    private PopupWindow tap() {
        // Down and up at (10, 10) with no move in between, so the ball sees a tap rather than a
        // drag.
        image().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The latest popup for the whole app, or null if none was shown.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private View entry(PopupWindow menu, String id) {
        return menu.getContentView().findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    private String opened(View entry) {
        entry.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        // A null tag prints as "null", which is what the activity entry expects.
        return started.getComponent().getClassName() + " " + started.getStringExtra("tag");
    }

    @Test
    public void markerShowsWhileAnActivityIsUnseenAndTheMenuOpensTheCentres() {
        ball.showView();
        // Nothing has been seen yet, so the marker logo is shown.
        assertEquals(drawable("ok_wan_logo_right"), logo());
        PopupWindow menu = tap();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, entry(menu, "iv_point").getVisibility());
        assertEquals(KxwGiftActivity.class.getName() + " 1", opened(entry(menu, "layout_kefu_right")));
        assertEquals(KxwServiceAccountActivity.class.getName() + " 2", opened(entry(menu, "layout_zhanghao_right")));
        assertEquals(KxwActivityActivity.class.getName() + " null", opened(entry(menu, "layout_huodong_right")));
    }

    @Test
    public void markerStaysUntilEveryIdIsSeen() {
        // "1+3+" lacks id 2, so the marker stays; "3+2+1+" covers every id, in any order, and
        // clears it.
        seen("1+3+");
        ball.showView();
        assertEquals(drawable("ok_wan_logo_right"), logo());
        seen("3+2+1+");
        ball.showView();
        assertEquals(drawable("ok_wan_logo"), logo());
        assertEquals(View.GONE, entry(tap(), "iv_point").getVisibility());
        // With no ids listed and nothing seen there is nothing unseen, so the plain logo shows.
        app().getSharedPreferences("point", 0).edit().putString("activityIds", "[]").commit();
        seen("");
        ball.showView();
        assertEquals(drawable("ok_wan_logo"), logo());
    }

    @Test
    public void ballFadesAfter3sAndATapBringsItBackWithoutTheMenu() {
        ball.showView();
        assertNull(image().getAnimation());
        // After three seconds the ball fades: an animation is set and its touch listener is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(image().getAnimation());
        assertNull(shadowOf(image()).getOnTouchListener());
        // A click only restores the touch listener and opens no menu; the next tap opens it.
        image().performClick();
        assertNotNull(shadowOf(image()).getOnTouchListener());
        assertNull(shadowOf(app()).getLatestPopupWindow());
        assertTrue(tap().isShowing());
    }
}
