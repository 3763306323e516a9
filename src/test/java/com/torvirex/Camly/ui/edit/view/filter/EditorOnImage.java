package com.torvirex.Camly.ui.edit.view.filter;

import static localserver.LocalServerRule.awaitEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The editor open on a picture, as the home screen opens it, against the server stand-in (for the job tests here). */
public final class EditorOnImage {
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /** The store holds the main subscription (the editor reads it when it opens). */
    static void subscribe() throws Exception {
        String sku = InitDI.Companion.injectSubscriptionManagerHelper().getMainSubscriptionSku();
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\"}", "")));
    }

    /** The store holds nothing again (the stand-in keeps what a test set for the next test of its JVM). */
    static void unsubscribe() {
        BillingClient.setTestPurchases(null);
    }

    /** The next activity the given one started whose class is (or extends) the given one, or null. */
    static Intent started(Activity from, Class<? extends Activity> type) throws ClassNotFoundException {
        for (Intent intent = Shadows.shadowOf(from).getNextStartedActivity(); intent != null;
                intent = Shadows.shadowOf(from).getNextStartedActivity()) {
            if (intent.getComponent() != null && type.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    /** A 120x100 picture: red left half, blue right half, a green band across rows 60..79, a white 8x8 spot at (24, 16). */
    static EditActivity open() throws Exception {
        return open(false);
    }

    /** As open(), with a black wire 2 px thick across the blue half when asked: columns 64..119, a row lower each 14 (rows 20..21 to 23..24). */
    static EditActivity open(boolean wire) throws Exception {
        return open(wire, 1);
    }

    /** As open(wire), the picture drawn at the given multiple of its size. */
    static EditActivity open(boolean wire, int scale) throws Exception {
        BufferedImage picture = new BufferedImage(120 * scale, 100 * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100 * scale; y++) {
            for (int x = 0; x < 120 * scale; x++) {
                int row = 20 + (x - 64) / 14;
                picture.setRGB(x, y, wire && x >= 64 && (y == row || y == row + 1) ? 0 : pictureColor(x / scale, y / scale) & 0xffffff);
            }
        }
        EditActivity editor = show(picture);
        for (int i = 0; i < 200 && editor.getBitmap() == null; i++) {
            idle(20);
        }
        return editor;
    }

    /** The editor open on a black 40x30 picture, once it shows it and has written the original's undo copy. */
    public static EditActivity openBlank() throws Exception {
        EditActivity editor = show(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
        awaitEditor(() -> editor.getBitmap() != null && editor.getHistory().innerGetOriginalUrlForCrop() != null);
        return editor;
    }

    /** The editor the home screen starts on the picture. */
    private static EditActivity show(BufferedImage picture) throws Exception {
        // The user allows the storage the editor asks for before it loads the picture.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File image = File.createTempFile("picked", ".png");
        ImageIO.write(picture, "png", image);
        EditActivity.show(image.getAbsolutePath(), home, new Intent().setData(Uri.fromFile(image)));
        return Robolectric.buildActivity(EditActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().visible().get();
    }

    /** The colour of the opened picture at (x, y). */
    static int pictureColor(int x, int y) {
        boolean spot = x >= 24 && x < 32 && y >= 16 && y < 24;
        return spot ? WHITE : y >= 60 && y < 80 ? GREEN : x < 60 ? RED : BLUE;
    }

    /** The bounds of the pixels of a 120x100 result that differ from the opened picture (null when none does). */
    static Rect changed(Bitmap bitmap) {
        Rect bounds = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (!near(pictureColor(x, y), bitmap.getPixel(x, y))) {
                    if (bounds == null) bounds = new Rect(x, y, x + 1, y + 1);
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    /** The bounds of the pixels of the given colour (null when there is none). */
    static Rect find(Bitmap bitmap, int color) {
        Rect bounds = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (near(color, bitmap.getPixel(x, y))) {
                    if (bounds == null) bounds = new Rect(x, y, x + 1, y + 1);
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(actual) - Color.red(expected)) + Math.abs(Color.green(actual) - Color.green(expected))
                + Math.abs(Color.blue(actual) - Color.blue(expected)) + Math.abs(Color.alpha(actual) - Color.alpha(expected)) <= 60;
    }

    /** Lets the given time pass on the main looper (delayed posts run) and lets background work post back. */
    static void idle(long millis) {
        for (long passed = 0; passed <= millis; passed += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void tap(EditActivity editor, int id) {
        View view = editor.findViewById(id);
        if (view == null) throw new AssertionError("no view " + editor.getResources().getResourceEntryName(id));
        view.performClick();
        idle(50);
    }

    /** Opens a panel from its bottom button and taps one of its tools; the tool's view is returned. */
    static View openTool(EditActivity editor, int panelButton, int panel, int tool) {
        View view = tapTool(editor, panelButton, panel, tool);
        idle(100);
        return view;
    }

    /** As openTool, but leaves the main looper alone after the tap (for a tool whose hint animates until touched). */
    static View tapTool(EditActivity editor, int panelButton, int panel, int tool) {
        tap(editor, panelButton);
        editor.findViewById(panel).findViewById(tool).performClick();
        ViewGroup center = editor.getCenterView();
        return center.getChildAt(center.getChildCount() - 1);
    }

    /** Runs the main looper a task at a time until the view is laid out (a looping hint never lets it idle). */
    static void layOut(View view) {
        for (int i = 0; i < 200 && view.getWidth() == 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The topmost view of the given class in the editor's centre. */
    static <T extends View> T shown(EditActivity editor, Class<T> type) {
        ViewGroup center = editor.getCenterView();
        for (int i = center.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(center.getChildAt(i))) return type.cast(center.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The tool's own Apply (its R.id.tool_applay). */
    static void apply(View tool) {
        tool.findViewById(R.id.tool_applay).performClick();
        idle(1500);
    }

    /** A finger drag across a view, from and to points given as fractions of its size. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        float w = view.getWidth(), h = view.getHeight();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
        for (int i = 1; i <= 10; i++) {
            float x = (fromX + (toX - fromX) * i / 10) * w, y = (fromY + (toY - fromY) * i / 10) * h;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
        idle(100);
    }

    /** A finger drag over the picture an ImageView shows, from and to points given as fractions of the picture. */
    static void dragOnPicture(ImageView view, float fromX, float fromY, float toX, float toY) {
        float w = view.getDrawable().getIntrinsicWidth(), h = view.getDrawable().getIntrinsicHeight();
        float[] points = {fromX * w, fromY * h, toX * w, toY * h};
        view.getImageMatrix().mapPoints(points);
        drag(view, points[0] / view.getWidth(), points[1] / view.getHeight(), points[2] / view.getWidth(), points[3] / view.getHeight());
    }

    static Action lastAction(EditActivity editor) {
        List<Action> actions = editor.getHistory().getActions();
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    /** The pixel is the colour give or take a little (resampling blurs edges). */
    static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        if (!near(expected, actual)) {
            throw new AssertionError(String.format("pixel (%d, %d): expected #%08x, was #%08x", x, y, expected, actual));
        }
    }

    /** The result is the picture's middle square, its columns 10..109. */
    static void assertMiddleSquare(Bitmap result) {
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        assertColor(RED, result, 0, 0);
        assertColor(BLUE, result, 99, 0);
        assertColor(WHITE, result, 17, 20);
        assertColor(GREEN, result, 50, 70);
    }

    /** Moves the tool's scroller three quarters along and applies: the filter recorded has the given name, and 0.5 (the scroller's 0..1 maps onto -1..1). */
    static void assertScrolledFilter(EditActivity editor, View tool, String name) {
        scroll(tool, 0.75);
        apply(tool);
        AdjustAction action = (AdjustAction) lastAction(editor);
        assertEquals(name, action.getFilter().getName());
        assertEquals(0.5, action.getFilter().getEffects().get(0).getValue(), 1e-6);
    }

    /** A finger drags a mesh tool's picture from its middle down to 0.8 of its height, then the tool's Apply records a MeshAction. */
    static void pullDown(EditActivity editor, View tool) {
        drag(tool.findViewById(R.id.gl_surface_view), 0.5f, 0.5f, 0.5f, 0.8f);
        apply(tool);
        assertTrue(lastAction(editor) instanceof MeshAction);
    }

    /** Moves a tool's PercentScroller (R.id.percentScroller) to a position, as a swipe on it does. */
    static void scroll(View tool, double percent) {
        ((PercentScroller) tool.findViewById(R.id.percentScroller)).setPercent(percent);
        idle(100);
    }

    /** The editor's Save (its header's Save, then the share screen's library button at High size); the saved picture. */
    static Bitmap save(EditActivity editor) throws Exception {
        // as on a device, Pictures lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        editor.findViewById(R.id.applay).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(editor, ShareActivity.class)).setup().get();
        share.findViewById(R.id.choicer_high).performClick();
        idle(300); // past the click debounce
        share.findViewById(R.id.save_as_library).performClick();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Save thread".equals(looper.getThread().getName())) Shadows.shadowOf(looper).idle();
        }
        idle(200);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Utils.getApplicationName(editor)).listFiles((dir, name) -> name.endsWith(".jpg"));
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    private EditorOnImage() {
    }
}
