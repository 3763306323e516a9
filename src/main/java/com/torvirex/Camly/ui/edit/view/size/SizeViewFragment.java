/*
 * Shows a full-screen panel over the edit screen that places the current photo in a square view
 * and lets the user pick what fills the space around it: a plain color, a blurred image, a
 * texture, or a frame. show() attaches the panel to the activity, creates the shop prompt
 * controller, starts an inventory query and builds the texture strip, and the four switcher
 * buttons then move between modes. Blur runs in two stages: switchToBlur or a gallery pick
 * produces a source bitmap, setBlurBg builds RenderScript objects around it, and each seek bar
 * change queues setBitmapBlur on the custom executor. bitmapForBlur and the RenderScript objects
 * are shared between the UI thread and worker threads under blurLock. currentBackgroundItem and
 * currentFrameItem decide whether Apply commits the result to history or redirects to the buy or
 * share flow, and onCancel detaches the panel and releases bitmaps, caches and blur resources.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.scale.ColorPaletteDialog;
import com.torvirex.Camly.ui.edit.view.size.model.BackgroundFactory;
import com.torvirex.Camly.ui.edit.view.size.model.BackgroundItem;
import com.torvirex.Camly.ui.edit.view.size.model.FrameFactory;
import com.torvirex.Camly.ui.edit.view.size.model.FrameItem;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own listener for view clicks, shop prompt clicks, activity bitmap loading, the blur
 * seek bar and frame list clicks, so most user input ends in one of the callbacks below.
 */
public class SizeViewFragment extends FrameLayout implements View.OnClickListener, ShopNotifyController.OnShopNotifyClickListener, IBitmapLoadListener, SeekBar.OnSeekBarChangeListener, FramesAdapter.ClickListener {
    public static final String TAG = "SizeViewFragment";
    public static final int MIN_BLUR = 0;
    public static final double MAX_BLUR = 20;
    private static final int ANIMATION_DURATION = 125;
    /**
     * Sent with the gallery pick intent in choiceImage and matched in onImagePickListener; results
     * with any other request code are ignored there.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1964;
    /**
     * Target box for the blur source: switchToBlur divides it by the attempt number when scaling
     * the photo, and onBlurUrlSelected passes its size to the image loader for gallery images.
     */
    private static final RectF blurImageSize = new RectF(0, 0, 1000, 1000);
    private ImageView blurEditorGallery;
    private CustomSeekBar blurEditorSeekBar;
    /**
     * RenderScript context, blur script and the two allocations are created together in setBlurBg
     * and destroyed in destroyBlurScript or onCancel; while they are null, setBitmapBlur uses
     * Blur.blur instead.
     */
    private RenderScript rs;
    private ScriptIntrinsicBlur theIntrinsic;
    private Allocation tmpIn;
    private Allocation tmpOut;
    /**
     * After setBlurBg, inputBitmap is the same object as bitmapForBlur, and outputBitmap receives
     * the RenderScript result and is reused for each new blur level, so it can be the bitmap
     * currently shown as the background.
     */
    private Bitmap inputBitmap;
    private Bitmap outputBitmap;
    private Bitmap bitmapForBlur;
    /**
     * Most recently queued blur job; setBitmapBlur removes it before queueing a new one, so a fast
     * series of seek bar moves does not render every step.
     */
    private Runnable blurRunnable;
    /**
     * Held by the blur job on the executor thread and by setBlurBg and onCancel on the UI thread,
     * so the source bitmap and RenderScript objects are not replaced or recycled while a blur is
     * being computed.
     */
    private final Object blurLock = new Object();

    /**
     * Subtracted from window coordinates in colorTouchListener to place the color pin within this
     * panel.
     */
    private int statusbarHeight;
    private View waiter;
    private View waiterBlur;
    private View toolbarView;
    private View cancelView;
    private View sizeCenterView;
    private View applayView;
    private BackgroundFactory backgroundFactory;
    private ShopNotifyControllerBackgrounds shopController;
    private ImageView headerAytoLayoutView;
    private EditActivity activity;
    private View colorEditorLayout;
    private View blurEditorLayout;
    private ImageView colorEditorButton;
    private ImageView colorEditorPalette;

    /**
     * Current solid background color; it survives mode switches, is reapplied by switchToColor and
     * is the fallback when a texture fails to build.
     */
    private int colorBg = Color.WHITE;

    private View colorPin;

    private ImageView switcherBlur;
    private ImageView switcherColor;
    private ImageView switcherTexture;
    private ImageView switcherFrame;

    private ImageViewTouchScaledSquare sizeView;
    private LinearLayout subPanelView;
    private RecyclerView subPanelFrames;
    private FramesAdapter framesAdapter;
    private HorizontalScrollView subPanelScroller;
    private List<BackgroundItem> packs;
    private FrameItem currentFrameItem;
    private BackgroundItem currentBackgroundItem;
    private BuyHeplerImpl buyHelper;

    /**
     * Picks a color by sampling the middle row of the palette image at the column under the
     * finger, and moves a preview pin above the palette while the finger is down.
     */
    private OnTouchListener colorTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            float x = event.getX();

