/*
 * Robolectric tests of the editor's history features, run against the class's local server. Most
 * tests start from editorWithOneAction, which opens a picture through EditorOnImage and applies
 * one horizontal mirror, then waits until the history holds that action and a preview URL. Each
 * test then drives the UI: history row clicks and swipes, the save-to-filter dialog, the back
 * dialog's buttons, the picker's studio. It checks the history lists, the filter packs from
 * InitDI, the studio items or the files on disk. awaitEditor polls a condition while the editor's
 * background work runs. The screenshot test swaps in another server through the "camly.server_url"
 * property and restores the class server in finally.
 */
package com.torvirex.Camly.ui.edit;

import static localserver.LocalServerRule.awaitEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityOnLaunch;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityScreenshot;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.view.filter.EditorOnImage;
import com.torvirex.Camly.ui.edit.view.filter.historyRecycler.HistoryUpdateDialog;
import com.torvirex.Camly.ui.edit.view.filter.historyToFilter.HistoryControllerToFilter;
import com.torvirex.Camly.ui.home.view.studio.StudioItem;
import com.torvirex.Camly.ui.home.view.studio.StudioManager;
import com.torvirex.Camly.ui.picker.PickerActivity;

import java.io.File;
import java.util.List;

import localserver.LocalServer;
import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The editor's jobs around its history (the history row, saving it as a filter, keeping it in the studio or leaving without it) and its screenshot offer. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** The editor open on a picture the home screen hands it, with one mirror applied from the rotate panel. */
    private static EditActivity editorWithOneAction() throws Exception {
        EditActivity editor = EditorOnImage.openBlank();
        editor.findViewById(R.id.tool_rotate).performClick();
        editor.findViewById(R.id.tool_rotate_mirrow_horizontal).performClick();
        // Waits for both the single recorded action and its preview URL, so later steps that read
        // the preview find it set.
        awaitEditor(() -> editor.getHistory().getActions().size() == 1 && editor.getHistory().getLastPreviewUrl() != null);
        return editor;
    }

    @Test
    public void historyRowTakesTheEditorBackToATappedStep() throws Exception {
        EditActivity editor = editorWithOneAction();
        editor.findViewById(R.id.edit_history).performClick();
        RecyclerView row = editor.findViewById(R.id.historyRecyclerView);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Two items, the original plus the one mirror; position 0 must also be laid out so it has
        // a view holder to click.
        awaitEditor(() -> row.getAdapter().getItemCount() == 2 && row.findViewHolderForAdapterPosition(0) != null);

        row.findViewHolderForAdapterPosition(0).itemView.performClick(); // the original
        // Going back to the original moves the one action into the redo list rather than
        // discarding it, as the next two asserts check.
        awaitEditor(() -> editor.getHistory().getActions().isEmpty());
        assertEquals(1, editor.getHistory().getActionsRedo().size());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.redoImage).getVisibility());
    }

    @Test
    public void aSwipedStepClosedFromItsProgressDialogStaysInTheHistory() throws Exception {
        EditActivity editor = editorWithOneAction();
        // A second mirror, so the history holds two steps and swiping the first still leaves one.
        editor.findViewById(R.id.tool_rotate_mirrow_horizontal).performClick();
        awaitEditor(() -> editor.getHistory().getActions().size() == 2 && editor.getHistory().hasUndo());
        editor.findViewById(R.id.edit_history).performClick();
        RecyclerView row = editor.findViewById(R.id.historyRecyclerView);
        awaitEditor(() -> row.findViewHolderForAdapterPosition(1) != null);

        View first = row.findViewHolderForAdapterPosition(1).itemView; // the first mirror, swiped up off the row
        // The item's centre in the row's own coordinates, since getLeft and getTop are relative to
        // the RecyclerView.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A synthetic drag starting at the centre: ten moves 20 ms apart, each a quarter of the
        // item's height higher, reaching 2.5 heights up, then an up event there at 220 ms.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * first.getHeight() / 4f, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y - 2.5f * first.getHeight(), 0));
        // At most 2000 single tasks, so a swipe that never opens the dialog stops waiting here
        // instead of looping forever.
        for (int i = 0; i < 2000 && !(ShadowDialog.getLatestDialog() instanceof HistoryUpdateDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the swipe's animation, up to the dialog
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Closes the progress dialog. The final asserts check that the dialog is gone and both
        // actions are still in the history.
        progress.findViewById(R.id.close).performClick();
        Thread.sleep(1000); // the previews' thread ends and posts its outcome
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals(2, editor.getHistory().getActions().size());
    }

    @Test
    public void historySavedAsAFilterJoinsThePresetPack() throws Exception {
        EditActivity editor = editorWithOneAction();
        editor.findViewById(R.id.save_history_to_filter).performClick();
        // The click's dialog is shown through the looper, so the looper is drained before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FilterPack presets = null;
        // Scans every pack for the one whose id matches the history-to-filter pack id; if several
        // matched, the last one would be kept.
        for (FilterPack pack : InitDI.Companion.injectSettingsApp().getFilterPacks()) {
            if (HistoryControllerToFilter.Companion.getMY_PACKS_PACK_ID().equals(pack.getId())) presets = pack;
        }
        assertNotNull(presets);
        assertEquals(1, presets.getFilters().size());
        Filter preset = presets.getFilters().get(0);
        // FilterStorage maps the filter's actionsJson to a file, and that file must exist for the
        // save to have reached disk.
        assertTrue(FilterStorage.getFilterFile(preset.actionsJson, editor).exists());
    }

    @Test
    public void workKeptInTheStudioOnLeavingReopensWithItsHistory() throws Exception {
        // With activity checks on, any start of an intent that does not resolve throws, so leaving
        // the editor may only start registered screens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        EditActivity editor = editorWithOneAction();
        editor.findViewById(R.id.back).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Save
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // Exactly one studio item, and it carries the history's id, tying the kept work to this
        // editing session.
        List<StudioItem> works = new StudioManager(editor).getStudioItems();
        assertEquals(1, works.size());
        assertEquals(editor.getHistory().getId(), works.get(0).getId());
        // The work's files outlive the clearing of the undo folder on leaving and on a tap on the home screen.
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.gallery).performClick();
        for (String file : new String[]{works.get(0).getImageUrl(), editor.getHistory().innerGetOriginalUrlForCrop()}) {
            assertTrue(file, new File(file.replace("file://", "")).exists());
        }

        // The picker's studio lists it; its preview's edit button reopens it in the editor.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.studio).getVisibility());
        picker.findViewById(R.id.studio).performClick();
        ViewGroup external = picker.findViewById(R.id.baseExternalLayout);
        ViewGroup studio = (ViewGroup) external.getChildAt(external.getChildCount() - 1); // the StudioActivity view
        RecyclerView grid = studio.findViewById(R.id.imagesView_recycler);
        // One item, the work just saved; its view holder must exist before it can be clicked.
        awaitEditor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        studio.findViewById(R.id.previewView).findViewById(R.id.previewEditView).performClick();

        // The edit button starts the editor from the picker; building it from that intent and
        // waiting for its bitmap shows the work reopened with its one action.
        EditActivity reopened = Robolectric.buildActivity(EditActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        awaitEditor(() -> reopened.getBitmap() != null);
        assertEquals(1, reopened.getHistory().getActions().size());
    }

    @Test
    public void exitLeavesTheEditorWithoutKeepingTheWork() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        EditActivity editor = editorWithOneAction();
        // The preview path is read before leaving, so its file can be checked after the editor
        // finishes.
        String preview = editor.getHistory().getLastPreviewUrl().replace("file://", "");
        editor.findViewById(R.id.back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Exit
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // Exit keeps nothing: the studio list is empty and the preview file is deleted.
        assertTrue(new StudioManager(editor).getStudioItems().isEmpty());
        assertFalse(new File(preview).exists());
    }

    /** The media store: its newest picture is a screenshot just taken. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Two values, so queries must ask for two columns, a path then a time. The time is the
            // current moment in seconds, which makes the picture look just taken.
            cursor.addRow(new Object[]{"/sdcard/Pictures/Screenshots/Screenshot_1.png", System.currentTimeMillis() / 1000});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A page a WebView loads finishes loading, as on a device, and its client hears so. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            // Runs the shadow's successful page-load callbacks as soon as a client is set, so the
            // client hears that the page started and finished without a real load.
            super.setWebViewClient(client);
            performSuccessfulPageLoadClientCallbacks();
        }
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void aScreenshotOfTheEditorOffersTheSubscription() throws Exception {
        // The server's config here asks for the screenshot offer.
        LocalServer offering = LocalServer.start(0, LocalServerRule.dataWith("showScreenshotDialog", "true"));
        // Set before the editor opens, so its config comes from the offering server; finally
        // restores the class server's URL and stops this server.
        System.setProperty("camly.server_url", offering.getUrl());
        try {
            // Registers Media under the "media" authority, so media store queries see the fresh
            // screenshot.
            Robolectric.buildContentProvider(Media.class).create("media");
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            EditActivity editor = editorWithOneAction();
            // Waits until a config has been loaded, so the screenshot check can see the
            // showScreenshotDialog setting.
            awaitEditor(() -> InitDI.Companion.injectSettingsApp().getConfig() != null);
            // Notifying the external images URI imitates the media store reporting a new picture.
            editor.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            String offer = SubscriptionActivityScreenshot.class.getName();
            Intent[] shown = new Intent[2]; // the offer; the launch's subscription screen, shown once the pages are preloaded
            awaitEditor(() -> {
                // Each pass drains every started intent and keeps the offer and the launch
                // subscription screen; any other intents are dropped.
                for (Intent started; (started = shadowOf(editor).getNextStartedActivity()) != null; ) {
                    if (offer.equals(started.getComponent().getClassName())) shown[0] = started;
                    if (SubscriptionActivityOnLaunch.class.getName().equals(started.getComponent().getClassName())) shown[1] = started;
                }
                return shown[0] != null && shown[1] != null;
            });
            // Drains posted work before building the offer screen from its intent.
            shadowOf(Looper.getMainLooper()).idle();
            // The offer's page was preloaded, so the offer stays.
            assertFalse(Robolectric.buildActivity(SubscriptionActivityScreenshot.class, shown[0]).setup().get().isFinishing());
        } finally {
            System.setProperty("camly.server_url", SERVER.getUrl());
            offering.stop();
        }
    }
}
