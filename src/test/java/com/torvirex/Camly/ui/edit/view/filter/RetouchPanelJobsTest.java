package com.torvirex.Camly.ui.edit.view.filter;

import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.BLUE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.RED;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.WHITE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.apply;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.assertColor;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.dragOnPicture;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.idle;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.lastAction;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InpaintAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.view.design.TutorialDetailsActivity;
import com.torvirex.Camly.ui.edit.view.design.TutorialSmoothActivity;
import com.torvirex.Camly.ui.edit.view.design.TutorialToothActivity;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.ImageViewMesh;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshDistortion;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.ImageViewInpaint;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.ImageViewWeldeTec2;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintLayer;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.StampFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.WeldeTecFragment2;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.InpaintFragment2;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.Line;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.LineSearcher;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;

import localserver.LocalServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** The retouch panel's tools (ToolRetouchingController) on the picture in the editor, each through its own Apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchPanelJobsTest {

    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Before
    public void activitiesMustBeDeclared() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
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

    /** Opens a healing tool, brushes across the white spot's middle row and applies. */
    private static void brushSpot(EditActivity editor, int tool, Class<? extends View> type) {
        open(editor, tool);
        View shown = EditorOnImage.shown(editor, type);
        dragOnPicture((ImageView) shown.findViewById(R.id.gl_surface_view), 0.21f, 0.2f, 0.25f, 0.2f);
        idle(1000);
        apply(shown);
    }

    /**
     * No ring at the healed area's edge (a disc about the spot, its lower part taken from the green band): in rows 0..27 the red
     * half stays opaque full red, at least 0xec in the saved JPEG (the ring was translucent in the editor, 0xe0..0xeb saved).
     */
    private static void assertNoRing(Bitmap picture) {
        for (int y = 0; y < 28; y++) {
            for (int x = 0; x < 56; x++) {
                int pixel = picture.getPixel(x, y);
                assertTrue(x + "," + y + " " + Integer.toHexString(pixel), Color.alpha(pixel) == 255 && Color.red(pixel) >= 0xec);
            }
        }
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
    public void eyesWarpAroundTheEyesOfAKnownFace() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        // A face as a detection leaves it in the editor's cache, its left eye on the white spot.
        Landmark[] marks = {new Landmark(new PointF(28, 20), Landmark.LEFT_EYE), new Landmark(new PointF(56, 20), Landmark.RIGHT_EYE),
                new Landmark(new PointF(42, 50), Landmark.BOTTOM_MOUTH)};
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(0, new Face(0, new PointF(12, 4), 60, 60, 0, 0, 0, marks, new Contour[0], 1, 1, 0, 1));
        editor.storage.put("MeshFacesModel.Faces", faces);
        editor.storage.put("MeshFacesModel.historyPoints", editor.getHistory().getLastCropData());
        editor.storage.put("MeshFacesModel.BitmapRect", new RectF(0, 0, 120, 100));
        View eyes = open(editor, R.id.tool_face_mesh_eye);
        idle(1000);
        EditorOnImage.scroll(eyes, 1);
        apply(eyes);

        assertTrue(lastAction(editor) instanceof MeshAction);
        // Both eyes (28, 20) and (56, 20) are warped, nothing outside the face's upper part.
        Rect changed = EditorOnImage.changed(editor.getBitmap());
        assertTrue(String.valueOf(changed), changed != null && changed.contains(28, 20) && new Rect(12, 4, 72, 40).contains(changed));
    }

    /** The face detector, whose engine is not here: on the given picture it finds a face, once the test lets it go on. */
    @Implements(FaceDetector.class)
    public static class FaceOnPicture {
        static volatile Bitmap picture;
        static volatile Thread searcher;
        static volatile CountDownLatch go;

        @Implementation
        public SparseArray<Face> detect(Frame frame) throws InterruptedException {
            SparseArray<Face> faces = new SparseArray<>();
            if (frame.getBitmap() == picture) {
                searcher = Thread.currentThread();
                go.await();
                Landmark[] marks = {new Landmark(new PointF(28, 20), Landmark.LEFT_EYE), new Landmark(new PointF(56, 20), Landmark.RIGHT_EYE)};
                faces.put(0, new Face(0, new PointF(12, 4), 60, 60, 0, 0, 0, marks, new Contour[0], 1, 1, 0, 1));
            }
            return faces;
        }

        /** Opens the face mesh tool on the editor's picture and waits until its face search is at that picture. */
        static MeshDistortion openFaceMesh(EditActivity editor) throws InterruptedException {
            picture = editor.getBitmap();
            searcher = null;
            go = new CountDownLatch(1);
            MeshDistortion faceMesh = (MeshDistortion) open(editor, R.id.tool_face_mesh);
            for (int i = 0; i < 500 && searcher == null; i++) Thread.sleep(10);
            assertNotNull(searcher);
            return faceMesh;
        }

        /** Lets the search go on and waits for it to end. */
        static void finishSearch() throws InterruptedException {
            go.countDown();
            searcher.join(30000);
            assertFalse(searcher.isAlive());
        }
    }

    private static SparseArray<Face> faces(MeshDistortion faceMesh) {
        return ((ImageViewMesh) faceMesh.findViewById(R.id.gl_surface_view)).getMeshPresenter().getModel().getFaces();
    }

    @Test
    @Config(shadows = FaceOnPicture.class, instrumentedPackages = "com.google.android.gms.vision.face")
    public void aFaceFoundOnThePictureAfterTheFaceMeshToolGotANewOneIsNotTakenForTheNewOne() throws Exception {
        EditActivity editor = EditorOnImage.open();
        MeshDistortion faceMesh = FaceOnPicture.openFaceMesh(editor);
        // The picture changes (as when the loaded one arrives) while the search on the first one still runs.
        faceMesh.setBitmap(editor.getBitmap().copy(Bitmap.Config.ARGB_8888, true));
        idle(100);
        FaceOnPicture.finishSearch();
        idle(100);

        assertEquals(0, faces(faceMesh).size());
    }

    @Test
    @Config(shadows = FaceOnPicture.class, instrumentedPackages = "com.google.android.gms.vision.face")
    public void theFacesTheSearchFindsChangeOnlyOnTheMainThreadThatShowsThem() throws Exception {
        EditActivity editor = EditorOnImage.open();
        MeshDistortion faceMesh = FaceOnPicture.openFaceMesh(editor);
        FaceOnPicture.finishSearch();

        // The search thread has ended; its face waits for the main thread.
        assertEquals(0, faces(faceMesh).size());
        idle(100);
        assertTrue(faces(faceMesh).size() > 0);
    }

    @Test
    public void linearMeshDragPullsThePictureDown() throws Exception {
        EditActivity editor = EditorOnImage.open();
        EditorOnImage.pullDown(editor, open(editor, R.id.tool_mesh_linear));
        // The white spot (rows 16..23) goes down with the finger.
        assertTrue(EditorOnImage.find(editor.getBitmap(), WHITE).top > 30);
    }

    @Test
    public void meshMovieDragPullsThePictureDown() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View movie = open(editor, R.id.tool_mesh_moovie);
        movie.findViewById(R.id.linearBig).performClick();
        EditorOnImage.pullDown(editor, movie);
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
        // The white spot (24..31, 16..23) is filled from the red around it, no seam of its white left; nothing else changes.
        for (int y = 12; y < 28; y++) {
            for (int x = 20; x < 36; x++) {
                int filled = editor.getBitmap().getPixel(x, y);
                assertTrue(x + "," + y + " " + Integer.toHexString(filled), Color.red(filled) > 200 && Color.green(filled) < 20 && Color.blue(filled) < 20);
            }
        }
        Rect changed = EditorOnImage.changed(editor.getBitmap());
        assertTrue(String.valueOf(changed), changed == null || new Rect(20, 12, 36, 28).contains(changed));
    }

    @Test
    public void inpaintLeftWhileAStrokeIsWorkedLeavesNoWaiter() throws Exception {
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_inpaint);
        InpaintFragment inpaint = EditorOnImage.shown(editor, InpaintFragment.class);
        ImageViewInpaint image = inpaint.findViewById(R.id.gl_surface_view);
        // A tap on the white spot; its inpainting starts once the lift is handled.
        float[] spot = {28, 20};
        image.getImageMatrix().mapPoints(spot);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, spot[0], spot[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, spot[0], spot[1], 0));
        for (int i = 0; i < 100 && !image.isProcessingNow(); i++) Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(image.isProcessingNow());
        // The user leaves the tool while the stroke is still worked on.
        inpaint.findViewById(R.id.tool_cancel).performClick();
        idle(3000);

        assertEquals(View.GONE, editor.findViewById(R.id.waiter).getVisibility());
    }

    @Test
    public void inpaintLinesRemovesTheWire() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open(true);
        open(editor, R.id.tool_inpaint_2);
        InpaintFragment2 lines = EditorOnImage.shown(editor, InpaintFragment2.class);
        brush(lines, 0.7f, 0.219f, 0.85f, 0.232f);
        apply(lines);

        assertTrue(lastAction(editor) instanceof InpaintAction);
        // The black wire (rows 20..21 at its left end, 23..24 at its right) is found along the stroke and filled
        // with blue, beyond the brush both ways.
        assertColor(BLUE, editor.getBitmap(), 108, 23);
        assertColor(BLUE, editor.getBitmap(), 65, 20);
    }

    @Test
    public void inpaintLinesTapOffTheWireThenAStrokeAlongItRemovesIt() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open(true);
        open(editor, R.id.tool_inpaint_2);
        InpaintFragment2 lines = EditorOnImage.shown(editor, InpaintFragment2.class);
        // A tap on the plain red half finds no line to follow.
        brush(lines, 0.2f, 0.5f, 0.2f, 0.5f);
        brush(lines, 0.7f, 0.219f, 0.85f, 0.232f);
        apply(lines);

        assertTrue(lastAction(editor) instanceof InpaintAction);
        assertColor(BLUE, editor.getBitmap(), 108, 23);
        assertColor(BLUE, editor.getBitmap(), 65, 20);
    }

    @Test
    public void inpaintLinesContinuationOfAThinLineSkipsProbesTooShortToMatch() {
        // A one pixel black line across a white picture; a width of 1 gives normals of about seven points.
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 0; x < 100; x++) picture.setPixel(x, 50, Color.BLACK);
        LineSearcher searcher = new LineSearcher(picture, new InpaintLayer());

        // No probe can match, so the continuation is just its two ends.
        assertEquals(2, searcher.findLineContinue(new Line(20, 50, 40, 50), 1f, 0.9f).size());
    }

    @Test
    public void healingBrushHealsTheSpot() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        brushSpot(editor, R.id.tool_healing_brush, WeldeTecFragment2.class);

        // The fuller healing tool records its strokes; the brushed spot takes the red beside it.
        assertTrue(lastAction(editor) instanceof HealingAction);
        assertColor(RED, editor.getBitmap(), 28, 20);
        for (Bitmap picture : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) assertNoRing(picture);
    }

    @Test
    public void healingBrushClearedWhileItsSourceIsSoughtStaysClear() throws Exception {
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_healing_brush);
        WeldeTecFragment2 healing = EditorOnImage.shown(editor, WeldeTecFragment2.class);
        ImageViewWeldeTec2 image = healing.findViewById(R.id.gl_surface_view);
        // A stroke across the white spot; its lift starts the search for a source area.
        float w = image.getDrawable().getIntrinsicWidth(), h = image.getDrawable().getIntrinsicHeight();
        float[] stroke = {0.21f * w, 0.2f * h, 0.25f * w, 0.2f * h};
        image.getImageMatrix().mapPoints(stroke);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stroke[0], stroke[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, stroke[2], stroke[3], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, stroke[2], stroke[3], 0));
        for (int i = 0; i < 100 && image.getState() != ImageViewWeldeTec2.State.areaWait; i++) Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(ImageViewWeldeTec2.State.areaWait, image.getState());
        // The user clears the selection before the search ends.
        healing.findViewById(R.id.clearButton).performClick();
        idle(3000);

        assertEquals(ImageViewWeldeTec2.State.fingerDraw, image.getState());
        // A new stroke is taken and sought as usual.
        dragOnPicture(image, 0.21f, 0.2f, 0.25f, 0.2f);
        idle(1000);
        assertEquals(ImageViewWeldeTec2.State.areaIdle, image.getState());
    }

    @Test
    public void skinToneFingerMaskShowsItsHint() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View skinTone = EditorOnImage.tapTool(editor, R.id.tool_retouching, R.id.toolbar_subpanel_retouching, R.id.tool_skintone);
        EditorOnImage.layOut(skinTone);
        editor.getHeaderLayout().findViewById(R.id.mask_finger).performClick();
        for (int i = 0; i < 300; i++) Shadows.shadowOf(Looper.getMainLooper()).runOneTask();

        // The hint's finger is drawn over the picture, moving along its stroke.
        ImageView hint = skinTone.findViewById(R.id.help_view);
        assertTrue(hint.isShown() && hint.getHeight() > 0);
        assertNotNull(hint.getDrawable());
    }

    @Test
    public void diffusionFromTheRetouchPanelDrawsThePickedStyle() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        View diffusion = open(editor, R.id.tool_lights_diffusionTensor1);
        RecyclerView styles = editor.getFilterViewFragment().getToolbarSubPanelFilter().findViewById(R.id.filters_recycler_view);
        View style = null;
        for (int i = 0; style == null; i++) {
            // the first style (PacksAdapter.ITEM_TYPE_VINCENT_ITEM)
            if (styles.getAdapter().getItemViewType(i) == 4) style = styles.getLayoutManager().findViewByPosition(i);
        }
        assertTrue(style.isShown());
        long now = SystemClock.uptimeMillis();
        style.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        style.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        for (int i = 0; i < 100 && !diffusion.findViewById(R.id.tool_applay).isEnabled(); i++) idle(100);
        apply(diffusion);

        assertTrue(lastAction(editor) instanceof TensorAction);
        assertNotNull(EditorOnImage.changed(editor.getBitmap()));
        // The borrowed list is hidden again under the Retouch panel.
        assertFalse(styles.isShown());
    }

    @Test
    public void smoothTeethAndDetailsInfoButtonOpensTheTutorialUnpaid() throws Exception {
        EditActivity editor = EditorOnImage.open();
        Class<?>[] tutorials = {TutorialSmoothActivity.class, TutorialToothActivity.class, TutorialDetailsActivity.class};
        int[] tools = {R.id.tool_smooth, R.id.tool_white_tooth2, R.id.tool_details};
        for (int i = 0; i < tools.length; i++) {
            View view = open(editor, tools[i]);
            String name = editor.getResources().getResourceEntryName(tools[i]);
            // The first opening shows the tutorial by itself; the user closes it, then taps the info button where it is shown.
            ShadowDialog.getLatestDialog().dismiss();
            while (Shadows.shadowOf(editor).getNextStartedActivity() != null) ; // the launch offer the editor opened with
            View info = view.findViewById(R.id.infoButton);
            int[] at = new int[2];
            info.getLocationInWindow(at);
            float x = at[0] + info.getWidth() / 2f, y = at[1] + info.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle(100);

            assertNull(name, EditorOnImage.started(editor, SubscriptionActivity.class));
            assertTrue(name, tutorials[i].isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            view.findViewById(R.id.tool_cancel).performClick();
            idle(500);
        }
    }

    @Test
    public void stampClonesOverTheSpot() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        brushSpot(editor, R.id.tool_healing_brush2, StampFragment.class);

        assertTrue(lastAction(editor) instanceof HealingAction);
        // The brushed spot takes the red of its source, placed 30 rows below it.
        assertColor(RED, editor.getBitmap(), 28, 20);
        for (Bitmap picture : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) assertNoRing(picture);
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
