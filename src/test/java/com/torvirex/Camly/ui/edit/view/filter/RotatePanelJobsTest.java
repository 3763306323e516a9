/*
 * Drives the rotate subpanel of the editor under Robolectric with native graphics, so real bitmaps
 * are transformed and their pixels can be read back. Every test opens the editor on the test
 * picture through EditorOnImage.open, reaches one tool and acts on it. It then checks the
 * history's last action, the result's size, or its colours at chosen points. Four tests confirm
 * with the tool's own Apply, one uses the panel's instant mirror and quarter-turn buttons plus
 * undo, and two hand the tool view to EditorOnImage helpers. The class rule is set up once for all
 * tests, and awaitEditor comes from the same rule class.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.BLUE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.GREEN;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.RED;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.WHITE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.apply;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.assertColor;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.lastAction;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.openTool;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.scroll;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.tap;
import static localserver.LocalServerRule.awaitEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rotate panel's tools (ToolRotateController) on the picture in the editor, each through its own Apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatePanelJobsTest {

    /**
     * Class-level rule, so it is started once and shared by every test here rather than recreated
     * per test.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /**
     * Passes the rotate panel button, the rotate subpanel and the chosen tool to openTool and
     * returns the tool's view. The tests search that view for its buttons and hand it to scroll
     * and apply.
     */
    private static View open(EditActivity editor, int tool) {
        return openTool(editor, R.id.tool_rotate, R.id.toolbar_subpanel_rotate, tool);
    }

    @Test
    public void cropOneToOneKeepsTheMiddleSquare() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View crop = open(editor, R.id.tool_crop);
        // Picks the 1:1 proportion; assertMiddleSquare then checks that the result is the
        // picture's middle square.
        crop.findViewById(R.id.proportion_1).performClick();
        apply(crop);

        // Crop, straighten and rotate-crop each end as a BitmapTransformAction in history, while
        // skew below records its own SkewAction.
        assertTrue(lastAction(editor) instanceof BitmapTransformAction);
        EditorOnImage.assertMiddleSquare(editor.getBitmap());
    }

    @Test
    public void straightenTiltsTheBand() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View straighten = open(editor, R.id.tool_rotate_smart);
        // One scroll step on the straighten control sets the angle that the colour checks below
        // are written for.
        scroll(straighten, 1);
        apply(straighten);

        assertTrue(lastAction(editor) instanceof BitmapTransformAction);
        Bitmap result = editor.getBitmap();
        // Turned 25 degrees and cut to fit: the band (rows 60..79) climbs to the left, the red/blue edge leans.
        assertColor(GREEN, result, 2, 35);
        assertColor(BLUE, result, 80, 35);
        assertColor(GREEN, result, 80, 66);
        assertColor(RED, result, 50, 5);
    }

    @Test
    public void rotateCropTurnsAQuarter() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View rotateCrop = open(editor, R.id.tool_rotate_smart_crop);
        rotateCrop.findViewById(R.id.rotateButton).performClick();
        // Waits 1000 ms so the turn started by the button is in place before Apply reads the
        // tool's state.
        EditorOnImage.idle(1000);
        apply(rotateCrop);

        assertTrue(lastAction(editor) instanceof BitmapTransformAction);
        Bitmap result = editor.getBitmap();
        // The picture is 120 wide and 100 tall, so a quarter turn swaps them to 100 by 120.
        assertEquals(100, result.getWidth());
        assertEquals(120, result.getHeight());
        // A quarter turn to the left: the blue right half on top, the band upright.
        assertColor(BLUE, result, 5, 5);
        assertColor(RED, result, 5, 115);
        assertColor(GREEN, result, 70, 60);
        assertColor(WHITE, result, 20, 92);
    }

    @Test
    public void quarterTurnAfterAMirrorIsUndoneToTheMirror() throws Exception {
        EditActivity editor = EditorOnImage.open();
        // The mirror and 90 buttons act at once without an Apply, each adding one history action,
        // so after both taps the history holds two.
        tap(editor, R.id.tool_rotate);
        tap(editor, R.id.tool_rotate_mirrow_horizontal);
        tap(editor, R.id.tool_rotate_90);
        // The taps finish off the test thread, so this polls until both actions are recorded and
        // undo is possible.
        awaitEditor(() -> editor.getHistory().getActions().size() == 2 && editor.getHistory().hasUndo());
        Bitmap turned = editor.getBitmap();
        // Width 100 shows the quarter turn of the 120-wide picture has run.
        assertEquals(100, turned.getWidth());

        tap(editor, R.id.undoImage);
        // Compares references: undo installs a different Bitmap object, so the wait ends once the
        // editor no longer shows the turned one.
        awaitEditor(() -> editor.getBitmap() != turned);
        // The mirror again: blue on the left, red on the right.
        Bitmap undone = editor.getBitmap();
        // Back to width 120 with blue on the left, so undo removed only the turn and kept the
        // mirror.
        assertEquals(120, undone.getWidth());
        assertColor(BLUE, undone, 5, 5);
        assertColor(RED, undone, 115, 5);
    }

    @Test
    public void skewVerticalLeansTheTopBack() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View skew = open(editor, R.id.tool_skew);
        // Switches the skew tool to its vertical mode before the scroll step sets the amount.
        skew.findViewById(R.id.vertical).performClick();
        scroll(skew, 1);
        apply(skew);

        // Skew is recorded as a SkewAction, not as a BitmapTransformAction.
        assertTrue(lastAction(editor) instanceof SkewAction);
        // The top leans back: the white spot (24..31, 16..23) slides up and left, the band stays.
        assertColor(RED, editor.getBitmap(), 28, 20);
        assertColor(WHITE, editor.getBitmap(), 14, 4);
        assertColor(GREEN, editor.getBitmap(), 60, 70);
    }

    @Test
    public void distortVerticalRecordsItsFilter() throws Exception {
        EditActivity editor = EditorOnImage.open();
        // Gives the distort tool's view and its expected filter name to assertScrolledFilter,
        // which does both the scrolling and the check.
        EditorOnImage.assertScrolledFilter(editor, open(editor, R.id.tool_skew_vertical), "skewvertical");
    }

    @Test
    public void meshDragPullsThePictureDown() throws Exception {
        EditActivity editor = EditorOnImage.open();
        // pullDown performs the drag on the mesh tool's view; the colour checks below show where
        // the picture moved.
        EditorOnImage.pullDown(editor, open(editor, R.id.tool_mesh));
        // The finger pulls the middle down: the white spot (rows 16..23) to rows 39..48, the band to the bottom.
        assertColor(RED, editor.getBitmap(), 28, 20);
        assertColor(WHITE, editor.getBitmap(), 28, 44);
        assertColor(GREEN, editor.getBitmap(), 60, 97);
    }
}
