/*
 * Runs PickerActivity end to end under Robolectric. A BaseActivity calls PickerActivity.show with
 * a listener, and the test builds the picker from the intent started for result and drives it. It
 * then passes the picker's result back to the caller with receiveResult, which is how the listener
 * gets the picked path. A fake media store under the "media" authority returns one Camera picture.
 * Its path is a static field that each test sets to a one-byte file it creates. The tests cover
 * picking from the gallery grid with a rotation, a long press with a detached animation target,
 * and an outside gallery app that returns only a stream Uri.
 */
package com.torvirex.Camly.ui.picker;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;

import java.io.File;
import java.nio.file.Files;

import kotlin.Unit;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The in-app picker: its gallery lists the media store's pictures and hands the one picked back to its caller. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
    /**
     * Class-level rule shared by all tests; await comes from the same rule class.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** The media store, holding one picture in the Camera folder. */
    public static class Media extends ContentProvider {
        /**
         * Set by each test to a file it wrote, before the provider is created; query reads it on
         * every call.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every query answers one row whatever the selection: bucket "Camera", the static
                // path, id 1, and 0 for other columns.
                row[i] = projection[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
                        : projection[i].equals(MediaStore.Images.Media.DATA) ? path
                        : projection[i].equals(MediaStore.Images.Media._ID) ? 1L : 0;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryHandsTheRotatedPictureBackToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an activity that no component resolves throws, so
        // the picker and gallery intents must resolve.
        shadowOf(app).checkActivities(true);
        File picture = new File(app.getFilesDir(), "IMG_1.jpg");
        // One byte is enough for the file to exist at the listed path.
        Files.write(picture.toPath(), new byte[]{1});
        Media.path = picture.getAbsolutePath();
        Robolectric.buildContentProvider(Media.class).create("media");
        // Storage permissions are granted so the picker may read the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The editor's tools open the picker from their BaseActivity, which hands results to its listeners.
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Slot 0 receives the url and slot 1 the rotation passed to the listener.
        Object[] picked = new Object[2];
        PickerActivity.show(caller, null, (url, intent, rotation) -> {
            picked[0] = url;
            picked[1] = rotation;
            return null;
        });
        // show started the picker for a result; the same intent is used to build the picker and
        // later to route its result back.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // visible() attaches the picker's window, which getGlobalVisibleRect below needs in order
        // to report the buttons as on screen.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().visible().get();

        RecyclerView images = picker.findViewById(R.id.imagesView_recycler);
        // Loading runs off the test thread, so this polls until the adapter exists with all its
        // items.
        await(() -> images.getAdapter() != null && images.getAdapter().getItemCount() == 3); // header, picture, footer
        images.measure(0, 0);
        // Measures and lays out the grid at 1080 by 1920 so its view holders are created and
        // sized.
        images.layout(0, 0, 1080, 1920);
        // Position 1 is the single picture, between the header and the footer.
        RecyclerView.ViewHolder cell = images.findViewHolderForAdapterPosition(1);
        assertNotNull(cell);
        // The footer below the pictures fills a row of its own, as wide as the first picture's.
        assertEquals(cell.itemView.getWidth(), images.findViewHolderForAdapterPosition(2).itemView.getWidth());
        // The picker's own buttons are on screen.
        for (int id : new int[]{R.id.gallery, R.id.shop}) {
            // getGlobalVisibleRect returns false for a view not visible on screen; the resource
            // name labels any failure.
            assertTrue(picker.getResources().getResourceEntryName(id), picker.findViewById(id).getGlobalVisibleRect(new Rect()));
        }
        // Tapping the picture selects it; idling lets the resulting UI work run before the
        // preview's buttons are used.
        cell.itemView.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One turn to the right, then previewEditView confirms the pick.
        picker.findViewById(R.id.rotate_to_right).performClick();
        picker.findViewById(R.id.previewEditView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result to the caller as the system would, which calls the
        // listener.
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(picture.getAbsolutePath(), picked[0]);
        // One turn to the right gives a rotation of 90.
        assertEquals(90, picked[1]);
    }

    @Test
    public void aPictureLongPressedForAToolWhoseViewIsGoneStillReachesTheTool() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        File picture = new File(app.getFilesDir(), "IMG_2.jpg");
        Files.write(picture.toPath(), new byte[]{1});
        Media.path = picture.getAbsolutePath();
        Robolectric.buildContentProvider(Media.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A tool's picture target that is no longer on screen leaves the close animation no rect to reach.
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // This view is never attached to a window, so it has no rect on screen.
        AnimationData animationData = new AnimationData(new View(caller), ScaleType.CENTER_CROP);
        // Set by the display action, so the test can see that it ran.
        boolean[] shown = new boolean[1];
        // As the collage cell does: once loaded, the picture shows when the picker's animation ends.
        PickerActivity.show(caller, animationData, (url, intent, rotation) -> {
            animationData.setDisplayAction(() -> {
                shown[0] = true;
                return Unit.INSTANCE;
            });
            animationData.onImageLoadedByBack();
            return null;
        });
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().visible().get();

        RecyclerView images = picker.findViewById(R.id.imagesView_recycler);
        await(() -> images.getAdapter() != null && images.getAdapter().getItemCount() == 3);
        images.measure(0, 0);
        images.layout(0, 0, 1080, 1920);
        // A long press, not a tap, picks the picture here, and no receiveResult is needed for the
        // listener to run.
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picker.isFinishing());
        // The display action ran even though the animation target has no rect on screen.
        assertTrue(shown[0]);
    }

    @Test
    public void aGalleryAppThatSendsThePictureAsAStreamHandsItToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        File picture = new File(app.getFilesDir(), "IMG_3.jpg");
        Files.write(picture.toPath(), new byte[]{1});
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a gallery app that answers image picks
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Object[] picked = new Object[1];
        PickerActivity.show(caller, null, (url, intent, rotation) -> {
            picked[0] = url;
            return null;
        });
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().get();

        // Called directly instead of clicking the gallery button.
        picker.onGalleryButtonClick();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // The picker asks for a picture with ACTION_PICK instead of using its own grid.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The app gives no data, only the picture's Uri as its stream extra.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));

        assertTrue(picker.isFinishing());
        // Forwards the picker's result to the caller so the listener receives the path.
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The file Uri from the stream extra reaches the listener as a plain absolute path.
        assertEquals(picture.getAbsolutePath(), picked[0]);
    }
}
