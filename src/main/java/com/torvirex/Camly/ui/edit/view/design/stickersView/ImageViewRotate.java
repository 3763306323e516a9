/*
 * Keeps an ordered list of controllers, each holding one sticker item, plus the index of the
 * selected one, and every selection change goes through select, which tells the listener and
 * redraws. Items live in the picture's own pixel coordinates: drawing concatenates the image
 * matrix, and touches are mapped back through its inverse. On a down, onTouchEvent first lets the
 * selected item take the tap, then checks its rotate handle, then hit-tests the list from the end;
 * the rest of the gesture goes to dragHandle or to the selected controller. Stickers are built on
 * a worker thread and handed back to the main thread through the handler before the list is
 * touched.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.Gson;
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;
import com.torvirex.Camly.utils.view.GreedViewPainter;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker screen's image: the picture with its stickers over it. A touch selects the sticker
 * under it (the last added wins); the selected one is moved, pinched and turned by its
 * controller, or turned and scaled by its corner handle. A double tap on a text sticker opens the
 * text editor.
 */
public class ImageViewRotate extends AppCompatImageView {

    /**
     * Called on every select call, with true when some sticker is now selected and false when none
     * is.
     */
    public interface OnImageBorderSelectedListener {
        void onImageBorderSelected(boolean isSelected);
    }

    private final List<Controller> controllers = new ArrayList<>();
    /**
     * Index into controllers, -1 for none; getCurrentItem range-checks it, so an index past the
     * end just yields null.
     */
    private int currentItem = -1;
    private OnImageBorderSelectedListener enableListener;
    private boolean gridVisible = false;
    private GreedViewPainter greedViewPainter;
    /**
     * Set on each down for the whole gesture: true when the finger started on the selected item's
     * rotate handle.
     */
    private boolean handleDrag = false;
    /**
     * Previous finger position in view coordinates; dragHandle turns and scales by the change
     * since this point, not since the down.
     */
    private PointF lastHandle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector tapDetector;

    public ImageViewRotate(Context context) {
        this(context, null);
    }

