/*
 * Drives the mask-painting tools of the photo editor. On each header click it swaps a fresh
 * ellipse, line, finger or wand paint controller into the PaintView, shows that tool's sub-panel,
 * records the chosen Mode and refreshes the preview bitmap. initMaskFilter must run before any
 * click or panel method, because it looks up every view field those methods dereference. The
 * current Mode then routes applay and getMask to the matching controller. Finger and wand masks
 * are shared through the activity's storage under the "FINGER_MASK" key. A purchase notice overlay
 * follows the masked modes unless setShouldShowPurchaseBanner turns it off.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.utils.BadgeView;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;

/**
 * One instance listens to clicks on every mask control and to the ellipse seek bar. It tells the
 * views apart by comparing references against its own fields.
 */
public class PaintViewController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // init
    private final BasePercentViewFragment basePercentViewFragment;
    /**
     * Must be an EditActivity, because the constructor casts it to one and would throw
     * ClassCastException otherwise.
     */
    private Context context;
    /**
     * Passed into every new finger and wand controller when their sub-panels open.
     */
    private final boolean isPaintTutorialAnimationNeed;
    private EditActivity activity;
    // views
    private PaintView paintView;
    // layout
    private View paintSubPanelView;
    /**
     * The sub-panels below are all hidden by clearSubPanel, and each show method turns on only the
     * ones for its tool.
     */
    private View paintSubPanelEllipseView;
    private View paintSubPanelLinearView;
    private View paintSubPanelFingerView;
    private View paintSubPanelWandView;
    // header layout
    private View ellipseView;
    private View linearView;
    private ImageView originalView;
    public View fingerView;
    private View clearView;
    private View wandView;

    // sub ui - ellipse
    private SeekBar paintSubPanelEllipseSeekbar;
    private ImageView paintSubPanelEllipseInverseCheckButton;

    // sub ui - finger
    public View fingerSizeChoicer;
    public ImageView fingerMaskView;
    private ImageView fingerEraseMode;
    public ImageView fingerInver;
    private ImageView fingerClearMask;
    public ImageView fingerAreaVisiblility;

    /**
     * The inverse state given to each new ellipse controller. A change made through
     * setDefaultEllipseInverse applies from the next ellipse click.
     */
    private boolean defaultEllipseInverse = false;

    // sub ui - wand
    public View wandSizeChoicer;
    public ImageView wandMaskView;
    private ImageView wandEraseMode;
    public ImageView wandInver;
    private ImageView wandClearMask;
    public ImageView wandAreaVisiblility;
    /**
     * Replaced with a new instance on each finger click, and the wand field below on each wand
     * click. Both are also created in the constructor, so they are non-null before any tool is
     * chosen.
     */
    public FingerPaintController paintControllerFinger;
    public WandPaintController paintControllerWand;
    private ElipsePaintController paintControllerEllipse;
    private LinePaintController paintControllerLinear;

    //control
    private Mode mode = Mode.none;
    /**
     * The suffix last passed to trackMask: ".Radial", ".Gradient", ".Brush", ".Wand", or empty
     * after the clear button.
     */
    private String trackMaskScreenTitle = "";

    //shop
    private ShopNotifyControllerOnlyPro shopController;

    //setting
    private boolean isShouldShowPurchaseBanner = true;
    /**
     * When true, the finger and wand panels preload the stored mask, and getMask in finger mode
     * saves the current mask back.
     */
    public boolean isLoadOldMask = true;

    /**
     * The four controllers created here are only initial instances; each show method replaces its
     * own with a fresh one.
     */
    @SuppressLint("InflateParams")
    public PaintViewController(Context context, BasePercentViewFragment basePercentViewFragment, boolean isPaintTutorialAnimationNeed) {
        this.basePercentViewFragment = basePercentViewFragment;
        this.context = context;
        this.isPaintTutorialAnimationNeed = isPaintTutorialAnimationNeed;
        activity = (EditActivity) context;

        // init
        paintControllerEllipse = new ElipsePaintController();
        paintControllerLinear = new LinePaintController();
        paintControllerFinger = new FingerPaintController();
        paintControllerWand = new WandPaintController();
    }

    /**
     * Returns true, letting the caller go on, when the banner is disabled, when the mode is none,
     * or when no overlay has been created yet. Otherwise the overlay's checkForApply decides for
     * the given view.
     */
    public boolean chechShopController(View view) {
        if (!isShouldShowPurchaseBanner)
            return true;

        if (mode == Mode.ellipse || mode == Mode.finger || mode == Mode.line || mode == Mode.wand) {
            if (shopController != null) {
                return shopController.checkForApply(view);
            } else {
                return true;
            }
        }
        return true;
    }

    public void showShopController() {
        if (!isShouldShowPurchaseBanner)
            return;

        // The overlay is created lazily once, and it is attached to the activity's center view
        // only if the context resolves to an EditActivity. Later calls skip this block and only
        // make the existing overlay visible again.
        if (shopController == null) {
            shopController = new ShopNotifyControllerOnlyProNoHistory();
            if (Utils.getEditActivity(getContext()) instanceof EditActivity)
                shopController.show(((EditActivity) Utils.getEditActivity(getContext())).getCenterView());
        }
        shopController.setVisibility(View.VISIBLE);
    }

    public void hideShopController() {
        if (shopController != null) {
            shopController.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideShopController, this calls hide on the overlay, but the field keeps its
     * reference. A later showShopController therefore only changes that instance's visibility and
     * does not build a new one.
     */
    public void removeShopController() {
        if (shopController != null) {
            shopController.hide();
        }
    }

    public void setShouldShowPurchaseBanner(boolean isShowPurchaseBanner) {
        this.isShouldShowPurchaseBanner = isShowPurchaseBanner;
    }

    public BasePercentViewFragment getBasePercentViewFragment() {
        return basePercentViewFragment;
    }

    /**
     * Stops the help animations of both the finger and wand controllers whatever the current mode,
     * so switching tools never leaves a tutorial running.
     */
    private void clearAnimationFinger() {
        if (paintControllerFinger != null)
            paintControllerFinger.cancelHelpAnimation();
        if (paintControllerWand != null)
            paintControllerWand.cancelHelpAnimation();
    }

    /**
     * Hides the paint view and every sub-panel, so that only the panels the next show method turns
     * on end up visible.
     */
    private void clearSubPanel() {
        paintView.setVisibility(View.GONE);
        paintSubPanelView.setVisibility(View.GONE);
        paintSubPanelEllipseView.setVisibility(View.GONE);
        paintSubPanelFingerView.setVisibility(View.GONE);
        paintSubPanelWandView.setVisibility(View.GONE);
        paintSubPanelLinearView.setVisibility(View.GONE);
    }

    /**
     * Marks just the button that is the same object as view as selected. Passing a view that
     * matches none of them deselects all five.
     */
    private void setSelectionHeaderPanel(View view) {
        ellipseView.setSelected(ellipseView == view);
        linearView.setSelected(linearView == view);
        fingerView.setSelected(fingerView == view);
        wandView.setSelected(wandView == view);
        clearView.setSelected(clearView == view);

        // Reloads the activity's bitmap into the fragment and renders at once. The listener below
        // repeats this once more after the next layout pass, when the resized panels have settled.
        getBasePercentViewFragment().setBitmap(((EditActivity) context).getBitmap());
        getBasePercentViewFragment().getGpuImage().requestRender();

        // A one-shot listener: it unregisters itself on its first callback, so each selection
        // triggers exactly one extra refresh.
        clearView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // API 16 and later use the newer removal method; older versions only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clearView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    clearView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                getBasePercentViewFragment().setBitmap(((EditActivity) context).getBitmap());
                getBasePercentViewFragment().getGpuImage().requestRender();
            }
        });
    }

    private void showEllipseSubPanel() {
        // A fresh controller each time, so any earlier ellipse is discarded. It starts at the
        // default inverse and a gradient power of 0.5.
        paintControllerEllipse = new ElipsePaintController();
        paintControllerEllipse.setGradientInverse(defaultEllipseInverse);
        paintControllerEllipse.setGradientPower(.5f);
        paintView.switchPaintController(paintControllerEllipse);
        paintView.setVisibility(View.VISIBLE);
        paintSubPanelView.setVisibility(View.VISIBLE);
        paintSubPanelEllipseView.setVisibility(View.VISIBLE);
        // Seek bar position derived from the power. For example, with a max of 100 and power 0.5,
        // the progress is set to 50.
        paintSubPanelEllipseSeekbar.setProgress((int) (paintSubPanelEllipseSeekbar.getMax() * paintControllerEllipse.getGradientPower()));
        paintSubPanelEllipseInverseCheckButton.setSelected(paintControllerEllipse.getGradientInverse());
        mode = Mode.ellipse;
        switchPercentScrollerToMaxIfNeeded();

    }

    @SuppressLint("InflateParams")
    private void showFingerSubPanel() {
        // New finger controller with mask display off, erase off and the area overlay visible; the
        // toggle buttons are synced to these values below.
        paintControllerFinger = new FingerPaintController();
        paintControllerFinger.isPaintTutorialAnimationNeed(isPaintTutorialAnimationNeed);
        paintControllerFinger.setMaskMode(false);
        paintControllerFinger.setEraseMode(false);
        paintControllerFinger.setAreaVisibility(true);


        // The saved mask is restored only when isLoadOldMask is set and the activity is found. A
        // missing or recycled bitmap leaves the controller with its own empty state.
        if (isLoadOldMask && Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Bitmap mask = (Bitmap) (((EditActivity) Utils.getEditActivity(getContext())).storage.get("FINGER_MASK"));
            if (mask != null && !mask.isRecycled()) {
                if (paintView != null)
                    if (paintView.getDrawable() instanceof BitmapDrawable) {
                        Bitmap oldBitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();
                        // Gives the controller the width and height of the bitmap shown in the
                        // paint view before the stored mask is handed over. This is skipped when
                        // the drawable is not a BitmapDrawable.
                        paintControllerFinger.onSizeChanged(oldBitmap.getWidth(), oldBitmap.getHeight());
                    }
                paintControllerFinger.setBitmapMask(mask);
            }
        }

        paintControllerFinger.setBasePercentViewFragment(getBasePercentViewFragment());
        // The toggle buttons mirror the controller state that was just set, so their selected
        // flags start out in agreement.
        fingerMaskView.setSelected(paintControllerFinger.getMaskMode());
        fingerEraseMode.setSelected(paintControllerFinger.getEraseMode());
        fingerAreaVisiblility.setSelected(paintControllerFinger.getAreaVisiblility());

        paintView.switchPaintController(paintControllerFinger);
        paintView.setVisibility(View.VISIBLE);
        paintSubPanelView.setVisibility(View.VISIBLE);
        paintSubPanelFingerView.setVisibility(View.VISIBLE);
        mode = Mode.finger;
        switchPercentScrollerToMaxIfNeeded();

        // The back-reference is set only after the controller is already attached to the paint
        // view and the panel is visible.
        paintControllerFinger.setPaintViewController(this);

    }

    @SuppressLint("InflateParams")
    private void showWandSubPanel() {
        paintControllerWand = new WandPaintController();
        paintControllerWand.isPaintTutorialAnimationNeed(isPaintTutorialAnimationNeed);
        paintControllerWand.setMaskMode(false);
        paintControllerWand.setEraseMode(false);
        paintControllerWand.setAreaVisibility(true);

        if (isLoadOldMask && Utils.getEditActivity(getContext()) instanceof EditActivity) {
            // Reads the same "FINGER_MASK" entry as the finger tool, so the wand starts from
            // whichever mask getMask last saved.
            Bitmap mask = (Bitmap) ((EditActivity) Utils.getEditActivity(getContext())).storage.get("FINGER_MASK");
            if (mask != null && !mask.isRecycled()) {
                if (paintView != null)
                    if (paintView.getDrawable() instanceof BitmapDrawable) {
                        Bitmap oldBitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();
                        paintControllerWand.onSizeChanged(oldBitmap.getWidth(), oldBitmap.getHeight());
                    }
                paintControllerWand.setBitmapMask(mask);
            }
        }


        paintControllerWand.setBasePercentViewFragment(getBasePercentViewFragment());
        wandMaskView.setSelected(paintControllerWand.getMaskMode());
        wandEraseMode.setSelected(paintControllerWand.getEraseMode());
        wandAreaVisiblility.setSelected(paintControllerWand.getAreaVisiblility());

        paintView.switchPaintController(paintControllerWand);
        paintView.setVisibility(View.VISIBLE);
        paintSubPanelView.setVisibility(View.VISIBLE);
        paintSubPanelWandView.setVisibility(View.VISIBLE);
        mode = Mode.wand;
        switchPercentScrollerToMaxIfNeeded();
        paintControllerWand.setPaintViewController(this);
    }

    private void showLinearSubPanel() {
        // The line tool gets a fresh controller with no extra setup and shows only its own
        // sub-panel.
        paintControllerLinear = new LinePaintController();
        paintView.switchPaintController(paintControllerLinear);
        paintView.setVisibility(View.VISIBLE);
        paintSubPanelLinearView.setVisibility(View.VISIBLE);
        mode = Mode.line;
        switchPercentScrollerToMaxIfNeeded();
    }

    /**
     * !!! this function runs with delay 1 msec !!!
     */
    private void switchPercentScrollerToMaxIfNeeded() {
        // Posted to the main looper with a 1 ms delay, so it runs after the current click handling
        // has finished. Any exception is printed and swallowed so the click never fails.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (basePercentViewFragment != null) {
                        PercentScroller seekBar = basePercentViewFragment.getSeekBar();
                        double percent = seekBar.getPercent();

                        // Only a neutral scroller is pushed to full. For example, a from-zero
                        // scroller at 0 or a centered scroller at 0.5 becomes 1, while a centered
                        // scroller at 0.3 is left alone.
                        if (percent == 0 && seekBar.isFromZero() || percent == .5 && !seekBar.isFromZero()) {
                            // при включении кисти/маски уменьшаем заполнение до макс заполнения
                            seekBar.setPercent(1);
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 1);
    }

    @SuppressLint("NewApi")
    private void updateLayout() {
        // Only on API 11 and below does it force layout and redraw of the paint view, its parent
        // and its grandparent. On newer versions the method does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            if (paintView != null) {
                paintView.requestLayout();
                paintView.postInvalidate();
            }
            if (paintView.getParent() != null) {
                paintView.getParent().requestLayout();
                ((View) paintView.getParent()).postInvalidate();
            }
            if (paintView.getParent().getParent() != null) {
                paintView.getParent().getParent().requestLayout();
                ((View) paintView.getParent().getParent()).postInvalidate();
            }
        }
    }

    public ImageView getOriginalView() {
        return originalView;
    }

    /**
     * Dispatches on the current mode to that tool's controller. In Mode.none the input bitmap is
     * returned unchanged.
     */
    public Bitmap applay(Bitmap bitmap) {
        if (mode == Mode.finger) {
            return paintControllerFinger.applayTo(bitmap);
        } else if (mode == Mode.wand) {
            return paintControllerWand.applayTo(bitmap);
        } else if (mode == Mode.line) {
            return paintControllerLinear.applayTo(bitmap);
        } else if (mode == Mode.ellipse) {
            return paintControllerEllipse.applayTo(bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the current tool's mask for the bitmap, or null in Mode.none.
     */
    public Bitmap getMask(Bitmap bitmap) {
        if (mode == Mode.finger) {

            // In finger mode, if isLoadOldMask is set and the finger help has been shown, the
            // stored mask is recycled. It is then replaced by a mutable ARGB_8888 copy of the
            // current mask, which the next finger or wand panel preloads. Wand mode does not save.
            if (isLoadOldMask && InitDI.Companion.injectSettingsApp().isMaskFingerHelpShowed() && Utils.getEditActivity(getContext()) instanceof EditActivity) {
                Utils.resycle(((Bitmap) (((EditActivity) Utils.getEditActivity(getContext())).storage.get("FINGER_MASK"))));
                ((EditActivity) Utils.getEditActivity(getContext())).storage.put("FINGER_MASK", paintControllerFinger.getBitmapMask().copy(Bitmap.Config.ARGB_8888, true));
            }

            return paintControllerFinger.getMask(bitmap);
        } else if (mode == Mode.line) {
            return paintControllerLinear.getMask(bitmap);
        } else if (mode == Mode.wand) {
            return paintControllerWand.getMask(bitmap);
        } else if (mode == Mode.ellipse) {
            return paintControllerEllipse.getMask(bitmap);
        }
        return null;
    }

    public Mode getMode() {
        return mode;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onClick(View view) {
        if (ellipseView == view) {
            clearAnimationFinger();
            clearSubPanel();
            showEllipseSubPanel();
            updateLayout();
            setSelectionHeaderPanel(ellipseView);
            trackMask(".Radial");
            showShopController();
        }
        if (linearView == view) {
            clearAnimationFinger();
            clearSubPanel();
            showLinearSubPanel();
            updateLayout();
            setSelectionHeaderPanel(linearView);
            trackMask(".Gradient");
            showShopController();
        }
        if (fingerView == view) {
            clearAnimationFinger();
            clearSubPanel();
            showFingerSubPanel();
            updateLayout();
            setSelectionHeaderPanel(fingerView);
            trackMask(".Brush");
            showShopController();
        }
        if (wandView == view) {
            clearAnimationFinger();
            clearSubPanel();
            showWandSubPanel();
            updateLayout();
            setSelectionHeaderPanel(wandView);
            trackMask(".Wand");
            showShopController();
        }
        // The clear button leaves no tool active: the mode becomes none, the overlay is hidden,
        // and both the finger and wand controllers are recycled.
        if (clearView == view) {
            clearAnimationFinger();
            clearSubPanel();
            mode = Mode.none;
            updateLayout();
            setSelectionHeaderPanel(clearView);
            trackMask("");
            hideShopController();
            if (paintControllerFinger != null) {
                paintControllerFinger.recycle();
            }
            if (paintControllerWand != null) {
                paintControllerWand.recycle();
            }
        }


        // Local names for the finger controls, used by the mask-view and area-visibility checks
        // further down.
        ImageView maskView = fingerMaskView;
        ImageView eraseMode = fingerEraseMode;
        ImageView inver = fingerInver;
        ImageView clearMask = fingerClearMask;
        ImageView areaVisiblility = fingerAreaVisiblility;

        // The size dialogs receive this controller, so they can reach the public finger and wand
        // fields.
        if (fingerSizeChoicer == view) {
            new FingerSizeDialogController().show(PaintViewController.this);
        }

        if (wandSizeChoicer == view) {
            new WandSizeDialogController().show(PaintViewController.this);
        }

        // Toggle pattern used below: flip the button's selected state first, then push that state
        // into the controller and redraw. The button and the controller therefore always hold the
        // same value.
        if (view == wandEraseMode) {
            wandEraseMode.setSelected(!wandEraseMode.isSelected());
            if (paintControllerWand != null) {
                paintControllerWand.setEraseMode(wandEraseMode.isSelected());
                paintView.invalidate();
            }
        }

        if (view == fingerEraseMode) {
            fingerEraseMode.setSelected(!fingerEraseMode.isSelected());
            if (paintControllerFinger != null) {
                paintControllerFinger.setEraseMode(fingerEraseMode.isSelected());
                paintView.invalidate();
            }
        }

        // Invert and clear act on the mask at once and do not change any button state.
        if (view == fingerInver) {
            if (paintControllerFinger != null) {
                paintControllerFinger.insvertMask();
                paintView.invalidate();
            }
        }

        if (view == wandInver) {
            if (paintControllerWand != null) {
                paintControllerWand.insvertMask();
                paintView.invalidate();
            }
        }

        if (view == fingerClearMask) {
            if (paintControllerFinger != null) {
                paintControllerFinger.clearMask();
                paintView.invalidate();
            }
        }

        if (view == wandClearMask) {
            if (paintControllerWand != null) {
                paintControllerWand.clearMask();
                paintView.invalidate();
            }
        }


        if (view == maskView) {
            maskView.setSelected(!maskView.isSelected());
            if (paintControllerFinger != null) {
                paintControllerFinger.setMaskMode(maskView.isSelected());
                paintView.invalidate();
            }
        }

        if (view == wandMaskView) {
            wandMaskView.setSelected(!wandMaskView.isSelected());
            if (paintControllerWand != null) {
                paintControllerWand.setMaskMode(wandMaskView.isSelected());
                paintView.invalidate();
            }
        }


        if (view == areaVisiblility) {
            areaVisiblility.setSelected(!areaVisiblility.isSelected());
            if (paintControllerFinger != null) {
                paintControllerFinger.setAreaVisibility(areaVisiblility.isSelected());
                paintView.invalidate();
            }
        }

        if (view == wandAreaVisiblility) {
            wandAreaVisiblility.setSelected(!wandAreaVisiblility.isSelected());
            if (paintControllerWand != null) {
                paintControllerWand.setAreaVisibility(wandAreaVisiblility.isSelected());
                paintView.invalidate();
            }
        }

        // Flips the ellipse inverse button and applies the new state to the current ellipse
        // controller.
        if (view == paintSubPanelEllipseInverseCheckButton) {
            paintSubPanelEllipseInverseCheckButton.setSelected(!paintSubPanelEllipseInverseCheckButton.isSelected());
            if (paintControllerEllipse != null) {
                paintControllerEllipse.setGradientInverse(paintSubPanelEllipseInverseCheckButton.isSelected());
                paintView.invalidate();
            }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, such as setProgress in showEllipseSubPanel, are ignored, so
        // opening the panel does not rewrite the power.
        if (!fromUser)
            return;

        if (seekBar == paintSubPanelEllipseSeekbar) {
            // Reverse mapping: a progress of 25 out of 100 gives a power of 0.75, and the far
            // right end gives 0.
            float gradientPower = 1 - progress * 1f / seekBar.getMax();
            paintControllerEllipse.setGradientPower(gradientPower);
            paintView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public String getTrackMaskScreenTitle() {
        return trackMaskScreenTitle;
    }

    /**
     * Saves the suffix, then reports the fragment's title plus the suffix, for example title +
     * ".Brush". Analytics failures are printed and never reach the click handler.
     */
    private void trackMask(String screenTitle) {
        try {
            trackMaskScreenTitle = screenTitle;
            String screenTitleForTrack = getBasePercentViewFragment().getScreenTitleForTrack();
            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(screenTitleForTrack + screenTitle);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Must be called once before any click or panel method. It looks up every panel view from the
     * activity, inflates the tool buttons into the header, wires all listeners, and starts in the
     * cleared state.
     */
    @SuppressLint("InflateParams")
    public void initMaskFilter() {
        paintView = (PaintView) activity.findViewById(R.id.paint_view);
        paintSubPanelView = activity.findViewById(R.id.paint_subpanel_view);
        paintSubPanelEllipseView = activity.findViewById(R.id.paint_subpanel_ellipse_view);
        paintSubPanelFingerView = activity.findViewById(R.id.paint_subpanel_finger_view);
        paintSubPanelWandView = activity.findViewById(R.id.paint_subpanel_wand_view);
        paintSubPanelLinearView = activity.findViewById(R.id.paint_subpanel_gradien_view);
        // Sub-panel controls are searched inside paintSubPanelView, so their ids must lie under
        // that view.
        paintSubPanelEllipseSeekbar = (SeekBar) paintSubPanelView.findViewById(R.id.paint_subpanel_ellipse_seekbar);
        paintSubPanelEllipseInverseCheckButton = (ImageView) paintSubPanelView.findViewById(R.id.paint_subpanel_ellipse_inverse);

        fingerSizeChoicer = paintSubPanelView.findViewById(R.id.size_choicer);
        fingerEraseMode = (ImageView) paintSubPanelView.findViewById(R.id.erase_mode);
        fingerInver = (ImageView) paintSubPanelView.findViewById(R.id.invert);
        fingerClearMask = (ImageView) paintSubPanelView.findViewById(R.id.clear_mask);
        fingerMaskView = (ImageView) paintSubPanelView.findViewById(R.id.mask_view);
        fingerAreaVisiblility = (ImageView) paintSubPanelView.findViewById(R.id.finger_area_view);

        // wand
        wandSizeChoicer = paintSubPanelView.findViewById(R.id.wand_size_choicer);
        wandEraseMode = (ImageView) paintSubPanelView.findViewById(R.id.wand_erase_mode);
        wandInver = (ImageView) paintSubPanelView.findViewById(R.id.wand_invert);
        wandClearMask = (ImageView) paintSubPanelView.findViewById(R.id.wand_clear_mask);
        wandMaskView = (ImageView) paintSubPanelView.findViewById(R.id.wand_mask_view);
        wandAreaVisiblility = (ImageView) paintSubPanelView.findViewById(R.id.wand_finger_area_view);

        FrameLayout headerLayout = (FrameLayout) activity.getHeaderLayout();
        // Inflates the tool buttons as children of the header layout, which is why the buttons
        // below are looked up from headerLayout.
        LayoutInflater.from(context).inflate(R.layout.view_edit_lights_maks, headerLayout);

        BadgeView maskPotIfInPro = (BadgeView) activity.findViewById(R.id.badge_masks_controller);
        maskPotIfInPro.setBadgeDrawView(activity.findViewById(R.id.badge_masks));

        ellipseView = headerLayout.findViewById(R.id.mask_ellipse);
        linearView = headerLayout.findViewById(R.id.mask_line);

        fingerView = headerLayout.findViewById(R.id.mask_finger);
        wandView = headerLayout.findViewById(R.id.mask_wand);
        clearView = headerLayout.findViewById(R.id.mask_clear);
        originalView = (ImageView) headerLayout.findViewById(R.id.original_view);

        // The header's logo is hidden while the mask tools occupy the header.
        headerLayout.findViewById(R.id.logo).setVisibility(View.GONE);

        linearView.setOnClickListener(this);
        ellipseView.setOnClickListener(this);
        fingerView.setOnClickListener(this);
        wandView.setOnClickListener(this);


        clearView.setOnClickListener(this);

        // init sub view
        fingerSizeChoicer.setOnClickListener(this);
        fingerMaskView.setOnClickListener(this);
        fingerEraseMode.setOnClickListener(this);
        fingerInver.setOnClickListener(this);
        fingerClearMask.setOnClickListener(this);
        fingerAreaVisiblility.setOnClickListener(this);

        wandSizeChoicer.setOnClickListener(this);
        wandMaskView.setOnClickListener(this);
        wandEraseMode.setOnClickListener(this);
        wandInver.setOnClickListener(this);
        wandClearMask.setOnClickListener(this);
        wandAreaVisiblility.setOnClickListener(this);


        paintSubPanelEllipseInverseCheckButton.setOnClickListener(this);

        // Setting the same listener again replaces the earlier one, so these views still get one
        // callback per click.
        fingerMaskView.setOnClickListener(this);
        fingerEraseMode.setOnClickListener(this);
        fingerAreaVisiblility.setOnClickListener(this);

        wandMaskView.setOnClickListener(this);
        wandEraseMode.setOnClickListener(this);
        wandAreaVisiblility.setOnClickListener(this);

        paintSubPanelEllipseSeekbar.setOnSeekBarChangeListener(this);


        // Starting state: nothing visible, the clear button selected, and the mode still none.
        clearSubPanel();
        setSelectionHeaderPanel(clearView);
    }


    /**
     * Removes the child with the mask_painter id from the header layout.
     */
    public void clearMaskFilter() {
        FrameLayout headerLayout = (FrameLayout) activity.getHeaderLayout();
        headerLayout.removeView(headerLayout.findViewById(R.id.mask_painter));
    }

    /**
     * Hides only the five header tool buttons; the sub-panels and the current mode are left
     * untouched.
     */
    public void hideMasksFilters() {
        ellipseView.setVisibility(View.GONE);
        linearView.setVisibility(View.GONE);

        fingerView.setVisibility(View.GONE);
        wandView.setVisibility(View.GONE);
        clearView.setVisibility(View.GONE);
    }

    public void setDefaultEllipseInverse(boolean defaultEllipseInverse) {
        this.defaultEllipseInverse = defaultEllipseInverse;
    }

    /**
     * In none, no mask tool is active: applay returns its input and getMask returns null.
     */
    public static enum Mode {
        none, finger, ellipse, line, wand
    }

}
