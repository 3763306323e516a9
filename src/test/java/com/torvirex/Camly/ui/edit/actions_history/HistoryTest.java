/*
 * Tests of the editor's undo history run under Robolectric: each builds a History from an initial
 * file URI, adds actions and checks which are live (getActions) and which are also kept for redo
 * (getActionsAll). setUp puts a BaseApplication singleton around the Robolectric application
 * before any action is built. installBaseApplication is public and static so the serialization
 * test can call it too. The actions are PaintActions over empty PaintModels, so only their
 * identity and order matter.
 */
package com.torvirex.Camly.ui.edit.actions_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintAction;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryTest {
    /**
     * A fresh directory for each test, removed afterwards; the last test puts a preview file in
     * it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    /** BaseAction reads BaseApplication.getInstance(); give it one wrapping the test context. */
    public static void installBaseApplication(Context context) throws Exception {
        // A BaseApplication made with new is never attached to a context, so its ContextWrapper
        // base is set by reflection; without it, context calls on the instance would reach a null
        // base.
        BaseApplication app = new BaseApplication();
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(app, context);
        // A static field, so it is set with a null receiver and stays set for the rest of the JVM
        // run.
        Field instance = BaseApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app);
    }

    @Before
    public void setUp() throws Exception {
        // The context must exist before it is installed, so these two steps keep this order.
        context = RuntimeEnvironment.getApplication();
        installBaseApplication(context);
    }

    private Action paint() {
        return new PaintAction(new PaintModel(), context);
    }

    @Test
    public void undoMovesLastActionToRedoAndRedoBringsItBack() {
        // Only the URI string is used; no file exists at it.
        History history = new History("file:///init.jpg");
        Action a = paint(), b = paint();
        history.addAction(a);
        history.addAction(b);

        // undo reports true when an action was taken back. b leaves the live list but stays in
        // getActionsAll for redo.
        assertTrue(history.undo());
        assertEquals(Arrays.asList(a), history.getActions());
        assertEquals(Arrays.asList(a, b), history.getActionsAll());

        assertTrue(history.redo());
        assertEquals(Arrays.asList(a, b), history.getActions());
        // With nothing left to redo, redo reports false.
        assertFalse(history.redo());
    }

    @Test
    public void newActionAfterUndoDropsTheRedoBranch() {
        History history = new History("file:///init.jpg");
        Action a = paint(), b = paint(), c = paint();
        history.addAction(a);
        history.addAction(b);
        history.undo();

        // A new action after an undo drops the undone b, so the full list goes from [a, b] to [a,
        // c].
        history.addAction(c);

        assertEquals(Arrays.asList(a, c), history.getActionsAll());
        assertFalse(history.redo());
    }

    @Test
    public void undoToOriginalKeepsLeadingPresetTransformAndUndoToActionReturnsUpToIt() {
        History history = new History("file:///init.jpg");
        PresetTransformAction preset = new PresetTransformAction();
        // A 90° rotation over a unit rect makes this a leading preset transform.
        preset.setRotate90(new RectF(0, 0, 1, 1));
        Action a = paint(), b = paint();
        history.addAction(preset);
        history.addAction(a);
        history.addAction(b);

        // Undoing to the original stops at the leading preset transform, and hasUndo then reports
        // false.
        history.undoToOriginal();
        assertEquals(Arrays.asList(preset), history.getActions());
        assertFalse(history.hasUndo());

        // undoToAction replays forward up to and including a, while b stays available for redo.
        history.undoToAction(a);
        assertEquals(Arrays.asList(preset, a), history.getActions());
        assertEquals(Arrays.asList(preset, a, b), history.getActionsAll());
    }

    @Test
    public void addActionInheritsOriginalUrlAndUndoNeedsThePreviousPreviewFile() throws Exception {
        History history = new History("file:///init.jpg");
        Action a = paint(), b = paint();
        history.addAction(a);
        history.addAction(b);

        // Each added action takes the history's initial URI as its original.
        assertEquals("file:///init.jpg", b.getOriginalUri());
        // Two actions are present, yet hasUndo is false while a's preview file does not exist;
        // pointing a at a real file turns it true.
        assertFalse(history.hasUndo());

        File preview = tmp.newFile("a.jpg");
        a.setPreviewUri("file://" + preview.getPath());
        assertTrue(history.hasUndo());
    }
}
