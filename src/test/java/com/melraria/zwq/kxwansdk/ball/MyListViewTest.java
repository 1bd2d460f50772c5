/*
 * Checks that MyListView asks its listener for more rows only when scrolling stops with the last
 * row visible, and only once until setLoadCompleted re-arms it.
 */
package com.melraria.zwq.kxwansdk.ball;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyListViewTest {
    /**
     * Counts onLoadMore calls.
     */
    private int loads;

    private static void layOut(View list) {
        // A fixed 480 by 300 layout shows only some of the 40 rows, so the list starts away from
        // its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
    }

    @Test
    public void askingForMoreHappensOncePerLoadAndOnlyAtTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyListView list = new MyListView(activity, null);
        String[] rows = new String[40];
        java.util.Arrays.fill(rows, "行");
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        list.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
            public void onLoadMore() {
                loads++;
            }
        });
        layOut(list);
        // At rest at the top, no load is requested.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("not at the end yet", 0, loads);

        list.setSelection(list.getCount() - 1);
        layOut(list);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A second idle while the first load is still pending must not ask again.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads);

        // Marks the load done, so the next idle at the end asks once more.
        list.setLoadCompleted();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, loads);
    }
}