            // Maps the touch into bitmap columns: with left padding 10, right padding 10 and width
            // 320 the content is 300 px wide, so a touch at x 160 gives (160 - 10) / 300 = 0.5,
            // which is column 300 of a 600 px wide bitmap.
            x -= v.getPaddingLeft();
            x /= (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            x *= bitmap.getWidth();

            // Touches on the padding or past the edges give a column outside the bitmap, where
            // getPixel would throw, so those positions leave the color and pin unchanged.
            if (x > 0 && x < bitmap.getWidth()) {
                colorBg = bitmap.getPixel((int) x, bitmap.getHeight() / 2);
                sizeView.setBackgroundColor(colorBg);
                colorPin.setVisibility(VISIBLE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) colorPin.getLayoutParams();
                layoutParams.leftMargin = (int) event.getX() - colorEditorPalette.getPaddingLeft();
                int[] position = new int[2];
                colorEditorPalette.getLocationInWindow(position);
                layoutParams = (FrameLayout.LayoutParams) colorPin.getLayoutParams();
                // The palette's window position minus the status bar height puts the pin in this
                // panel's coordinates, then the pin is lifted by its own height and a further 45
                // dp so it sits above the palette.
                layoutParams.topMargin = position[1] - statusbarHeight - colorPin.getHeight() + colorEditorPalette.getPaddingTop() - (int) Utils.dpToPx(45, getContext());
                ((ImageView) colorPin).setImageDrawable(new ColorDrawable(colorBg));
                colorPin.invalidate();
                // Margin changes on existing layout params only take effect after a new layout
                // pass, hence the request on the parent.
                colorPin.getParent().requestLayout();

            }

            // The pin is only a preview during the gesture; the chosen color stays on sizeView
            // after the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                    event.getAction() == MotionEvent.ACTION_UP) {
                colorPin.setVisibility(GONE);
            }

