package com.torvirex.Camly.ui.edit.view.filter;

import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.BLUE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.RED;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.WHITE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.apply;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.assertColor;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.drag;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.dragOnPicture;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.idle;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.lastAction;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InpaintAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.StampFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.InpaintFragment2;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The retouch panel's tools (ToolRetouchingController) on the picture in the editor, each through its own Apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchPanelJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        EditorOnImage.startServer();
    }

    @AfterClass
    public static void stopServer() {
        EditorOnImage.stopServer();
    }

    @After
    public void unsubscribe() {
        EditorOnImage.unsubscribe();
    }

    private static View open(EditActivity editor, int tool) {
        return openTool(editor, R.id.tool_retouching, R.id.toolbar_subpanel_retouching, tool);
    }

    /** The user sets the brush to its smallest (4 mm), then brushes over the picture. */
    private static void brush(View tool, float fromX, float fromY, float toX, float toY) {
        ((SeekBar) tool.findViewById(R.id.brushSizeSeekBar)).setProgress(0);
        dragOnPicture((ImageView) tool.findViewById(R.id.gl_surface_view), fromX, fromY, toX, toY);
        idle(3000);
    }

    @Test
    public void faceMeshOnAPictureWithoutAFaceLeavesItAsItWas() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View faceMesh = open(editor, R.id.tool_face_mesh);
        idle(1000);
        apply(faceMesh);

        assertTrue(lastAction(editor) instanceof MeshAction);
        assertNull(EditorOnImage.changed(editor.getBitmap()));
    }

    @Test
    public void eyesApplyUnpaidOpensTheSubscriptionScreen() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View eyes = open(editor, R.id.tool_face_mesh_eye);
        idle(1000);
        apply(eyes);

        assertTrue(editor.getHistory().getActions().isEmpty());
        assertNotNull(EditorOnImage.started(editor, SubscriptionActivity.class));
    }

    @Test
    public void linearMeshDragPullsThePictureDown() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View mesh = open(editor, R.id.tool_mesh_linear);
        drag(mesh.findViewById(R.id.gl_surface_view), 0.5f, 0.5f, 0.5f, 0.8f);
        apply(mesh);

        assertTrue(lastAction(editor) instanceof MeshAction);
        // The white spot (rows 16..23) goes down with the finger.
        assertTrue(EditorOnImage.find(editor.getBitmap(), WHITE).top > 30);
    }

    @Test
    public void meshMovieDragPullsThePictureDown() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View movie = open(editor, R.id.tool_mesh_moovie);
        movie.findViewById(R.id.linearBig).performClick();
        drag(movie.findViewById(R.id.gl_surface_view), 0.5f, 0.5f, 0.5f, 0.8f);
        apply(movie);

        assertTrue(lastAction(editor) instanceof MeshAction);
        assertTrue(EditorOnImage.find(editor.getBitmap(), WHITE).top > 20);
    }

    @Test
    public void inpaintRemovesTheSpot() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_inpaint);
        InpaintFragment inpaint = EditorOnImage.shown(editor, InpaintFragment.class);
        brush(inpaint, 0.21f, 0.2f, 0.25f, 0.2f);
        apply(inpaint);

        assertTrue(lastAction(editor) instanceof InpaintAction);
        // The white spot (24..31, 16..23) is filled from the red around it; nothing else changes.
        int filled = editor.getBitmap().getPixel(28, 20);
        assertTrue(Integer.toHexString(filled), Color.red(filled) > 200 && Color.green(filled) < 80 && Color.blue(filled) < 80);
        Rect changed = EditorOnImage.changed(editor.getBitmap());
        assertTrue(String.valueOf(changed), changed == null || new Rect(20, 12, 36, 28).contains(changed));
    }

    @Test
    public void inpaintLinesRemovesTheWire() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open(true);
        open(editor, R.id.tool_inpaint_2);
        InpaintFragment2 lines = EditorOnImage.shown(editor, InpaintFragment2.class);
        brush(lines, 0.75f, 0.205f, 0.95f, 0.205f);
        apply(lines);

        assertTrue(lastAction(editor) instanceof InpaintAction);
        // The black wire (rows 20..21) is found along the stroke and filled with blue, even beyond the brush.
        assertColor(BLUE, editor.getBitmap(), 100, 20);
        assertColor(BLUE, editor.getBitmap(), 70, 21);
    }

    @Test
    public void healingBrushApplyIsNotDoneYet() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        apply(open(editor, R.id.tool_healing_brush));

        // WeldeTecFragment.onApplay only says the tool is in the making; nothing is recorded.
        assertEquals("В процессе разработки", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getHistory().getActions().isEmpty());
    }

    @Test
    public void stampClonesOverTheSpot() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_healing_brush2);
        StampFragment stamp = EditorOnImage.shown(editor, StampFragment.class);
        dragOnPicture((ImageView) stamp.findViewById(R.id.gl_surface_view), 0.21f, 0.2f, 0.25f, 0.2f);
        idle(1000);
        apply(stamp);

        assertTrue(lastAction(editor) instanceof HealingAction);
        // The brushed spot takes the red of its source, placed 30 rows below it.
        assertColor(RED, editor.getBitmap(), 28, 20);
    }

    @Test
    public void autoSelfieOnAPictureWithoutAFaceSaysSo() throws Exception {
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_face_mesh_auto_selfie);
        idle(2000);

        assertEquals(editor.getString(R.string.edit_face_no_faces_view), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getHistory().getActions().isEmpty());
    }
}
