package com.torvirex.Camly.ui.edit.view.filter;

import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.BLUE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.GREEN;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.RED;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.WHITE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.apply;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.assertColor;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.idle;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.lastAction;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BorderAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment;
import com.torvirex.Camly.ui.edit.view.collage.ImageViewTouchCollage;
import com.torvirex.Camly.ui.picker.PickerActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import localserver.LocalServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The collage panel (ToolCollageController) and the borders screen (FilterViewFragment's tool_border) on the picture in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageBorderJobsTest {
    private static final int YELLOW = 0xffffff00;

    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Before
    public void activitiesMustBeDeclared() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void twoPictureCollageJoinsThePictureAndAPickedOne() throws Exception {
        EditActivity editor = EditorOnImage.open();
        ViewGroup collage = (ViewGroup) openTool(editor, R.id.tool_colage, R.id.toolbar_subpanel_colage, R.id.tool_colage_2);
        File yellow = File.createTempFile("yellow", ".png");
        BufferedImage picture = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) picture.setRGB(x, y, YELLOW & 0xffffff);
        }
        ImageIO.write(picture, "png", yellow);

        // The editor's picture fills the first cell; the empty one is tapped and a picture picked for it.
        pick(editor, emptyCell(collage), yellow);
        apply(collage);
        idle(500);

        assertTrue(lastAction(editor) instanceof CollageAction);
        // A white square, the picture in the upper cell and the yellow one in the lower.
        Bitmap result = editor.getBitmap();
        assertEquals(result.getWidth(), result.getHeight());
        int side = result.getWidth();
        assertColor(GREEN, result, side / 2, side * 70 / 214);
        assertColor(YELLOW, result, side / 2, side * 160 / 214);
        assertColor(WHITE, result, 2, side / 2);
        // The picture sits in its cell, in the editor and in the saved picture: in the middle across, neither shifted
        // by the border nor cut at the right or bottom (its width 1.2 times its height).
        for (Bitmap shot : new Bitmap[]{result, EditorOnImage.save(editor)}) {
            Rect shown = EditorOnImage.find(shot, RED);
            shown.union(EditorOnImage.find(shot, BLUE));
            assertEquals(shown.toString(), shot.getWidth() - shown.right, shown.left, 1);
            assertEquals(shown.toString(), shown.height() * 1.2, shown.width(), 2);
        }
    }

    @Test
    public void picturesSitInCellsThatAreNotSquareAsOnScreen() throws Exception {
        EditActivity editor = EditorOnImage.open(false, 5);
        // Collage 16: the main cell two thirds of the side wide, two cells half of it high at the right; the widest border
        ViewGroup collage = (ViewGroup) openTool(editor, R.id.tool_colage, R.id.toolbar_subpanel_colage, R.id.tool_colage_16);
        SeekBar border = collage.findViewById(R.id.seekBar);
        border.setProgress(border.getMax());
        File striped = File.createTempFile("striped", ".png");
        BufferedImage picture = new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) {
            for (int x = 100; x < 800; x++) picture.setRGB(x, y, YELLOW & 0xffffff);
        }
        ImageIO.write(picture, "png", striped);
        for (ImageViewTouchCollage cell = emptyCell(collage); cell != null; cell = emptyCell(collage)) {
            pick(editor, cell, striped);
        }
        apply(collage);

        // Across the upper right cell's middle the picture's black stripes are as wide as each other, as on screen:
        // the picture is neither shifted by the image view's overhang nor cut at one side.
        for (Bitmap shot : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) {
            int side = shot.getWidth(), left = 0, right = 0;
            boolean yellowSeen = false;
            for (int x = side * 2 / 3; x < side; x++) {
                int pixel = shot.getPixel(x, side / 4);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 90) {
                    if (yellowSeen) right++; else left++;
                }
                yellowSeen |= Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60;
            }
            assertTrue(side + ": " + left, left > side / 100);
            assertEquals(side + ": " + left + " / " + right, left, right, 2);
        }
    }

    /** The cell is tapped and the picker answers with the picture. */
    private static void pick(EditActivity editor, ImageViewTouchCollage cell, File picture) {
        cell.findViewById(R.id.select_image).performClick();
        idle(100);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        Shadows.shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(PickerActivity.EXTRA_KEY_PHOTO_URI, picture.getAbsolutePath()));
        idle(500);
        assertTrue(cell.isImageLoaded());
    }

    private static ImageViewTouchCollage emptyCell(View view) {
        if (view instanceof ImageViewTouchCollage && !((ImageViewTouchCollage) view).isImageLoaded()) {
            return (ImageViewTouchCollage) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageViewTouchCollage cell = emptyCell(((ViewGroup) view).getChildAt(i));
                if (cell != null) return cell;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's screen: the screen sets the background's size
    public void borderSetsThePictureOnAWhiteSquare() throws Exception {
        EditActivity editor = EditorOnImage.open();
        // The screen loads the picture as a layer in the background; as on a device, that ends after the screen's first layout.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        editor.findViewById(R.id.tool_border).performClick();
        BorderViewFragment border = EditorOnImage.shown(editor, BorderViewFragment.class);
        EditorOnImage.layOut(border);
        background.runAll();
        idle(300);
        // the double exposure tool's alpha, blend, paint, undo and redo controls, which nothing wires here, are not shown
        for (int id : new int[]{R.id.switcher_alpha, R.id.switcher_blendings, R.id.switcher_paint, R.id.undo_button, R.id.redo_button}) {
            assertFalse(border.findViewById(id).isShown());
        }
        apply(border);

        assertTrue(lastAction(editor) instanceof BorderAction);
        // The 120x100 picture across a 120x120 square, white above and below, in the editor and in the saved picture
        // (which redraws the background from its file: on this screen, at 2466 px, the loader gives it back at half size).
        for (Bitmap result : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) {
            assertEquals(120, result.getWidth());
            assertEquals(120, result.getHeight());
            assertColor(WHITE, result, 60, 3);
            assertColor(WHITE, result, 60, 116);
            assertColor(RED, result, 5, 15);
            assertColor(WHITE, result, 28, 30);
            assertColor(GREEN, result, 60, 80);
            assertColor(BLUE, result, 115, 105);
        }
    }
}
