/*
 * Shows a full-screen overlay where the user places, moves and edits PNG, SVG and text stickers
 * over the editing activity's current picture, then either bakes them into that picture or
 * discards them. show() must run first: it stores the activity, loads its bitmap into the sticker
 * view, inserts this overlay into the activity's center view and adds a grid toggle to the header.
 * Toolbar taps go through onClick to the sticker view's operations or to the apply and exit paths.
 * Applying draws every controller's item onto a bitmap copy, records a StickersAction in the
 * history and hands the copy to the activity, then ends in the same teardown as exiting. The
 * isClickable flag stops taps once applying or teardown has begun.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.StickersShopActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.Ressumed;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the toolbar and key handler around an ImageViewRotate and as the callback target for
 * sticker-adding screens, through OnAddStiker and IBitmapLoadListener.
 */
public class ScaleViewFragment extends FrameLayout implements
        View.OnClickListener, IBitmapLoadListener,
        Ressumed, ImageViewRotate.OnImageBorderSelectedListener,
        OnAddStiker {

    private View applayView;
    private View cancelView;
    private View shopView;
    private View toolbarView;
    private ImageView addView;
    private ImageView alignView;
    private ImageViewRotate imageView;
    private ImageView trashView;
    private View textView;
    private ImageView gridView;
    private boolean gridVisible;

    private Canvas canvas;

    /**
     * Set by show() or setActivity(); onApplay() falls back to looking it up from the context when
     * it is still null.
     */
    private EditActivity activity;

    /**
     * Cleared at the start of onApplay() and onCancel() so repeated taps cannot apply or tear down
     * twice; set back to true only when applying throws.
     */
    private boolean isClickable = true;

    /**
     * All three constructors run init(), so the layout and listeners exist however the view is
     * created.
     */
    public ScaleViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ScaleViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleViewFragment(Context context) {
        super(context);
        init();
    }

    private void close() {
        showExitDialog();
    }

    /**
     * Inflates the overlay layout into this FrameLayout and wires every toolbar button to
     * onClick(); the grid button lives in the activity header and is wired later by
     * initGridSwitcher().
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.view_edit_lights_scale, this);

        imageView = (ImageViewRotate) findViewById(R.id.sizeView);
        shopView = findViewById(R.id.shop);
        toolbarView = findViewById(R.id.toolbar);

        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        addView = (ImageView) findViewById(R.id.add);
        alignView = (ImageView) findViewById(R.id.align);
        trashView = (ImageView) findViewById(R.id.trash);
        textView = findViewById(R.id.text);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        shopView.setOnClickListener(this);
        trashView.setOnClickListener(this);
        addView.setOnClickListener(this);
        alignView.setOnClickListener(this);
        textView.setOnClickListener(this);

        // Plays the "up" animation on the toolbar once, when the view is built.
        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.up));

        // Hands this view to the sticker view as its listener, which drives the icon swaps in
        // onImageBorderSelected().
        imageView.setEnableListener(this);
        imageView.invalidate();
    }

    /**
     * Hides the header logo and inflates the grid toggle into the header; onCancel() undoes both,
     * so calling this twice would add a second toggle.
     */
    private void initGridSwitcher(EditActivity activity) {
        activity.getHeaderLayout().findViewById(R.id.logo)
                .setVisibility(View.GONE);

        LayoutInflater.from(getContext()).inflate(
                R.layout.view_edit_stickers_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(
                R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * Builds one StickerItem per controller while drawing the same controller onto the bitmap
     * copy, so the history entry and the pixels describe the same stickers in the same order.
     */
    private void onApplay() {
        isClickable = false;
        try {
            if(activity == null){
                if(Utils.getEditActivity(getContext()) instanceof EditActivity){
                    activity = Utils.getEditActivity(getContext());
                }
            }
            // The canvas always draws into a mutable copy of the activity's bitmap, so a failure
            // partway leaves the activity's own picture untouched; Canvas(Bitmap) throws
            // IllegalStateException on an immutable one.
            Bitmap source = activity.getBitmap();
            Bitmap bitmap = source.copy(source.getConfig() != null ? source.getConfig()
                    : Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(bitmap);

            // Collected so the history action can rebuild the stickers later, not just the
            // flattened pixels.
            List<StickersAction.StickerItem> stickerItems = new ArrayList<StickersAction.StickerItem>();
            for (Controller controller : imageView.getControllers()) {
                // The corner points are computed against the copy's width and height, so they are
                // in the same coordinates as the bitmap being drawn.
                PointF[] arrayPointF = controller.getItem().getDrawRect01(
                        bitmap.getWidth(), bitmap.getHeight());

                StickersAction.StickerItem item = new StickersAction.StickerItem();
                item.setPoints(arrayPointF);

                // An item that is none of the three known types is still added with only its
                // points set, and is still drawn.
                if (controller.getItem() instanceof PngItem) {
                    item.setType(StickersAction.StickerItem.Type.png);
                    item.setName(((PngItem) controller.getItem()).getName());
                    item.setInitRect(((PngItem) controller.getItem())
                            .getImageRect());
                } else if (controller.getItem() instanceof SvgItem) {
                    item.setType(StickersAction.StickerItem.Type.svg);
                    item.setName(((SvgItem) controller.getItem()).getName());
                    item.setColor(((SvgItem) controller.getItem()).getColor());
                    item.setInitRect(((SvgItem) controller.getItem())
                            .getImageRect());
                } else if (controller.getItem() instanceof TextControllerItem) {
                    item.setType(StickersAction.StickerItem.Type.text);
                    item.setColor(((TextControllerItem) controller.getItem())
                            .getColor());
                    item.setTextModel(((TextControllerItem) controller
                            .getItem()).getTextModel());
                    item.setInitRect(((TextControllerItem) controller.getItem())
                            .getImageRect());
                }

                stickerItems.add(item);

                controller.getItem().draw(c);
            }

            // The action is added to the history before the new bitmap is set on the activity;
            // onCancel() then removes the overlay.
            StickersAction addAction = new StickersAction(getContext(),
                    stickerItems);
            activity.getHistory().addAction(addAction);
            activity.setBitmap(bitmap);
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.vectorEditor.Apply");
            onCancel();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();

        } catch (Throwable t) {
            t.printStackTrace();
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    /**
     * Shared teardown for applying and exiting: detaches the overlay only when its parent is a
     * ViewGroup, then restores the back and share buttons and the logo, and removes the grid
     * toggle.
     */
    private void onCancel() {
        isClickable = false;
        if (getParent() instanceof ViewGroup) {
            imageView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().findViewById(R.id.logo)
                .setVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        // Empties the shared SVG cache so parsed sticker graphics do not stay in memory after the
        // editor closes.
        SvgHash.getInstance().getMap().clear();
    }

    /**
     * Confirms leaving without applying: the exit button runs onCancel() and discards the
     * stickers, while the neutral button only closes the dialog.
     */
    private void showExitDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onCancel();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.edit_stickers_exit_dialog_title);
        builder.setMessage(R.string.edit_stickers_exit_dialog_message);
        builder.setNegativeButton(R.string.edit_stickers_exit_dialog_button_exit, exitListener);
        builder.setNeutralButton(R.string.edit_stickers_exit_dialog_button_cancel, cancelListener);
        builder.show();
    }

    @Override
    public void addSvgByName(String fileName, int color) {
        imageView.addControllerAsynch(fileName, color, null);
    }

    @Override
    public void addTextSticker(TextModel model) {
        Controller controller = new Controller(activity);
        controller.setView(imageView);
        controller.setItem(new TextControllerItem(model, activity, imageView));
        imageView.addController(controller);
        imageView.moveControllerToCenter(controller);
        imageView.invalidate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    close();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void editTextSticker(TextModel model) {
        imageView.editTextSticker(model);
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
    }

    @Override
    public void onClick(View v) {
        if (!isClickable)
            return;
        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            close();
        }

        if (shopView == v) {
            // Opens the sticker shop; stickers picked there are expected to come back through
            // addSvgByName().
            StickersShopActivity.show(activity);
        }

        if (addView == v) {
            imageView.duplicateSelectedSvg();
        }
        if (alignView == v) {
            imageView.alignSelectedSvg();
        }
        if (trashView == v) {
            imageView.removeSelectedSvg();
        }
        if (textView == v) {
            TextEditActivity.show(activity, null);
        }
        if (gridView == v) {
            // Flips the grid overlay, then picks the on or off icon from the new state, so the
            // icon always matches the view.
            imageView.setGridVisible(!imageView.getGridVisible());
            gridView.setImageResource(imageView.getGridVisible() ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onResume() {
        imageView.onResume();
    }

    @Override
    public void onImageBorderSelected(boolean isSelected) {
        addView.setImageResource(isSelected ? R.drawable.edit_tool_masks_add : R.drawable.edit_tool_masks_add_2);
        trashView.setImageResource(isSelected ? R.drawable.edit_tool_masks_trash : R.drawable.edit_tool_masks_trash_2);
        alignView.setImageResource(isSelected ? R.drawable.edit_tool_masks_align : R.drawable.edit_tool_masks_align_2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActivity(EditActivity activity){
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Order matters: the activity must be stored before its bitmap is read, and the view must be
     * attached before requestFocus(), so that back-key events reach dispatchKeyEvent().
     */
    public void show(EditActivity activity) {
        setActivity(activity);

        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        initGridSwitcher(activity);
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.vectorEditor");
    }
}
