/*
 * A Robolectric test, with native graphics so bitmap pixels are real, that opens a generated 8x6
 * image in the editor, mirrors it, then undoes and redoes the mirror by reading pixels of the
 * bitmap the image view shows. The image loader and the undo HandlerThread work off the main
 * thread. Each step is therefore followed by await, which drains the undo thread's looper and the
 * main looper until a supplier returns non-null or 20 seconds pass. shownOtherThan compares
 * bitmaps by identity, so a step counts as done once the view holds a new Bitmap object.
 */
package com.torvirex.Camly.ui.edit;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.HomeActivity;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The editor opens an image, mirrors it with the rotate panel's button, then undoes and redoes it from the header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityUndoTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Test
    public void mirrorIsUndoneAndRedoneFromTheHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A blue 8x6 image with one red pixel at (0,0). A horizontal mirror must move that pixel
        // to (7,0), which is what assertMirrored checks.
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        source.setPixel(0, 0, Color.RED);
        File image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The home screen starts the editor; the started intent is taken from home's shadow and
        // the editor is built from it.
        EditActivity.show(image.getAbsolutePath(), home, new Intent().setData(Uri.fromFile(image)));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, started).setup().get();
        // Passing null as previous lets any shown bitmap count, so the first decoded bitmap is
        // taken as the opened image.
        Bitmap opened = await(() -> shownOtherThan(editor, null));
        await(() -> editor.getHistory().innerGetOriginalUrlForCrop()); // the original's undo copy is written
        assertEquals(Color.RED, opened.getPixel(0, 0));

        editor.findViewById(R.id.tool_rotate).performClick();
        editor.findViewById(R.id.tool_rotate_mirrow_horizontal).performClick();
        Bitmap mirrored = await(() -> shownOtherThan(editor, opened));
        assertMirrored(mirrored);

        editor.findViewById(R.id.undoImage).performClick();
        Bitmap undone = await(() -> shownOtherThan(editor, mirrored));
        assertEquals(Color.RED, undone.getPixel(0, 0));
        // The right end of the top row is blue again, so the undo restored the original rather
        // than leaving a mirrored copy.
        assertEquals(Color.BLUE, undone.getPixel(undone.getWidth() - 1, 0));
        // The redo button must be visible after the undo so it can be clicked below.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.redoImage).getVisibility());

        editor.findViewById(R.id.redoImage).performClick();
        assertMirrored(await(() -> shownOtherThan(editor, undone)));
    }

    private static void assertMirrored(Bitmap bitmap) {
        // Width 8 rules out a quarter turn, which would make the 8x6 image 6 wide.
        assertEquals(8, bitmap.getWidth());
        assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(7, 0));
    }

    /**
     * Returns the view's bitmap only when it is a different object from previous, compared by
     * reference, so await keeps polling while the old bitmap is still shown. A drawable of any
     * other type gives null.
     */
    private static Bitmap shownOtherThan(EditActivity editor, Bitmap previous) {
        Drawable drawable = ((ImageView) editor.findViewById(R.id.imageView)).getDrawable();
        Bitmap shown = drawable instanceof FastBitmapDrawable ? ((FastBitmapDrawable) drawable).getBitmap() : null;
        return shown != previous ? shown : null;
    }

    /** Runs the undo thread and the main looper until found gives a value. */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        // A 20 second deadline; each pass also sleeps 10 ms in idle, so there are at most about
        // 2000 polls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = found.get();
            if (value != null) return value;
        }
        throw new AssertionError("timed out");
    }

    /** The image loader decodes on its own threads and posts the result to the main looper; the undo thread writes previews. */
    private static void idle() throws InterruptedException {
        // Finds the undo thread by its name among all live threads, since the test holds no
        // reference to it, and idles its looper so queued preview writes run now.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("undoThread")) {
                Shadows.shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        ShadowLooper.idleMainLooper();
        // The short sleep gives the loader's own threads time to decode and post between polls.
        Thread.sleep(10);
    }
}