    public ImageViewRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        // The text sticker is hidden while the editor is open; editTextSticker or onResume shows
        // it again.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ControllerItem item = getCurrentItem();
                if (item instanceof TextControllerItem && item.isPointIn(toImage(e.getX(), e.getY()), true)) {
                    item.setVisible(false);
                    invalidate();
                    TextEditActivity.show(getContext(), (TextControllerItem) item);
                    return true;
                }
                return false;
            }
        });
    }

    public List<Controller> getControllers() {
        return controllers;
    }

    public void setEnableListener(OnImageBorderSelectedListener listener) {
        enableListener = listener;
    }

    public boolean getGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean visible) {
        gridVisible = visible;
        invalidate();
    }

    private ControllerItem getCurrentItem() {
        // Also null when the selected controller has no item.
        return currentItem >= 0 && currentItem < controllers.size() ? controllers.get(currentItem).getItem() : null;
    }

    private void select(int index) {
        currentItem = index;
        // The listener is called even when the index has not changed.
        if (enableListener != null) enableListener.onImageBorderSelected(index >= 0);
        invalidate();
    }

    /**
     * Maps a view point into the picture's coordinates; if the image matrix cannot be inverted,
     * inverse stays the identity and the point comes back unchanged.
     */
    private PointF toImage(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /**
     * The new sticker is always selected, and its item can remove its own controller through the
     * callback.
     */
    public void addController(final Controller controller) {
        controllers.add(controller);
        ControllerItem item = controller.getItem();
        if (item != null) {
            item.setOnRemoveCallback(() -> removeController(controller));
        }
        select(controllers.size() - 1);
    }

    /**
     * A controller already gone is ignored; otherwise the selection is cleared, even when the
     * removed one was not selected.
     */
    private void removeController(Controller controller) {
        int index = controllers.indexOf(controller);
        if (index < 0) return;
        controllers.remove(index);
        select(-1);
    }

    /** A new sticker takes a third of the picture's shorter side, in its middle. */
    public void moveControllerToCenter(Controller controller) {
        Drawable picture = getDrawable();
        ControllerItem item = controller.getItem();
        if (picture == null || item == null || item.getImageRect().isEmpty()) return;
        float w = picture.getIntrinsicWidth(), h = picture.getIntrinsicHeight();
        RectF rect = item.getImageRect();
        // Example: a 1200x900 picture and a 600x400 sticker give scale 300/600 = 0.5, and a
        // translation of 600-300*0.5 = 450 and 450-200*0.5 = 350 puts the 300x200 sticker's centre
        // at the picture's centre.
        float scale = Math.min(w, h) / 3 / Math.max(rect.width(), rect.height());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(w / 2 - rect.centerX() * scale, h / 2 - rect.centerY() * scale);
        // Separate copies, so the item's matrix and its border matrix never share one object.
        item.setMatrix(new Matrix(m));
        item.setMatrixBorder(new Matrix(m));
    }

    /**
     * Loads the sticker (svg by its name's ending, else a picture) off the main thread. A copy of
     * baseItem takes its place and colour, shifted a little; otherwise it goes to the middle.
     */
    public void addControllerAsynch(final String name, final int color, final ControllerItem baseItem) {
        // Any failure while building the item is printed and the sticker is dropped; the ending
        // check is case-sensitive, so only names ending in lower-case "svg" become vector
        // stickers.
        new Thread(() -> {
            final ControllerItem item;
            try {
                item = name.endsWith("svg") ? new SvgItem(name, getContext(), this) : new PngItem(name, getContext(), this);
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
            // The list, the item's matrices and the view are only changed from the main thread.
            handler.post(() -> {
                Controller controller = new Controller(getContext());
                controller.setView(this);
                controller.setItem(item);
                item.setColor(color);
                if (baseItem != null) {
                    item.setMatrix(new Matrix(baseItem.getMatrix()));
                    item.setMatrixBorder(new Matrix(baseItem.getMatrixBorder()));
                } else {
                    moveControllerToCenter(controller);
                }
                addController(controller);
                // A copy starts exactly on its base and is then moved off it, so both stay
                // visible.
                if (baseItem != null) translateAnimation(item);
                invalidate();
            });
        }).start();
    }

    private void translateAnimation(ControllerItem item) {
        if (getDrawable() != null) {
            // Integer arithmetic: a 1200x900 picture gives 900/8 = 112.
            item.translateAnimation(Math.min(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()) / 8);
        }
    }

    /**
     * Only a selected text sticker gets the model and is shown again; otherwise this just redraws.
     */
    public void editTextSticker(TextModel model) {
        ControllerItem item = getCurrentItem();
        if (item instanceof TextControllerItem) {
            item.setVisible(true);
            ((TextControllerItem) item).setTextModel(model);
        }
        invalidate();
    }

    public void duplicateSelectedSvg() {
        ControllerItem item = getCurrentItem();
        // Pictures and vectors are reloaded from their name on the worker thread, so the copy
        // appears later; text is copied at once.
        if (item instanceof SvgItem || item instanceof PngItem) {
            addControllerAsynch(item.getName(), item.getColor(), item);
        } else if (item instanceof TextControllerItem) {
            Gson gson = new Gson();
            // A JSON round trip gives the copy its own model, so editing one text never changes
            // the other.
            TextModel copy = gson.fromJson(gson.toJson(((TextControllerItem) item).getTextModel()), TextModel.class);
            Controller controller = new Controller(getContext());
            controller.setView(this);
            TextControllerItem text = new TextControllerItem(copy, getContext(), this);
            text.setMatrix(new Matrix(item.getMatrix()));
            text.setMatrixBorder(new Matrix(item.getMatrixBorder()));
            controller.setItem(text);
            addController(controller);
            translateAnimation(text);
        }
        invalidate();
    }

    /** Turns the selected sticker back to straight. */
    public void alignSelectedSvg() {
        ControllerItem item = getCurrentItem();
        if (item == null) return;
        float[] v = new float[9];
        item.getMatrixBorder().getValues(v);
        // Rotation of the border matrix: turned 30 degrees at scale 2, MSCALE_X is 1.732 and
        // MSKEW_Y is 1, and atan2 gives 30.
        float angle = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
        // Under one degree the turn is applied directly and a shake shows the tap was taken;
        // larger turns animate back to zero.
        if (Math.abs(angle) < 1) {
            item.rotateCenter(-angle);
            item.rotateCenterAnimationShake();
        } else {
            item.rotateCenterAnimation(-angle);
        }
        invalidate();
    }

    public void removeSelectedSvg() {
        if (getCurrentItem() == null) return;
        // currentItem is an int, so this removes by index.
        controllers.remove(currentItem);
        select(-1);
    }

    /** Back from the text editor without a change: hidden text shows again. */
    public void onResume() {
        for (Controller controller : controllers) {
            if (controller.getItem() != null) controller.getItem().setVisible(true);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The double-tap detector sees every event first; its result is ignored and handling goes
        // on.
        tapDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ControllerItem current = getCurrentItem();
            // The tap point is in view coordinates; when the selected item takes it, the rest of
            // the down handling is skipped.
            if (current != null && current.onSingleTapUp(new PointF(event.getX(), event.getY()))) {
                return true;
            }
            // Handle bounds are compared in view coordinates, with the touch truncated to whole
            // pixels.
            handleDrag = current != null && current.getRotateDrawable().getBounds().contains((int) event.getX(), (int) event.getY());
            lastHandle = new PointF(event.getX(), event.getY());
            if (!handleDrag) {
                PointF point = toImage(event.getX(), event.getY());
                int found = -1;
                // Walks from the last sticker, which is drawn on top, and stops at the first hit;
                // no hit leaves -1 and clears the selection.
                for (int i = controllers.size() - 1; i >= 0 && found < 0; i--) {
                    ControllerItem item = controllers.get(i).getItem();
                    if (item != null && item.isPointIn(point, i != currentItem)) found = i;
                }
                select(found);
            }
        }
        // Every event of the gesture, the down included, goes one way; dragHandle ignores all but
        // moves.
        if (handleDrag) {
            dragHandle(event);
        } else if (currentItem >= 0) {
            controllers.get(currentItem).onTouchEvent(event);
        }
        invalidate();
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /** The corner handle turns and scales the sticker about its centre, following the finger. */
    private void dragHandle(MotionEvent event) {
        ControllerItem item = getCurrentItem();
        if (item == null || event.getActionMasked() != MotionEvent.ACTION_MOVE) return;
        PointF c = item.getCenter();
        float[] center = {c.x, c.y};
        getImageMatrix().mapPoints(center);
        double before = Math.atan2(lastHandle.y - center[1], lastHandle.x - center[0]);
        double after = Math.atan2(event.getY() - center[1], event.getX() - center[0]);
        double lengthBefore = Math.hypot(lastHandle.x - center[0], lastHandle.y - center[1]);
        double lengthAfter = Math.hypot(event.getX() - center[0], event.getY() - center[1]);
        item.rotateCenter((float) Math.toDegrees(after - before));
        // Skipped when the last point sat exactly on the centre, where the ratio would divide by
        // zero.
        if (lengthBefore > 0) item.scaleCenter((float) (lengthAfter / lengthBefore));
        lastHandle.set(event.getX(), event.getY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no picture, neither stickers, grid nor border are drawn.
        if (getDrawable() == null) return;
        canvas.save();
        // Stickers are drawn in list order, so later ones cover earlier ones, matching the hit
        // test's order.
        canvas.concat(getImageMatrix());
        for (Controller controller : controllers) {
            if (controller.getItem() != null) controller.getItem().draw(canvas);
        }
        canvas.restore();
        if (gridVisible) {
            if (greedViewPainter == null) greedViewPainter = new GreedViewPainter(getContext());
            // The grid covers the picture's rectangle as it appears on screen.
            RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(bounds);
            greedViewPainter.onDraw(canvas, bounds);
        }
        ControllerItem current = getCurrentItem();
        // The border is drawn after the restore, at full alpha, with the image matrix passed
        // rather than concatenated.
        if (current != null) current.drawBorder(canvas, 255, getImageMatrix());
    }
}