            // Consuming the down event is what makes the palette receive the following move and up
            // events.
            return true;
        }
    };

    private ExecutorCustom executor;
    /**
     * Cached loading options; onBlurUrlSelected replaces this field with options that cache
     * neither in memory nor on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Cleared while applying, cancelling or animating so repeated taps cannot start a second apply
     * or close; onClick returns at once while it is false.
     */
    private boolean isClickable = true;
    /**
     * Registered with the activity in show and removed in onCancel; a missing intent or URI shows
     * a toast, while a resolved path goes on to onBlurUrlSelected, which ignores an empty path.
     */
    private EditActivity.OnActivityResultListener onImagePickListener = new EditActivity.OnActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                Uri uri = null;

                if (data != null)
                    uri = data.getData();

                if (uri != null) {
                    String path = Utils.getPathFromURI(activity, uri);

                    onBlurUrlSelected(path, data);
                } else {
                    Toast.makeText(activity, R.string.home_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Single-thread executor given to every texture thumbnail in showBackgrounds, so thumbnails
     * share one worker thread.
     */
    public ExecutorService executorService;
    /**
     * URI of the gallery image used as blur source, or null when the blur comes from the photo
     * itself; it is passed into each SizedBitmapDrawable built by setBitmapBlur.
     */
    private String blurImageUri;

    /**
     * Each constructor does the same setup: clears the blur URI, creates the thumbnail executor
     * and inflates and wires the layout in init.
     */
    public SizeViewFragment(Context context) {
        super(context);
        blurImageUri = null;
        executorService = Executors.newSingleThreadExecutor();
        init();
    }

    public SizeViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        blurImageUri = null;
        executorService = Executors.newSingleThreadExecutor();
        init();
    }

    public SizeViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        blurImageUri = null;
        executorService = Executors.newSingleThreadExecutor();
        init();
    }


    /**
     * Back on key down closes the panel and consumes the event; every other key returns false here
     * and is not passed to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean re = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                close();
                re = true;
            }
        }

        return re;
    }

    public String getBlurImageUri() {
        return blurImageUri;
    }

    /**
     * Called once the activity's bitmap is ready; it replaces the image and hides the waiter that
     * show displays when no bitmap was available yet.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        hideWaiter();
    }

    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            close();
        }

        if (headerAytoLayoutView == v) {
            sizeView.restoreScale();
        }

        if (blurEditorGallery == v) {
            choiceImage();
        }

        // The dialog's updateColor maps the three listed values to Color.WHITE before storing the
        // color and painting sizeView with it.
        if (colorEditorButton == v) {
            ColorPaletteDialog dialog = new ColorPaletteDialog(getContext()) {
                @Override
                protected void updateColor(int color) {
                    if (color == Color.TRANSPARENT) color = Color.WHITE;
                    if (color == Color.BLACK) color = Color.WHITE;
                    if (color == 0xffffff) color = Color.WHITE;

                    colorBg = color;
                    sizeView.setBackgroundColor(colorBg);
                }
            };
            dialog.setColor(colorBg);
            dialog.show();
        }

        // A texture thumbnail was tapped: the old background's bitmap or texture is recycled
        // first, then the new texture drawable is built for sizeView.
        if (v instanceof TextureView) {
            if (sizeView.getBackground() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) sizeView.getBackground()).getBitmap();
                if (bitmap != null)
                    bitmap.recycle();
            }

            if (sizeView.getBackground() instanceof TextureDrawable) {
                ((TextureDrawable) sizeView.getBackground()).recycle();
            }

            try {
                Drawable drawable = ((TextureView) v).getDrawableTexture(sizeView);
                sizeView.setBackgroundDrawable(drawable);
                currentBackgroundItem = (BackgroundItem) v.getTag();

            } catch (Throwable e) {
                e.printStackTrace();
                sizeView.setBackgroundColor(colorBg);
            }

            // A locked item with a current or old SKU is rechecked against stored purchases;
            // owning either SKU unlocks it before the shop prompt is updated.
            if (currentBackgroundItem != null && (!TextUtils.isEmpty(currentBackgroundItem.getSku()) || !TextUtils.isEmpty(currentBackgroundItem.getSkuOld()))) {
                if (!currentBackgroundItem.isFree()) {
                    PurchaseManager purchaseManager = new PurchaseManager(activity);
                    boolean isPurchased = purchaseManager.isPurchased(currentBackgroundItem.getSku());
                    boolean isPurchasedOld = purchaseManager.isPurchased(currentBackgroundItem.getSkuOld());
                    if (isPurchased || isPurchasedOld) {
                        currentBackgroundItem.setFree(true);
                    }
                }
            }

            setCurrentBackgroundGroup(currentBackgroundItem);

            // A still-locked or share-only texture stays on screen but the shop prompt is shown;
            // Apply later refuses it through onApplay.
            if (currentBackgroundItem != null && (!currentBackgroundItem.isFree() || currentBackgroundItem.isForShare())) {
                shopController.showDenay();
            }
        }

        if (v == switcherBlur) {
            switchToBlur();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Blur");
        }

        if (v == switcherColor) {
            switchToColor();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Colors");
        }

        if (v == switcherTexture) {
            switchToTexture();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Textures");
        }
        if (v == switcherFrame) {
            switchToFrames();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Frames");
        }

    }

    /**
     * Applies the tapped frame and unlocks it if its SKU is already purchased; unlike textures
     * only one SKU is checked, and a locked or share-only frame raises the shop prompt.
     */
    @Override
    public void onClick(FrameItem frameItem) {

        sizeView.setFrame(frameItem);
        currentFrameItem = frameItem;
        if (currentFrameItem != null && !currentFrameItem.isFree() && !TextUtils.isEmpty(currentFrameItem.getSku())) {
            PurchaseManager purchaseManager = new PurchaseManager(activity);
            boolean isPurchased = purchaseManager.isPurchased(currentFrameItem.getSku());
            if (isPurchased) {
                currentFrameItem.setIsFree(true);
            }
        }
        setCurrentFrameItem(currentFrameItem);
        if (currentFrameItem != null && (!currentFrameItem.isFree() || currentFrameItem.isForShare())) {
            shopController.showDenay();
        }
    }

    /**
     * Unlocks every background when any of the four global flags is set; otherwise only the old
     * SKU is checked here, current SKUs being checked on tap and in onInventoryGet.
     */
    public void updatePurchases() {
        SettingsApp settingsApp = new SettingsApp(getContext());
        boolean isAllFree = settingsApp.isAllFree();
        isAllFree |= settingsApp.isProductsFree();
        isAllFree |= settingsApp.isPurchased("backgrounds_pack");
        isAllFree |= settingsApp.getUpgradeBannerModel() != null ? settingsApp.getUpgradeBannerModel().isBuyed() : false;

        PurchaseManager purchaseManager = new PurchaseManager(getContext());

        for (BackgroundItem svgGroup : packs) {
            if (isAllFree) {
                svgGroup.setFree(true);
                continue;
            }

            String systemName = svgGroup.getSkuOld();
            if (!TextUtils.isEmpty(systemName)) {
                if (purchaseManager.isPurchased(systemName)) {
                    svgGroup.setFree(true);
                }
            }
        }


        // Each thumbnail is invalidated and re-laid out so it redraws with its new lock state.
        int chields = subPanelView.getChildCount();
        for (int i = 0; i < chields; i++) {
            subPanelView.getChildAt(i).invalidate();
            subPanelView.getChildAt(i).requestLayout();
        }

        subPanelView.invalidate();
        subPanelScroller.invalidate();
        subPanelView.requestLayout();
        subPanelScroller.requestLayout();

        // Refreshes the shop prompt for the selected texture; during init both it and
        // shopController are still null, which setCurrentBackgroundGroup tolerates.
        setCurrentBackgroundGroup(currentBackgroundItem);

        updatePurchasesFrame();

    }

    /**
     * Frames are only unlocked in bulk here; individual frame purchases are handled on tap and in
     * onInventoryGet.
     */
    private void updatePurchasesFrame() {

        // init calls updatePurchases before the adapter exists, so this check skips frames on that
        // first call.
        if(framesAdapter != null){
            List<FrameItem> items = framesAdapter.getItems();

            SettingsApp settingsApp = new SettingsApp(getContext());
            boolean isAllFree = settingsApp.isAllFree();
            isAllFree |= settingsApp.isProductsFree();
            isAllFree |= settingsApp.isPurchased("frames_pack");
            isAllFree |= settingsApp.getUpgradeBannerModel() != null ? settingsApp.getUpgradeBannerModel().isBuyed() : false;

            new PurchaseManager(getContext());

            for (FrameItem svgGroup : items) {
                if (isAllFree) {
                    svgGroup.setIsFree(true);
                }
            }

            setCurrentFrameItem(currentFrameItem);
            framesAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Collections.sort is stable, so unlocked packs move ahead of locked ones and each group keeps
     * its factory order; init runs this after updatePurchases so lock states are already known.
     */
    private void sortPurchasesByFree() {
        Collections.sort(packs, new PacksComparator());
    }

    /**
     * A locked texture selection is dropped and the background reset to white, so leaving textures
     * for frames never keeps a locked texture behind the frame.
     */
    private void switchToFrames() {
        if (currentBackgroundItem != null && !currentBackgroundItem.isFree()) {
            currentBackgroundItem = null;
            sizeView.setBackgroundColor(Color.WHITE);
        }

        waiterBlur.setVisibility(GONE);
        switcherBlur.setSelected(false);
        switcherColor.setSelected(false);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(true);
        colorEditorLayout.setVisibility(GONE);
        blurEditorLayout.setVisibility(GONE);
        subPanelFrames.setVisibility(VISIBLE);
        shopController.hide();

    }

    /**
     * Orders unlocked before locked and treats any two items of the same state as equal; for
     * example [locked A, unlocked B, locked C, unlocked D] sorts to [B, D, A, C].
     */
    private class PacksComparator implements Comparator<BackgroundItem> {
        @Override
        public int compare(BackgroundItem lhs, BackgroundItem rhs) {
            int i = 0;

            boolean lhsf = lhs.isFree();
            boolean rhsf = rhs.isFree();

            if (lhsf != rhsf) {
                if (lhsf && !rhsf) {
                    i = -1;
                } else if (!lhsf && rhsf) {
                    i = 1;
                }
            }

            return i;
        }
    }

    /**
     * Starts blur mode by making a scaled copy of the current photo on a new thread and handing it
     * to setBlurBg on the UI thread.
     */
    private void switchToBlur() {
        currentBackgroundItem = null;
        switcherBlur.setSelected(true);
        switcherColor.setSelected(false);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(false);

        // Work only starts when the blur waiter is hidden, so a second tap while a source is still
        // being prepared does nothing.
        if (waiterBlur.getVisibility() != VISIBLE) {
            waiterBlur.setVisibility(VISIBLE);
            shopController.hide();

            subPanelFrames.setVisibility(GONE);
            if (blurEditorLayout != null) {
                blurEditorLayout.setVisibility(VISIBLE);


                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // A drawable that is not a BitmapDrawable, or has no bitmap, throws
                            // here and ends in the outer catch, which hides the waiter.
                            BitmapDrawable drawable = (BitmapDrawable) sizeView.getDrawable();
                            final Bitmap bitmap = drawable.getBitmap();
                            final RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

                            int attemptsCount = 50;

                            // retry with a smaller target size until the scaled copy fits in memory
                            for (int i = 1; i < attemptsCount; i++) {
                                try {
                                    // Attempt i shrinks the target box to 1000 / i on each side,
                                    // so attempt 1 tries 1000 x 1000, attempt 2 tries 500 x 500
                                    // and attempt 49 about 20 x 20, before the box is fitted
                                    // against the photo's rect.
                                    RectF blurRectSize = new RectF(0, 0, blurImageSize.width() / i, blurImageSize.height() / i);
                                    blurRectSize = SizedBitmapDrawable.coumpureExternalRect(blurRectSize, dstRect);
                                    final Bitmap bitmapSaple = Bitmap.createScaledBitmap(bitmap, (int) blurRectSize.width(), (int) blurRectSize.height(), true);

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the UI thread, and the copy is only used if
                                            // the blur switcher is still selected when it arrives,
                                            // so switching mode meanwhile drops the result.
                                            if (switcherBlur.isSelected()) {
                                                blurImageUri = null;
                                                setBlurBg(bitmapSaple);
                                            }
                                        }
                                    });

                                    return;

                                } catch (OutOfMemoryError ignored) {
                                    System.gc();
                                    Log.e(TAG, "blur create : scale down to scale=" + i);
                                } catch (Throwable e) {
                                    Log.e(TAG, "blur create : scale down to scale=" + i);
                                    e.printStackTrace();
                                }
                            }

                            // Reached only when every attempt failed, so the waiter is hidden
                            // without a blur being set.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    waiterBlur.setVisibility(GONE);
                                }
                            });

                        } catch (Throwable e) {
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    waiterBlur.setVisibility(GONE);
                                }
                            });
                        }
                    }
                };

                new Thread(runnable).start();

            }

            if (colorEditorLayout != null) {
                colorEditorLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Selecting colors clears any texture selection and hides the shop prompt, then repaints
     * sizeView with the remembered colorBg.
     */
    private void switchToColor() {
        waiterBlur.setVisibility(GONE);

        currentBackgroundItem = null;
        switcherBlur.setSelected(false);
        switcherColor.setSelected(true);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(false);
        shopController.hide();

        subPanelFrames.setVisibility(GONE);
        if (colorEditorLayout != null) {

            colorEditorLayout.setVisibility(VISIBLE);
            sizeView.setBackgroundColor(colorBg);
        }

        if (blurEditorLayout != null) {
            blurEditorLayout.setVisibility(GONE);
         }
    }

    /**
     * Texture mode only swaps panels and refreshes the shop prompt for currentBackgroundItem;
     * sizeView keeps its current background until a thumbnail is tapped, and after blur or color
     * mode the item is null so the prompt hides.
     */
    private void switchToTexture() {
        waiterBlur.setVisibility(GONE);
        switcherBlur.setSelected(false);
        switcherColor.setSelected(false);
        switcherTexture.setSelected(true);
        switcherFrame.setSelected(false);
        setCurrentBackgroundGroup(currentBackgroundItem);

        colorEditorLayout.setVisibility(GONE);
        blurEditorLayout.setVisibility(GONE);
        subPanelFrames.setVisibility(GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && bitmapForBlur != null) {
            // Converts the seek bar to a strength from 0 to 1, such as progress 30 of 100 giving
            // 0.3, which setBitmapBlur turns into a radius of 7.5; only user changes count, and
            // setBlurBg calls this with fromUser true itself.
            double power = 1.0 * progress / seekBar.getMax() ;
            setBitmapBlur(power, 0);
        }
    }

    /**
     * A selected background takes priority over a frame, and within each, share-only is handled
     * before purchase; when nothing is locked the click does nothing.
     */
    @Override
    public void onShopNotifyClick() {

        if (currentBackgroundItem != null) {
            if (currentBackgroundItem.isForShare()) {
                shopController.shareInstagram(currentBackgroundItem);
                return;
            }

            if (!currentBackgroundItem.isFree()) {
                shopController.buyPack(currentBackgroundItem, currentBackgroundItem.getSku());
                return;
            }
        }

        if (currentFrameItem != null) {
            if (currentFrameItem.isForShare()) {
                shopController.shareInstagram(currentFrameItem);
                return;
            }

            if (!currentFrameItem.isFree()) {
                shopController.buyPack(currentFrameItem, currentFrameItem.getSku());
                return;
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Renders the final position with no delay once the thumb is released, so the last value is
     * always drawn even if earlier jobs were skipped.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (bitmapForBlur != null) {
            double power = 1.0 * seekBar.getProgress() / seekBar.getMax() ;
            setBitmapBlur(power, 0);
        }
    }



    /**
     * Consumes every touch that reaches the panel, so the edit screen underneath never receives
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * restoreScaleInit runs after the image is set so the initial scale is computed for the new
     * bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        sizeView.setImageBitmap(bitmap);
        sizeView.restoreScaleInit();
    }

    /**
     * The activity must be set before setBitmap reads its bitmap, and the shop controller must
     * exist before switchToColor and the purchase prompts call it; packs must not be empty for
     * get(0).
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        shopController = new ShopNotifyControllerBackgrounds();
        shopController.setPanel(this);
        shopController.show(activity.getMainLayout());
        shopController.setOnShopNotifyClickListener(this);

        // The texture strip is built 250 ms later on the main looper rather than inside show.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showBackgrounds();
            }
        }, 250);

        currentBackgroundItem = packs.get(0);
        switchToColor();

        // The helper is created before requestInventory because the inventory query is issued
        // through it; its result arrives in onInventoryGet.
        buyHelper = new BuyHeplerImpl(activity);
        buyHelper.onCreate();
        requestInventory();

        initHeaderAutoLayoutButton(activity);

        // The waiter stays up until onBitmapLoadedComplete supplies the bitmap.
        if (activity.getBitmap() == null)
            showWaiter();

        activity.addOnActivityResult(onImagePickListener);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Colors");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void animateScaleDown() {
        isClickable = false;
        Animation a = new AnimationSize() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                if (interpolatedTime == 1f) {
                    isClickable = true;
                }
            }
        };

        sizeView.startAnimation(a);
    }

    /**
     * The picked image returns through onImagePickListener; if no activity can handle the pick
     * intent the start call throws and a toast is shown.
     */
    private void choiceImage() {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            activity.startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_IMAGE);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.home_gallery_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void close() {
        onCancel();
    }

    /**
     * Each texture thumbnail is a 45 x 45 dp square with zero margins, centered vertically in the
     * horizontal strip.
     */
    private LinearLayout.LayoutParams getBackgroundItemLayoutParams() {
        final int h = (int) Utils.dpToPx(45, getContext());
        final int w = (int) Utils.dpToPx(45, getContext());
        final int margin = (int) Utils.dpToPx(0, getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.topMargin = margin;
        params.bottomMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        return params;
    }

    private void hideWaiter() {
        waiter.setVisibility(GONE);
    }

    /**
     * Views are looked up before any listener is attached, and lock states are computed before
     * sorting so the sort can move unlocked packs first.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_size, this);

        waiterBlur = findViewById(R.id.waiterBlur);

        colorPin = findViewById(R.id.pin);

        sizeView = (ImageViewTouchScaledSquare) findViewById(R.id.sizeView);
        sizeCenterView = findViewById(R.id.size_center);
        subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
        subPanelScroller = (HorizontalScrollView) findViewById(R.id.toolbar_subpanel_color_layer);
        subPanelFrames = (RecyclerView) findViewById(R.id.toolbar_subpanel_frames);

        blurEditorLayout = findViewById(R.id.blurEditorLayout);
        blurEditorGallery = (ImageView) findViewById(R.id.blurEditorLayout_gallery);
        blurEditorSeekBar = (CustomSeekBar) findViewById(R.id.blurEditorLayout_seekBar);

        colorEditorLayout = findViewById(R.id.colorEditorLayout);
        colorEditorButton = (ImageView) findViewById(R.id.colorEditorLayout_button);
        colorEditorPalette = (ImageView) findViewById(R.id.colorEditorLayout_palette);

        switcherColor = (ImageView) findViewById(R.id.switcher_colors);
        switcherBlur = (ImageView) findViewById(R.id.switcher_blur);
        switcherTexture = (ImageView) findViewById(R.id.switcher_texture);
        switcherFrame = (ImageView) findViewById(R.id.switcher_frame);

        waiter = findViewById(R.id.size_center_waiter);

        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        blurEditorGallery.setOnClickListener(this);
        blurEditorLayout.setOnTouchListener(new SimpleOnTouchListener(true));
        colorEditorButton.setOnClickListener(this);
        switcherColor.setOnClickListener(this);
        switcherBlur.setOnClickListener(this);
        switcherTexture.setOnClickListener(this);
        switcherFrame.setOnClickListener(this);
        colorEditorPalette.setOnTouchListener(colorTouchListener);
        colorEditorLayout.setOnTouchListener(new SimpleOnTouchListener(true));
        blurEditorSeekBar.setOnSeekBarChangeListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        backgroundFactory = new BackgroundFactory();
        packs = backgroundFactory.getBackgrounds();
        // Runs before framesAdapter and shopController exist; both are checked for null in the
        // code it reaches.
        updatePurchases();


        sortPurchasesByFree();

        // Started here so setBitmapBlur can queue jobs; onCancel stops it and setBitmapBlur
        // restarts it if needed.
        executor = new ExecutorCustom();
        executor.start();

        statusbarHeight = Utils.getStatusBarHeight(getContext());

        subPanelFrames.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        subPanelFrames.setItemAnimator(new DefaultItemAnimator());
        subPanelFrames.setHasFixedSize(true);
        framesAdapter = new FramesAdapter();
        // Frame items come from the factory with their purchase state already applied;
        // updatePurchasesFrame and onInventoryGet may later unlock more.
        framesAdapter.setItems(new FrameFactory().getFramesWithPurchases(getContext()));
        framesAdapter.setClickListener(this);


        subPanelFrames.setAdapter(framesAdapter);


    }

    /**
     * The auto-layout button is inflated into the activity's header and removed again in onCancel,
     * since the header outlives this panel.
     */
    private void initHeaderAutoLayoutButton(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_size_auto_layout, activity.getHeaderLayout());
        headerAytoLayoutView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        headerAytoLayoutView.setOnClickListener(this);
    }

    /**
     * A locked or share-only texture, or else frame, redirects to the shop flow; otherwise the
     * composed image replaces the activity's bitmap and the action is added to history.
     */
    private void onApplay() {

        if (currentBackgroundItem != null && (currentBackgroundItem.isForShare() || !currentBackgroundItem.isFree())) {
            onShopNotifyClick();
        } else if (currentFrameItem != null && (currentFrameItem.isForShare() || !currentFrameItem.isFree())) {
            onShopNotifyClick();
        } else {

            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Apply");
            isClickable = false;
            try {
                activity.clearFingerMaskCache();
                // The action is taken before applay builds the bitmap, and is only added to
                // history if that bitmap is usable.
                BaseAction action = sizeView.getAction();
                Bitmap bitmap = sizeView.applay();

                if (bitmap != null && !bitmap.isRecycled()) {
                    activity.getHistory().addAction(action);
                    activity.setBitmap(bitmap);
                    close();
                } else {
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                }

            } catch (OutOfMemoryError ignored) {
                isClickable = true;
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();
            } catch (Throwable e) {
                Log.e(TAG, "applay", e);
                isClickable = true;
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();
            }
        }
    }

    /**
     * Loads a picked gallery image as the blur source at about the 1000 x 1000 target size,
     * without caching it.
     */
    private void onBlurUrlSelected(String urlIn, final Intent data) {
        if (!TextUtils.isEmpty(urlIn)) {
            String url = urlIn.startsWith("/") ? "file://" + urlIn : urlIn;
            ImageSize imageSize = new ImageSize((int) blurImageSize.width(), (int) blurImageSize.height());
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .extraForDownloader("initialLoadCollage")
                    .considerExifParams(true)
                    .build();
            ImageLoader.getInstance().loadImage(url, imageSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The URI is recorded only after setBlurBg accepted the bitmap; a null or
                    // recycled result is routed to the failure toast instead.
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        setBlurBg(loadedImage);
                        blurImageUri = imageUri;
                    } else {
                        onLoadingFailed(imageUri, view, null);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Toast.makeText(activity, R.string.edit_dialog_image_not_loaded_message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Tears the panel down: the shop prompt goes, clicks are blocked, the view is detached and the
     * header button and result listener are removed before caches are cleared.
     */
    private void onCancel() {
        shopController.remove();
        isClickable = false;
        if (getParent() instanceof ViewGroup) {
            sizeView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }

        activity.getHeaderLayout().removeView(headerAytoLayoutView);
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.removeOnActivityResult(onImagePickListener);

        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();

        hideWaiter();
        // The executor is stopped before recycling, and the recycling runs under blurLock, so a
        // blur job that already holds the lock finishes before its bitmaps are freed.
        executor.stop();

        synchronized (blurLock) {
        if (bitmapForBlur != null && !bitmapForBlur.isRecycled()) {
            bitmapForBlur.recycle();
        }

        // Both background drawable types hold bitmaps that are released here; a plain color
        // background needs nothing.
        if (sizeView.getBackground() instanceof SizedBitmapDrawable) {
            ((SizedBitmapDrawable) sizeView.getBackground()).recycle();
        }
        if (sizeView.getBackground() instanceof TextureDrawable) {
            ((TextureDrawable) sizeView.getBackground()).recycle();
        }

        if (this.subPanelView != null) {

            for (int i = 0, s = subPanelView.getChildCount(); i < s; i++) {
                View view = subPanelView.getChildAt(i);
                if (view instanceof ImageView) {
                    Utils.resycleView((ImageView) view);
                }
            }
        }

        // release Blur resources
        try {
            Utils.resycle(outputBitmap);
            Utils.resycle(inputBitmap);

            if (rs != null) rs.destroy();
            if (tmpIn != null) tmpIn.destroy();
            if (tmpOut != null) tmpOut.destroy();
            if (theIntrinsic != null) theIntrinsic.destroy();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        }
    }

    /**
     * Collects the current and old SKU of every background pack for the inventory query; frame
     * SKUs are not listed here.
     */
    private void requestInventory() {

        List<String> moreSkus = new ArrayList<>();

        for (BackgroundItem group : packs) {
            String systemName = group.getSku();
            if (!TextUtils.isEmpty(systemName)) {
                moreSkus.add(systemName);
            }

            systemName = group.getSkuOld();
            if (!TextUtils.isEmpty(systemName)) {
                moreSkus.add(systemName);
            }
        }

        buyHelper.getInventory(true, moreSkus);
    }

    /**
     * Replaces any pending blur job with one for the given strength, queued on the custom executor
     * with the given delay.
     */
    private void setBitmapBlur(final double power, int delay) {
        if (executor != null) {
            if (!executor.isStarted()) executor.start();
            executor.removeRunnable(blurRunnable);

            blurRunnable = new Runnable() {
                @Override
                public void run() {
                    // on out-of-memory halve the source bitmap and try again
                    synchronized (blurLock) {
                    // Up to 11 attempts; each out-of-memory failure halves the source before the
                    // next one, and success returns at once.
                    for (int i = 0; i <= 10; i++) {
                        try {
                            Bitmap blurMutable;

                            // Strength zero or below shows an unblurred copy of the source.
                            if (power <= 0) {
                                blurMutable = bitmapForBlur.copy(bitmapForBlur.getConfig(), true);
                            } else {

                                if (theIntrinsic != null && tmpOut != null) {
                                    // Radius is strength times 25, so 0.5 gives 12.5 and full
                                    // strength gives 25, the largest radius ScriptIntrinsicBlur
                                    // accepts.
                                    theIntrinsic.setRadius((float) (power * 25));
                                    theIntrinsic.forEach(tmpOut);
                                    tmpOut.copyTo(outputBitmap);
                                    blurMutable = outputBitmap;
                                } else {
                                    // Used when the RenderScript objects could not be created; the
                                    // result is converted to a mutable bitmap.
                                    blurMutable = Blur.blur(bitmapForBlur, (int) (power * 25));
                                    blurMutable = Utils.convertToMutable(blurMutable);
                                }
                                Log.e(TAG, "blur : " + power);
                            }

                            final Bitmap blur = blurMutable;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    waiterBlur.setVisibility(GONE);
                                    if (blur != null && !blur.isRecycled()) {
                                        if (sizeView.getBackground() instanceof SizedBitmapDrawable) {
                                        }

                                        // Blur radius relative to the smaller side of the result,
                                        // for example strength 0.5 on an 800 x 600 bitmap gives
                                        // 12.5 / 600, about 0.021, passed to SizedBitmapDrawable
                                        // with the blur URI.
                                        final double powerBlur = 25 * power / Math.min(blur.getWidth(), blur.getHeight());
                                        sizeView.setBackgroundDrawable(new SizedBitmapDrawable(getResources(), blur, powerBlur, blurImageUri));
                                    }
                                }
                            });
                            return;
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            // Halves both sides, such as 1000 x 750 down to 500 x 375, only while
                            // each half is at least one pixel; the old source is recycled and
                            // replaced only when a distinct scaled copy was made.
                            if (bitmapForBlur != null && bitmapForBlur.getWidth() / 2 >= 1 && bitmapForBlur.getHeight() / 2 >= 1) {
                                try {
                                    Bitmap temp = Bitmap.createScaledBitmap(bitmapForBlur, bitmapForBlur.getWidth() / 2, bitmapForBlur.getHeight() / 2, true);
                                    if (temp != null && !temp.isRecycled()) {
                                        if (temp != bitmapForBlur && bitmapForBlur != null && !bitmapForBlur.isRecycled()) {
                                            bitmapForBlur.recycle();
                                            bitmapForBlur = temp;
                                        }
                                    }
                                } catch (Throwable e1) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    }

                    // Reached only after every attempt failed, so the waiter is hidden with the
                    // background unchanged.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            waiterBlur.setVisibility(GONE);
                        }
                    });

                }
            };

            executor.addRunnable(blurRunnable, delay);
        }
    }

    /**
     * Fields are set to null after destroying so setBitmapBlur's null checks send it to Blur.blur
     * if new RenderScript objects cannot be created.
     */
    private void destroyBlurScript() {
        try {
            if (tmpIn != null) tmpIn.destroy();
            if (tmpOut != null) tmpOut.destroy();
            if (theIntrinsic != null) theIntrinsic.destroy();
            if (rs != null) rs.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        tmpIn = null;
        tmpOut = null;
        theIntrinsic = null;
        rs = null;
    }

    /**
     * Takes ownership of the given bitmap as the new blur source and recycles the previous one,
     * all under blurLock so no blur job uses them meanwhile.
     */
    private void setBlurBg(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
        synchronized (blurLock) {
            if (bitmapForBlur != null)
                bitmapForBlur.recycle();
            bitmapForBlur = bitmap;

            try {
                inputBitmap = bitmapForBlur;
                destroyBlurScript();
                // outputBitmap is recycled only when it is not part of the current background,
                // since a shown blur may still be drawing it.
                if (outputBitmap != null && !(sizeView.getBackground() instanceof SizedBitmapDrawable))
                    outputBitmap.recycle();
                outputBitmap = Bitmap.createBitmap(inputBitmap);
                try {
                    rs = RenderScript.create(getContext());
                    theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
                    tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
                    theIntrinsic.setInput(tmpIn);
                } catch (Exception e) {
                    if (e instanceof RSRuntimeException) {
                        BaseAction.logRsException(getContext(), (RSRuntimeException) e);
                    }
                    e.printStackTrace();
                }

                blurEditorGallery.setImageBitmap(bitmap);
                // The seek bar is reset to its midpoint and the blur rendered right away, so for a
                // maximum of 100 a new source appears at strength 0.5.
                blurEditorSeekBar.setProgress(blurEditorSeekBar.getMax() / 2);
                onProgressChanged(blurEditorSeekBar, blurEditorSeekBar.getMax() / 2, true);

            } catch (RSRuntimeException rsException) {
                HandledException.logHandledThrow("RSRuntimeException", rsException);
                rsException.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        }
    }

    /**
     * Stores the item and updates the shop prompt: null hides it, share-only shows the share
     * texts, a locked item shows the buy prompt, and an unlocked item hides it.
     */
    private void setCurrentBackgroundGroup(BackgroundItem backgroundGroup) {
        currentBackgroundItem = backgroundGroup;

        if (backgroundGroup == null) {
            // shopController is null until show runs, which happens when init reaches this through
            // updatePurchases.
            if (shopController != null)
                shopController.hide();
        } else {
            shopController.hideWaiter();

            if (backgroundGroup.isForShare()) {
                shopController.show();
                shopController.setPromptText(getContext().getString(R.string.edit_backgrounds_share_instagram_prompt));
                shopController.setButtonText(getContext().getString(R.string.edit_backgrounds_share_instagram_button));
            } else {
                if (!backgroundGroup.isFree()) {
                    shopController.show();
                    shopController.setPromptText(getContext().getString(R.string.edit_backgrounds_buy_prompt));

                    // An empty price means inventory has not arrived yet, so a waiter is shown
                    // until onInventoryGet fills the price and refreshes the prompt.
                    if (TextUtils.isEmpty(backgroundGroup.getPrice())) {
                        shopController.showWaiter();
                    } else {
                        final String buyFormate = getContext().getString(R.string.edit_backgrounds_buy_button);
                        final String price = String.format(buyFormate, backgroundGroup.getPrice());
                        shopController.setButtonText(price);
                    }
                } else {
                    shopController.hide();
                }
            }
        }
    }

    /**
     * Same prompt rules as setCurrentBackgroundGroup, applied to the selected frame.
     */
    private void setCurrentFrameItem(FrameItem frameItem) {
        currentFrameItem = frameItem;

        if (currentFrameItem == null) {
            if (shopController != null)
                shopController.hide();
        } else {
            shopController.hideWaiter();

            if (currentFrameItem.isForShare()) {
                shopController.show();
                shopController.setPromptText(getContext().getString(R.string.edit_backgrounds_share_instagram_prompt));
                shopController.setButtonText(getContext().getString(R.string.edit_backgrounds_share_instagram_button));
            } else {
                if (!currentFrameItem.isFree()) {
                    shopController.show();
                    shopController.setPromptText(getContext().getString(R.string.edit_backgrounds_buy_prompt));

                    if (TextUtils.isEmpty(currentFrameItem.getPrice())) {
                        shopController.showWaiter();
                    } else {
                        final String buyFormate = getContext().getString(R.string.edit_backgrounds_buy_button);
                        final String price = String.format(buyFormate, currentFrameItem.getPrice());
                        shopController.setButtonText(price);
                    }
                } else {
                    shopController.hide();
                }
            }
        }

    }

    /**
     * Clears image caches and rebuilds one thumbnail per pack in the current sorted order,
     * starting scrolled to the left; taps go to onClick's texture branch.
     */
    private void showBackgrounds() {
        try {
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
            subPanelView.removeAllViews();
            subPanelScroller.scrollTo(0, 0);
            LayoutInflater inflatter = LayoutInflater.from(getContext());
            TextureView view;
            LinearLayout.LayoutParams params;

            for (BackgroundItem item : packs) {
                view = (TextureView) inflatter.inflate(R.layout.view_edit_size_texture, null);
                view.setExecutorService(executorService);
                view.setBackgroundItem(item);
                view.setOnClickListener(this);

                params = getBackgroundItemLayoutParams();
                subPanelView.addView(view, params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ImageLoader.getInstance().getMemoryCache().clear();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    private void showWaiter() {
        waiter.setVisibility(VISIBLE);
    }

    /**
     * Handles the inventory answer for backgrounds and frames and retries failed queries.
     */
    private class BuyHeplerImpl extends BuyHelper {
        public BuyHeplerImpl(Activity activity) {
            super(activity);

        }

        /**
         * Re-queries after 10 s on the main looper, and again after each further failure.
         */
        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestInventory();
                }
            }, 10000);
        }

        /**
         * Fills prices from the SKU details and unlocks items whose purchase passes payload
         * verification, then recomputes bulk lock states and refreshes the prompt.
         */
        @Override
        protected void onInventoryGet(Inventory inventory) {
            super.onInventoryGet(inventory);

            for (BackgroundItem group : packs) {
                String systemName = group.getSku();
                if (!TextUtils.isEmpty(systemName)) {
                    SkuDetails details = inventory.getSkuDetails(systemName);
                    Purchase purchase = inventory.getPurchase(systemName);

                    if (details != null) {
                        String price = details.getPrice();
                        group.setPrice(price);
                        group.setPriceValue(details.getPriceDouble());
                        group.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }

                    if (purchase != null && !group.isFree()) {
                        if (buyHelper.verifyDeveloperPayload(purchase)) {
                            group.setFree(true);
                        }
                    }
                }
                // When both SKUs have details, the old SKU's price is written last and is the one
                // displayed.
                systemName = group.getSkuOld();
                if (!TextUtils.isEmpty(systemName)) {
                    SkuDetails details = inventory.getSkuDetails(systemName);
                    Purchase purchase = inventory.getPurchase(systemName);

                    if (details != null) {
                        String price = details.getPrice();
                        group.setPrice(price);
                        group.setPriceValue(details.getPriceDouble());
                        group.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }

                    if (purchase != null && !group.isFree()) {
                        if (buyHelper.verifyDeveloperPayload(purchase)) {
                            group.setFree(true);
                        }
                    }
                }
            }

            // Frames only carry a current SKU, so only that one is priced and verified.
            for (FrameItem group : framesAdapter.getItems()) {
                String systemName = group.getSku();
                if (!TextUtils.isEmpty(systemName)) {
                    SkuDetails details = inventory.getSkuDetails(systemName);
                    Purchase purchase = inventory.getPurchase(systemName);

                    if (details != null) {
                        String price = details.getPrice();
                        group.setPrice(price);
                        group.setPriceValue(details.getPriceDouble());
                        group.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }

                    if (purchase != null && !group.isFree()) {
                        if (buyHelper.verifyDeveloperPayload(purchase)) {
                            group.setIsFree(true);
                        }
                    }
                }
            }

            updatePurchases();
            setCurrentBackgroundGroup(currentBackgroundItem);
        }
    }

    private class AnimationSize extends Animation {
        float paddingMax = Utils.dpToPx(20, getContext());
        float marginBottom = getContext().getResources().getDimensionPixelSize(R.dimen.edit_subpanel_height);
        /**
         * Per side, how far the square rect from getRectWithProportionIside lies inside the center
         * view; the animation applies these distances as margins.
         */
        private RectF diffRect;

        public AnimationSize() {
            setDuration(ANIMATION_DURATION);

            RectF initRect = new RectF(0, 0, sizeCenterView.getWidth(), sizeCenterView.getHeight());

            RectF resultRect = new RectF(initRect);
            resultRect.top += paddingMax;
            resultRect.bottom += paddingMax;
            resultRect.right += paddingMax;
            resultRect.left += paddingMax;
            resultRect.bottom += marginBottom;
            resultRect = Utils.getRectWithProportionIside(initRect, 1f);

            diffRect = new RectF(resultRect.left - initRect.left, resultRect.top - initRect.top,
                    initRect.right - resultRect.right, initRect.bottom - resultRect.bottom);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sizeView.getLayoutParams();
            layoutParams.bottomMargin = (int) (diffRect.bottom * interpolatedTime);
            layoutParams.topMargin = (int) (diffRect.top * interpolatedTime);
            layoutParams.leftMargin = (int) (diffRect.left * interpolatedTime);
            layoutParams.rightMargin = (int) (diffRect.right * interpolatedTime);
            sizeView.setPadding(0, 0, 0, 0);
            sizeView.postInvalidate();
        }
    }
}
