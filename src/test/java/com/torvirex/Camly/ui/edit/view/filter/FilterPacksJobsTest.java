/*
 * Robolectric tests drive the editor's filter packs panel and the pack manage screen, with a local
 * server rule supplying the shop. The install helper fetches the shop list through ShopInvoker,
 * waits for its callback, and saves one bundle through FilterStorage, free or as a trial. The row
 * helper keeps scanning the panel until some adapter position holds the wanted pack or filter. Two
 * tests tap a pack's first filter and press Apply, then check whether the history records a
 * FilterAction. The third test drags one pack over another on the manage screen and reads the
 * stored order back after pausing it.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import static localserver.LocalServerRule.awaitEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.invokers.ShopInvoker;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction;
import com.torvirex.Camly.ui.edit.view.filter.order.ManagePacksActivity;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemListViewOrder;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.ViewHolderBase;
import com.torvirex.Camly.ui.shop.ShopItemModel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The filter packs panel: packs the shop installed, applied from the editor, and their order as the manage screen keeps it. */
@RunWith(RobolectricTestRunner.class)
public class FilterPacksJobsTest {
    /**
     * As a static class rule, one instance spans every test in the class.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** Installs the shop's pack at index as the details screen does: free, or as a trial. */
    private static void install(int index, boolean trial) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Slot 0 takes the data and slot 1 the error, or "" when there is none, so a non-null slot
        // 1 marks that the callback ran.
        Object[] list = new Object[2];
        new ShopInvoker(app, (data, error) -> { list[0] = data; list[1] = error == null ? "" : error; }).getList();
        awaitEditor(() -> list[1] != null);
        // The index counts in the order the shop list returns its bundles.
        FilterPacks.Bundle bundle = ((FilterPacks) list[0]).getList().get(index);
        new FilterStorage().saveBundle(new ShopItemModel(bundle), app, trial, false, null, false);
    }

    /** The panel's row showing item, once the panel has listed it (scrolled into view). */
    private static ViewHolderBase row(RecyclerView panel, Callable<Boolean> loaded, java.util.function.Predicate<Object> item) throws Exception {
        ViewHolderBase[] found = new ViewHolderBase[1];
        // The scan runs inside awaitEditor and is retried until it finds a match; loaded can hold
        // it back until the panel is filled.
        awaitEditor(() -> {
            if (!loaded.call()) return false;
            for (int i = 0; i < panel.getAdapter().getItemCount(); i++) {
                // A RecyclerView only binds holders for positions it has laid out, so each
                // position is scrolled to, then measured and laid out at 1080 by 200 before it is
                // looked up; otherwise an off-screen position gives no holder.
                panel.scrollToPosition(i);
                panel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
                panel.layout(0, 0, 1080, 200);
                RecyclerView.ViewHolder holder = panel.findViewHolderForAdapterPosition(i);
                if (holder instanceof ViewHolderBase && item.test(((ViewHolderBase) holder).getItemData())) {
                    found[0] = (ViewHolderBase) holder;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void tap(View view) {
        // Down and up land at (5, 5), 50 ms apart, and the 500 ms of main looper time lets work
        // posted by the click run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the filters panel, expands the pack with packId and taps its first filter. */
    private static void tapFirstFilterOf(EditActivity editor, String packId) throws Exception {
        editor.findViewById(R.id.tool_filter).performClick();
        RecyclerView panel = editor.findViewById(R.id.filters_recycler_view);
        // The first click expands the pack. The 600 ms idle that follows lets its filters reach
        // the adapter before the second search.
        row(panel, () -> true, item -> item instanceof FilterPack && packId.equals(((FilterPack) item).getId())).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Picks the first Filter row, in adapter order, whose pack id equals packId.
        tap(row(panel, () -> true, item -> item instanceof Filter && packId.equals(((Filter) item).filterPack.getId())).itemView);
    }

    @Test
    public void aFilterOfAFreePackIsAppliedFromThePanel() throws Exception {
        install(0, false);
        EditActivity editor = EditorOnImage.openBlank();
        // 101 and 102 are the ids the tests expect for the shop's first and second bundles.
        tapFirstFilterOf(editor, "101");
        View apply = editor.findViewById(R.id.tool_applay);
        awaitEditor(() -> apply != null && apply.isShown());
        apply.performClick();
        // Waits until an action is recorded, so the type check below never reads an empty list.
        awaitEditor(() -> !editor.getHistory().getActions().isEmpty());
        assertTrue(editor.getHistory().getActions().get(0) instanceof FilterAction);
    }

    @Test
    public void aFilterOfATriedPackIsNotAppliedWhileUnpaid() throws Exception {
        install(1, true);
        EditActivity editor = EditorOnImage.openBlank();
        tapFirstFilterOf(editor, "102");
        View apply = editor.findViewById(R.id.tool_applay);
        awaitEditor(() -> apply != null && apply.isShown());
        apply.performClick();
        // Idles for two seconds so that any apply the click started has had time to record an
        // action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The apply asks the store to sell the pack, which it does not: nothing is applied.
        assertEquals(0, editor.getHistory().getActions().size());
    }

    @Test
    public void managedPackOrderIsKeptForThePanel() throws Exception {
        install(0, false);
        install(1, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ManagePacksActivity.show(home);
        // show only starts an intent on the home activity; the manage screen is then built from
        // that recorded intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<ManagePacksActivity> screen = Robolectric.buildActivity(ManagePacksActivity.class, started).setup().visible();
        ItemListViewOrder list = screen.get().findViewById(R.id.lvPersons);
        // Idling lets the list create its child views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View first = null, second = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i sits at adapter position firstVisiblePosition + i, which maps each visible
            // view back to its pack.
            Object pack = ((ItemWrapper) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).object;
            String id = ((FilterPack) pack).getId();
            if ("101".equals(id)) first = list.getChildAt(i);
            if ("102".equals(id)) second = list.getChildAt(i);
        }
        // A long press lifts the first pack; dragging it over the second swaps them.
        float x = first.getWidth() / 2f, from = first.getTop() + first.getHeight() / 2f, to = second.getTop() + second.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding the press for one second lets the long press fire and lift the row before it
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The move and the lift share the down time, so all three events form one gesture that
        // ends over the second pack's centre.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored order is only read after the screen is paused.
        screen.pause();

        List<FilterPack> packs = InitDI.Companion.injectSettingsApp().getFilterPacks();
        // After the swap, 102 is expected first and 101 second.
        assertEquals("102", packs.get(0).getId());
        assertEquals("101", packs.get(1).getId());
    }
}
