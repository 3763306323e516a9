/*
 * Tests drag-reordering in ItemListViewOrder inside the manage-packs layout on a plain Activity.
 * The same list of three wrappers is given to both the list view and its adapter. After a
 * synthetic long press on the first row and a move onto the second, the test reads the new order
 * straight from that list. It also counts the start and end callbacks of the drag listener.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirex.Camly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemListViewOrderTest {

    /** The manage-packs list: a long press lifts a pack, dragging it over the next one swaps them. */
    @Test
    public void longPressAndDragMovesThePackDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_filters_manage);
        ItemListViewOrder list = activity.findViewById(R.id.lvPersons);
        ArrayList<ItemWrapper> packs = new ArrayList<>(Arrays.asList(
                new ItemWrapper(0, "A", true), new ItemWrapper(1, "B", true), new ItemWrapper(2, "C", true)));
        // Counters for the drag listener: index 0 counts drag starts and index 1 counts drag ends.
        // An array lets the anonymous listener update them.
        final int[] drags = new int[2];
        // The same ArrayList goes to the adapter below, so the asserts can read the reorder from
        // packs.
        list.setPersonList(packs);
        list.setDragListener(new ItemListViewOrder.onDragListener() {
            @Override public void onDradCellStart() { drags[0]++; }
            @Override public void onDradCellEnd() { drags[1]++; }
        });
        // The adapter only puts each wrapper's string into the row's text view, which is enough to
        // give the rows content and a size.
        list.setAdapter(new ItemAdapter(activity, R.layout.view_filters_manage_item, packs, new JBHorizontalSwipe(null), list, null) {
            @Override public int getLayoutResId(int position) { return R.layout.view_filters_manage_item; }
            @Override public void bindView(View view, ItemWrapper item, int position, View convertView, ViewGroup parent) {
                ((TextView) view.findViewById(R.id.text)).setText((String) item.object);
            }
        });
        // Runs pending layout so the rows exist and have positions before their coordinates are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
        // x is the middle of a row; y0 and y1 are the vertical centres of rows 0 and 1, the drag's
        // start and end points.
        float x = row0.getWidth() / 2f, y0 = row0.getTop() + row0.getHeight() / 2f, y1 = row1.getTop() + row1.getHeight() / 2f;

        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Holds the finger still for one second, longer than the long-press timeout, so the row is
        // lifted before it moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The move lands on row 1's centre, which swaps A and B; the up event then ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("B", packs.get(0).object);
        assertEquals("A", packs.get(1).object);
        assertEquals("C", packs.get(2).object);
        // Exactly one start and one end: the single gesture fires each callback once.
        assertEquals(1, drags[0]);
        assertEquals(1, drags[1]);
    }
}
