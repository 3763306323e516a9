/*
 * Turns the edit screen's photo into a square composition and lets the user fill the space around
 * it with a plain colour, a blurred picture, a texture tile or a frame. show() attaches the panel
 * to the activity's centre view, creates the shop notice and the billing helper, and builds the
 * texture strip after a 250 ms delay. From then on the four switcher buttons go through onClick
 * into the switchTo methods, which change which sub-editor is visible. Blur work runs off the main
 * thread: a plain thread shrinks the source, setBlurBg prepares RenderScript, and the custom
 * executor blurs under blurLock, posting each result back to the main looper. Locked background
 * and frame items keep the shop notice visible and make onApplay open the shop instead of
 * applying, while onCancel recycles bitmaps and RenderScript objects under that same lock.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundFactory;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameFactory;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameItem;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.design.stickersView.ColorPaletteDialog;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.picker.AnimationData;
import com.torvirex.Camly.ui.picker.IAnimationData;
import com.torvirex.Camly.ui.picker.PickerActivity;
import com.torvirex.Camly.ui.picker.ScaleType;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.BitmapUtils;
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

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class SizeViewFragment extends FrameLayout implements View.OnClickListener, ShopNotifyController.OnShopNotifyClickListener, IBitmapLoadListener, SeekBar.OnSeekBarChangeListener, FramesAdapter.ClickListener {
    public static final String TAG = "SizeViewFragment";
    public static final int MIN_BLUR = 0;
    public static final double MAX_BLUR = 20;
    /**
     * Background items from BackgroundFactory, sorted free-first in init. The texture strip is
     * built from this list, and purchase checks flip the free flag on its items in place.
     */
    private List<BackgroundItem> packs;
    private LinearLayout subPanelView;
    private HorizontalScrollView subPanelScroller;
    /**
     * Horizontal list of frames, shown only while the frames switcher is selected.
     */
    private RecyclerView subPanelFrames;
    private FramesAdapter framesAdapter;
    /**
     * The square image being edited. Its background holds the chosen colour, blur or texture
     * drawable, and its getAction() produces what onApplay commits.
     */
    private ImageViewTouchScaledSquare sizeView;
    private View sizeCenterView;
    private View toolbarView;
    private View cancelView;
    private View applayView;

    private View blurEditorLayout;
    private ImageView blurEditorGallery;
    private CustomSeekBar blurEditorSeekBar;
    private View colorEditorLayout;
    private ImageView colorEditorButton;
    private ImageView colorEditorPalette;
    private View colorPin;
    /**
     * Spinner over the blur editor. switchToBlur reads its visibility as a busy flag, so a second
     * tap does not start another loader thread while one is still preparing the source.
     */
    private View waiterBlur;

    private ImageView switcherColor;
    private ImageView switcherBlur;
    private ImageView switcherTexture;
    private ImageView switcherFrame;

    /**
     * Current plain colour, starting as white. It is reapplied whenever colour mode is entered,
     * and it is the fallback background when a texture drawable cannot be built.
     */
    private int colorBg = Color.WHITE;
    private EditActivity activity;
    /**
     * Source image for the blur, owned by this panel. setBlurBg replaces it and recycles the
     * previous one, and the blur job may swap it for a half-size copy on out-of-memory; both
     * happen under blurLock.
     */
    private Bitmap bitmapForBlur;

    /**
     * Texture tile to re-click when texture mode is entered again. It starts as the first tile
     * built in showBackgrounds and afterwards points to the last tile whose drawable was created.
     */
    private TextureView firstTextureView;
    private BackgroundFactory backgroundFactory;
    private ShopNotifyControllerBackgrounds shopController;
    private BackgroundItem currentBackgroundItem;
    private FrameItem currentFrameItem;
    private View waiter;
    private ImageView headerAytoLayoutView;
    /**
     * Analytics screen name for the active mode; onApplay tracks it with ".Apply" appended.
     */
    private String currentScreenName = "android.camly.ui.edit.NoCrop.Colors";
    /**
     * Subtracted from the palette's window position so the colour pin's top margin is computed in
     * the panel's coordinates rather than the window's.
     */
    private int statusbarHeight;
    private BuyHeplerImpl buyHelper;
    /**
     * Main-looper handler that carries only the inventory retries, so onCancel can drop every
     * pending retry with one removeCallbacksAndMessages(null).
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Picks the background colour from the palette image under the finger. The touch x inside the
     * padded content area is mapped to a bitmap column, and the pixel is read from the bitmap's
     * middle row. For example, with a 300 px view, 10 px padding on each side and a 560 px wide
     * bitmap, a touch at x=150 gives (150-10)/280*560 = 280.
     */
    private View.OnTouchListener colorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            float pickX = (event.getX() - v.getPaddingLeft()) / (float) (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) * bitmap.getWidth();

            // Touches on the padding or past the edges give a column of 0 or less, or of the
            // bitmap width or more. Those touches are skipped, so getPixel is only called with an
            // index inside the bitmap.
            if (pickX > 0 && pickX < bitmap.getWidth()) {
                colorBg = bitmap.getPixel((int) pickX, bitmap.getHeight() / 2);
                sizeView.setBackgroundColor(colorBg);
                colorPin.setVisibility(VISIBLE);
                ((FrameLayout.LayoutParams) colorPin.getLayoutParams()).leftMargin = (int) event.getX() - colorEditorPalette.getPaddingLeft();
                // The pin's top margin places it above the palette. It is the palette's window y,
                // minus the status bar height and the pin's own height, plus the palette's top
                // padding, minus a further 45 dp.
                int[] loc = new int[2];
                colorEditorPalette.getLocationInWindow(loc);
                ((FrameLayout.LayoutParams) colorPin.getLayoutParams()).topMargin = loc[1] - statusbarHeight - colorPin.getHeight() + colorEditorPalette.getPaddingTop() - (int) Utils.dpToPx(45, getContext());
                ((ImageView) colorPin).setImageDrawable(new ColorDrawable(colorBg));
                colorPin.invalidate();
                colorPin.getParent().requestLayout();
            }

            // The pin is hidden when the gesture ends, is cancelled or moves outside. Returning
            // true keeps the move events arriving so the colour updates while dragging.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
                colorPin.setVisibility(GONE);
            }

            return true;
        }
    };
    /**
     * Initial image options. onBlurUrlSelected replaces this field with options that skip both
     * caches.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    /**
     * Runs the blur jobs posted by setBitmapBlur. It is started here, restarted by setBitmapBlur
     * if it was stopped, and stopped in onCancel.
     */
    private ExecutorCustom executor = new ExecutorCustom();

    public SizeViewFragment(Context context) {
        super(context);
        init();
    }

    public SizeViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Gate checked at the top of onClick. It is cleared while the scale animation runs, while an
     * apply is in progress and once the panel starts closing.
     */
    private boolean isClickable = true;

    /**
     * Builds the panel from its layout and wires every listener. packs must be loaded before
     * updatePurchases and the sort so the free flags are settled before ordering. subPanelView
     * must be looked up first because updatePurchases walks its children, though at this point it
     * has none. shopController is still null here, so the shop notice refresh inside
     * updatePurchases does nothing.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_size, this);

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

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.up);
        toolbarView.startAnimation(animation);

        backgroundFactory = new BackgroundFactory();
        packs = backgroundFactory.getBackgrounds();

        // Free flags from settings and stored old-sku purchases are applied before sorting, so
        // items unlocked this way already sort among the free ones.
        updatePurchases();
        sortPurchasesByFree();

        executor.start();
        statusbarHeight = Utils.getStatusBarHeight(getContext());

        subPanelFrames.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false));

        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();

        subPanelFrames.setItemAnimator(defaultItemAnimator);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        subPanelFrames.setHasFixedSize(true);

        framesAdapter = new FramesAdapter();
        // The adapter's list is the same one that updatePurchasesFrame and onInventoryGet later
        // mark as free.
        framesAdapter.setItems(new FrameFactory().getFramesWithPurchases(getContext()));
        framesAdapter.setClickListener(this);

        subPanelFrames.setAdapter(framesAdapter);
    }

    /**
     * Shrinks sizeView with AnimationSize and blocks clicks until the final frame, the one where
     * interpolatedTime is exactly 1.
     */
    private void animateScaleDown() {
        isClickable = false;
        AnimationSize animation = new AnimationSize() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (interpolatedTime == 1) {
                    isClickable = true;
                }
            }
        };
        sizeView.startAnimation(animation);
    }

    private void showWaiter() {
        waiter.setVisibility(VISIBLE);
    }

    private void hideWaiter() {
        waiter.setVisibility(GONE);
    }

    /**
     * Consumes every touch that reaches the panel itself, so nothing passes through to the
     * activity views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Clearing currentBackgroundItem before the notice refresh means a locked texture chosen
     * earlier no longer keeps the shop notice visible. A locked frame still can.
     */
    private void switchToColor() {
        waiterBlur.setVisibility(GONE);
        currentBackgroundItem = null;
        switcherBlur.setSelected(false);
        switcherColor.setSelected(true);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(false);
        updateShopControllerVisibility();
        subPanelFrames.setVisibility(GONE);

        if (colorEditorLayout != null) {
            colorEditorLayout.setVisibility(View.VISIBLE);
            sizeView.setBackgroundColor(colorBg);
        }
        if (blurEditorLayout != null) {
            blurEditorLayout.setVisibility(GONE);
        }
    }

    /**
     * Switcher states change even if a load is already running. The early return on a visible
     * spinner then stops a second loader thread from starting for repeated taps.
     */
    private void switchToBlur() {
        currentBackgroundItem = null;
        switcherBlur.setSelected(true);
        switcherColor.setSelected(false);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(false);

        if (waiterBlur.getVisibility() == VISIBLE) return;

        waiterBlur.setVisibility(VISIBLE);
        updateShopControllerVisibility();
        subPanelFrames.setVisibility(GONE);

        if (blurEditorLayout != null) {
            blurEditorLayout.setVisibility(View.VISIBLE);

            // Runs on its own thread. It reads the photo currently shown in sizeView and scales a
            // copy toward blurImageSize for use as the blur source.
            Runnable loader1 = new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap src = ((BitmapDrawable) sizeView.getDrawable()).getBitmap();
                        RectF rectF = new RectF(0, 0, src.getWidth(), src.getHeight());
                        RectF rectFScreen = blurImageSize;
                        // shrink the target size step by step until the scaled copy fits into memory
                        for (int i = 1; i < 50; i++) {
                            try {
                                RectF rectF2;
                                // The divisor i shrinks the 1000x1000 target. For example, i=1
                                // asks for 1000x1000, i=2 for 500x500 and i=4 for 250x250, before
                                // the rect is adjusted against the source's own bounds.
                                rectF2 = new RectF(0, 0, rectFScreen.width() / i, rectFScreen.height() / i);
                                rectF2 = SizedBitmapDrawable.coumpureExternalRect(rectF2, rectF);
                                Bitmap finalBitmap = Bitmap.createScaledBitmap(src, (int) rectF2.width(), (int) rectF2.height(), true);
                                // The result is handed over only if blur mode is still selected
                                // when the main thread runs it, so a late result arriving after a
                                // switch to another mode is not used. blurImageUri is cleared to
                                // mark that the source came from the photo itself, not from a
                                // picked image.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (switcherBlur.isSelected()) {
                                            blurImageUri = null;
                                            setBlurBg(finalBitmap);
                                        }
                                    }
                                });
                                return;
                            } catch (final OutOfMemoryError ex) {
                                System.gc();
                                Log.e(TAG, "blur create : scale down to scale=" + i);
                            } catch (Throwable e){
                                Log.e(TAG, "blur create : scale down to scale=" + i);
                                e.printStackTrace();
                            }
                        }
                        // Reached only when all 49 divisors failed, so the spinner has to be
                        // hidden here; on success it is hidden by the blur job's own post.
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
            Thread thread = new Thread(loader1);
            thread.start();
        }
        if (colorEditorLayout != null) {
            colorEditorLayout.setVisibility(GONE);
        }
    }

    private void choiceImage() {
        IAnimationData animationData = new AnimationData(sizeView, ScaleType.CENTER_CROP);
        PickerActivity.show(Utils.getBaseActivity(getContext()), animationData, new Function3<String, Intent, Integer, Unit>() {
            @Override
            public Unit invoke(String path, Intent data, Integer rotation) {
                if (path.startsWith("/")) {
                    path = "file://" + path;
                }
                onBlurUrlSelected(path, data, animationData, rotation);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Dispatches on which view was clicked, compared by identity. Every branch is an independent
     * if, and a click while the gate is closed is dropped entirely.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            close();
        }

        // The header button added by initHeaderAutoLayoutButton resets the image's zoom and
        // position.
        if (headerAytoLayoutView == v) {
            sizeView.restoreScale();
        }

        if (blurEditorGallery == v) {
            choiceImage();
        }

        if (colorEditorButton == v) {
            // Colour dialog seeded with the current colour. Fully transparent and 0x00FFFFFF,
            // which is white with zero alpha, are both turned into opaque white before being
            // stored.
            ColorPaletteDialog colorPaletteDialog = new ColorPaletteDialog(getContext()) {
                @Override
                protected void updateColor(int color) {
                    if (color == Color.TRANSPARENT || color == 0xff_ff_ff) {
                        color = Color.WHITE;
                    }
                    colorBg = color;
                    sizeView.setBackgroundColor(colorBg);
                }
            };
            colorPaletteDialog.setColor(colorBg);
            colorPaletteDialog.show();
        }

        // A texture tile was tapped. The old background's bitmap, or its texture drawable, is
        // recycled first, and a new drawable sized to sizeView's width is built from the tile.
        if (v instanceof TextureView) {
            if (sizeView.getBackground() instanceof BitmapDrawable) {
                Bitmap oldBm = ((BitmapDrawable) sizeView.getBackground()).getBitmap();
                if (oldBm != null) {
                    oldBm.recycle();
                }
            }
            if (sizeView.getBackground() instanceof TextureDrawable) {
                ((TextureDrawable) sizeView.getBackground()).recycle();
            }

            try {
                Drawable d = ((TextureView) v).getDrawableTexture(sizeView.getWidth());
                sizeView.setBackgroundDrawable(d);
                // The item and the remembered tile change only if the drawable was built. On
                // failure the previous selection is kept, over the plain colour, since the old
                // background was recycled above.
                currentBackgroundItem = (BackgroundItem) v.getTag();
                firstTextureView = ((TextureView) v);
            } catch (Throwable e) {
                e.printStackTrace();
                sizeView.setBackgroundColor(colorBg);
            }

            // A locked item that has a sku or an old sku is checked again with the purchase
            // manager. If either id is owned, the item is unlocked in place. An item with neither
            // id is left as it is.
            if (currentBackgroundItem != null) {
                BackgroundItem item = currentBackgroundItem;
                if (!TextUtils.isEmpty(item.getSku()) || !TextUtils.isEmpty(item.getSkuOld())) {
                    if (!item.isFree()) {
                        PurchaseManager manager = new PurchaseManager(activity);
                        boolean purchased;
                        boolean purchasedOld;
                        purchased = manager.isPurchased(item.getSku());
                        purchasedOld = manager.isPurchased(item.getSkuOld());
                        if (purchased || purchasedOld) {
                            item.setFree(true);
                        }
                    }
                }
            }

            // Stores the item and refreshes the shop notice with its possibly updated free flag.
            setCurrentBackgroundGroup(currentBackgroundItem);

            // A tile that is still locked, or that requires sharing, also triggers the notice's
            // denial prompt.
            if (currentBackgroundItem != null && (!currentBackgroundItem.isFree() || currentBackgroundItem.isForShare())) {
                shopController.showDenay();
            }
        }

        // Each switcher changes mode, reports the screen to analytics and records the name that
        // onApplay later tracks with ".Apply".
        if (v == switcherBlur) {
            switchToBlur();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Blur");
            currentScreenName = "android.camly.ui.edit.NoCrop.Blur";
        }

        if (v == switcherColor) {
            switchToColor();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Colors");
            currentScreenName = "android.camly.ui.edit.NoCrop.Colors";
        }

        if (v == switcherTexture) {
            switchToTexture();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Textures");
            currentScreenName = "android.camly.ui.edit.NoCrop.Textures";
        }

        if (v == switcherFrame) {
            switchToFrames();
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Frames");
            currentScreenName = "android.camly.ui.edit.NoCrop.Frames";
        }
    }

    /**
     * Called by FramesAdapter. The frame is drawn on sizeView at once, even when it is locked. A
     * locked frame with a sku is unlocked if the purchase manager reports it owned. A frame that
     * is still locked or requires sharing shows the denial prompt.
     */
    @Override
    public void onClick(FrameItem frameItem) {
        sizeView.setFrame(frameItem);
        currentFrameItem = frameItem;
        if (currentFrameItem != null && !currentFrameItem.isFree()
                && !TextUtils.isEmpty(currentFrameItem.getSku())
                && new PurchaseManager(activity).isPurchased(currentFrameItem.getSku())) {
            currentFrameItem.setIsFree(true);
        }
        setCurrentFrameItem(currentFrameItem);
        if (currentFrameItem != null && (!currentFrameItem.isFree() || currentFrameItem.isForShare())) {
            shopController.showDenay();
        }
    }

    /**
     * Does not clear currentBackgroundItem, so a locked texture picked earlier still counts toward
     * the shop notice while frames are shown.
     */
    private void switchToFrames() {
        waiterBlur.setVisibility(GONE);
        switcherBlur.setSelected(false);
        switcherColor.setSelected(false);
        switcherTexture.setSelected(false);
        switcherFrame.setSelected(true);

        colorEditorLayout.setVisibility(GONE);
        blurEditorLayout.setVisibility(GONE);
        subPanelFrames.setVisibility(VISIBLE);
        updateShopControllerVisibility();
    }

    /**
     * Entering texture mode re-clicks the remembered tile through performClick. That goes through
     * onClick, so it is ignored while isClickable is false, and otherwise it rebuilds that tile's
     * drawable and sets currentBackgroundItem again.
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

        if (firstTextureView != null) {
            firstTextureView.performClick();
        }
    }

    /**
     * Without a subscription, a locked or share-only background is handled first, then a frame,
     * and either one redirects to onShopNotifyClick instead of applying. Clicks are blocked during
     * the apply. On success the action is added to history, the activity receives the new bitmap
     * and the panel closes. A null or recycled result, an out-of-memory error or any other error
     * re-enables clicks and clears the image and SVG caches so the user can retry.
     */
    private void onApplay() {
        if (!InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            if (currentBackgroundItem != null && (currentBackgroundItem.isForShare() || !currentBackgroundItem.isFree())) {
                this.onShopNotifyClick();
                return;
            }
            if (currentFrameItem != null && (currentFrameItem.isForShare() || !currentFrameItem.isFree())) {
                this.onShopNotifyClick();
                return;
            }
        }

        // currentScreenName starts out non-empty, so the fallback name is only used if that field
        // is ever emptied.
        if (TextUtils.isEmpty(currentScreenName)) {
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Colors.Apply");
        } else {
            GoogleAnalyticsUtils.getInstance(activity).trackScreen(currentScreenName + ".Apply");
        }
        isClickable = false;
        try {
            activity.clearFingerMaskCache();
            BaseAction action = sizeView.getAction();
            // The action built from sizeView is applied to sizeView's bitmap. The same action
            // object is stored in history, so history can replay it later.
            Bitmap bitmap = action.apply(sizeView.getBitmap());

            if (bitmap != null && !bitmap.isRecycled()) {
                activity.getHistory().addAction(action);
                activity.setBitmap(bitmap);
                close();
            }else {
                isClickable = true;
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();
            }
        } catch (final OutOfMemoryError ex) {
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        } catch (Throwable e){
            Log.e(TAG, "applay", e);
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    private void close() {
        onCancel();
    }

    /**
     * Tears the panel down, and relies on show() having set activity and shopController. The order
     * matters: clicks are blocked first, then the panel leaves its parent and the header button
     * and result listener are removed. The executor is stopped and the inventory retries are
     * cancelled before the blur resources are freed under blurLock, so a blur job cannot be using
     * them at the same moment.
     */
    private void onCancel() {
        shopController.remove();
        isClickable = false;
        if (this.getParent() instanceof ViewGroup) {
            sizeView.setImageDrawable(null);
            ((ViewGroup) this.getParent()).removeView(this);
        }
        activity.getHeaderLayout().removeView(headerAytoLayoutView);
        activity.setBackAndShareVisibility(VISIBLE);
        activity.removeOnActivityResult(onImagePickListener);
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();
        hideWaiter();
        executor.stop();
        retryHandler.removeCallbacksAndMessages(null);
        synchronized (blurLock) {
        if (bitmapForBlur != null && !bitmapForBlur.isRecycled()) {
        	bitmapForBlur.recycle();
        }
        if (sizeView.getBackground() instanceof SizedBitmapDrawable) {
            ((SizedBitmapDrawable) sizeView.getBackground()).recycle();
        }
        if (sizeView.getBackground() instanceof TextureDrawable) {
            ((TextureDrawable) sizeView.getBackground()).recycle();
        }
        // Frees the images held by the texture tiles in the strip.
        if (subPanelView != null) {
            for (int i = 0, length = subPanelView.getChildCount(); i < length; i++) {
                View v = subPanelView.getChildAt(i);
                if (v instanceof ImageView) {
                    Utils.resycleView((ImageView) v);
                }
            }
        }

        // RenderScript teardown is wrapped so that an error while destroying one object is only
        // printed and does not escape from onCancel.
        try {
            Utils.resycle(outputBitmap);
            Utils.resycle(inputBitmap);
        if (rs != null) {
            rs.destroy();
        }
        if (tmpIn != null) {
            tmpIn.destroy();
        }
        if (tmpOut != null) {
            tmpOut.destroy();
        }
        if (theIntrinsic != null) {
            theIntrinsic.destroy();
        }}catch (Throwable ex){
            ex.printStackTrace();
        }
        }

    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Shows a new bitmap and resets the zoom to its initial state for that image.
     */
    public void setBitmap(Bitmap bitmap) {
        sizeView.setImageBitmap(bitmap);
        sizeView.restoreScaleInit();
    }


    /**
     * Entry point. The activity must be set before setBitmap, and shopController before
     * switchToColor, so the notice refresh has a controller to act on. buyHelper is created before
     * requestInventory uses it. packs.get(0) requires at least one background item. If the
     * activity has no bitmap yet, the waiter stays up until onBitmapLoadedComplete.
     */
    public void show(EditActivity editActivity) {
        setActivity(editActivity);
        setBitmap(editActivity.getBitmap());
        editActivity.getCenterView().addView(this);
        editActivity.setBackAndShareVisibility(GONE);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.shopController = new ShopNotifyControllerBackgrounds();
        this.shopController.setPanel(this);
        this.shopController.show(editActivity.getMainLayout());
        this.shopController.setOnShopNotifyClickListener(this);

        // The texture strip is built 250 ms after show, on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showBackgrounds();
            }
        }, 250);

        currentBackgroundItem = packs.get(0);
        switchToColor();

        buyHelper = new BuyHeplerImpl(activity);
        buyHelper.onCreate();

        requestInventory();

        initHeaderAutoLayoutButton(editActivity);
        if (editActivity.getBitmap() == null) {
            showWaiter();
        }
        editActivity.addOnActivityResult(onImagePickListener);
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.NoCrop.Colors");
    }

    /**
     * Inflates the button into the activity's header, outside this panel, which is why onCancel
     * removes it from the header explicitly.
     */
    private void initHeaderAutoLayoutButton(EditActivity editActivity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_size_auto_layout, editActivity.getHeaderLayout());
        headerAytoLayoutView = (ImageView) editActivity.getHeaderLayout().findViewById(R.id.grid_switcher);
        headerAytoLayoutView.setOnClickListener(this);
    }

    /**
     * Collects both the current and the old sku of every background pack, skipping empty ones, and
     * asks for an inventory with details. Frame skus are not added, and a sku shared by two packs
     * is added twice.
     */
    private void requestInventory() {
        List<String> skus = new ArrayList<>();
        for (BackgroundItem pack : this.packs) {
            String sku = pack.getSku();
            if (!TextUtils.isEmpty(sku))
                skus.add(sku);
            String skuOld = pack.getSkuOld();
            if (!TextUtils.isEmpty(skuOld))
                skus.add(skuOld);
        }
        buyHelper.getInventory(true, skus);
    }

    /**
     * Rebuilds the whole strip from packs, scrolled back to the start. Each tile gets the shared
     * computation scheduler and its item, and clicks land in onClick. firstTextureView is set only
     * if it is still null, so a rebuild keeps the tile remembered earlier. On any failure the
     * caches are cleared and the strip may be left partly built.
     */
    private void showBackgrounds() {
        try {
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
            subPanelView.removeAllViews();
            subPanelScroller.scrollTo(0, 0);
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            for (BackgroundItem panelPack : this.packs) {
                TextureView v = (TextureView) inflater.inflate(R.layout.view_edit_size_texture, null);
                v.setExecutorService(executorService);
                v.setBackgroundItem(panelPack);
                v.setOnClickListener(this);
                if (firstTextureView == null) {
                    firstTextureView = v;
                }
                LinearLayout.LayoutParams lp = getBackgroundItemLayoutParams();
                subPanelView.addView(v, lp);
            }
        } catch (Throwable e){
            e.printStackTrace();
            ImageLoader.getInstance().getMemoryCache().clear();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    /**
     * Each tile is 45x45 dp with zero margins, placed at the left and vertically centred.
     */
    private LinearLayout.LayoutParams getBackgroundItemLayoutParams() {
        int height = (int) Utils.dpToPx(45, getContext());
        int width = (int) Utils.dpToPx(45, getContext());
        int margin = (int) Utils.dpToPx(0, getContext());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(margin, margin, margin, margin);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        return lp;
    }

    /**
     * Unlocks every pack if any global flag holds: all free, products free, the backgrounds pack
     * bought, or the upgrade banner bought. Otherwise only packs whose old sku is owned are
     * unlocked. Flags are only ever set to true here, never reset. Afterwards the strip is redrawn
     * and the notice and frames are refreshed.
     */
    public void updatePurchases() {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        // Non-short-circuit | evaluates every settings getter, even when an earlier one is already
        // true.
        boolean ifAllFree = settings.isAllFree() | settings.isProductsFree() | settings.isPurchased("backgrounds_pack");
        ifAllFree = (settings.getUpgradeBannerModel() != null ? settings.getUpgradeBannerModel().isBuyed() : false) | ifAllFree;

        PurchaseManager manager = new PurchaseManager(getContext());
        for (BackgroundItem item : this.packs) {
            if (ifAllFree) {
                item.setFree(true);
                continue;
            }

            String sku = item.getSkuOld();
            if (!TextUtils.isEmpty(sku)) {
                if (manager.isPurchased(sku)) {
                    item.setFree(true);
                }
            }
        }
        for (int i = 0, length = subPanelView.getChildCount(); i < length; i++) {
            subPanelView.getChildAt(i).invalidate();
            subPanelView.getChildAt(i).requestLayout();
        }
        subPanelView.invalidate();
        subPanelScroller.invalidate();
        subPanelView.requestLayout();
        subPanelScroller.requestLayout();
        setCurrentBackgroundGroup(currentBackgroundItem);

        updatePurchasesFrame();
    }

    /**
     * Only the blanket unlock is applied to frames here. Single frame purchases are picked up in
     * onClick(FrameItem) and onInventoryGet. The adapter is then notified so the lock badges can
     * redraw.
     */
    private void updatePurchasesFrame() {
        if (framesAdapter == null) return;
        List<FrameItem> frames = framesAdapter.getItems();
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        boolean ifAllFree = settings.isAllFree() | settings.isProductsFree() | settings.isPurchased("frames_pack");
        ifAllFree = (settings.getUpgradeBannerModel() != null ? settings.getUpgradeBannerModel().isBuyed() : false) | ifAllFree;

        PurchaseManager manager = new PurchaseManager(getContext());
        for (FrameItem item : frames) {
            if (ifAllFree) {
                item.setIsFree(true);
                continue;
            }
        }

        setCurrentFrameItem(currentFrameItem);
        framesAdapter.notifyDataSetChanged();
    }

    /**
     * Collections.sort is stable, so free packs keep their factory order among themselves, and so
     * do paid packs.
     */
    private void sortPurchasesByFree() {
        Collections.sort(this.packs, new PacksComparator());
    }

    /**
     * Both setters store the item and then refresh the shop notice, so callers never need a
     * separate refresh.
     */
    private void setCurrentBackgroundGroup(BackgroundItem currentBackgroundItem) {
        this.currentBackgroundItem = currentBackgroundItem;
        updateShopControllerVisibility();
    }
    private void setCurrentFrameItem(FrameItem currentFrameItem) {
        this.currentFrameItem = currentFrameItem;
        updateShopControllerVisibility();
    }

    /**
     * Does nothing before show() creates the controller. With no subscription, a locked or
     * share-only background is checked first, then the frame, and either one shows the notice. In
     * every other case the notice is hidden.
     */
    private void updateShopControllerVisibility() {
        if (shopController != null && getContext() != null) {
            if (!InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                if (currentBackgroundItem != null &&
                        (
                                currentBackgroundItem.isForShare() || !currentBackgroundItem.isFree()
                        )
                ) {
                    shopController.show();
                    return;
                }
                if (currentFrameItem != null &&
                        (
                                currentFrameItem.isForShare() || !currentFrameItem.isFree()
                        )
                ) {
                    shopController.show();
                    return;
                }
            }
            shopController.hide();
        }
    }

    /**
     * Background takes priority over frame, and share takes priority over buy. If neither item is
     * locked, the click does nothing.
     */
    @Override
    public void onShopNotifyClick() {
        if (currentBackgroundItem != null) {
            if (currentBackgroundItem.isForShare()) {
                shopController.shareInstagram(currentBackgroundItem);
                return;
            }
            if (!currentBackgroundItem.isFree()) {
                shopController.buyPack(currentBackgroundItem, currentBackgroundItem.getSku(), null);
                return;
            }
        }
        if (currentFrameItem != null) {
            if (currentFrameItem.isForShare()) {
                shopController.shareInstagram(currentFrameItem);
                return;
            }
            if (!currentFrameItem.isFree()) {
                shopController.buyPack(currentFrameItem, currentFrameItem.getSku(), null);
                return;
            }
        }
    }

    /**
     * Orders free packs before paid ones, and treats two free or two paid packs as equal. For
     * example, paid A, free B and paid C sort to B, A, C.
     */
    private class PacksComparator implements Comparator<BackgroundItem> {

        @Override
        public int compare(BackgroundItem pack1, BackgroundItem pack2) {
            boolean free1 = pack1.isFree();
            boolean free2 = pack2.isFree();

            if (free1 == free2) return 0;
            if (free1 && !free2) return -1;
            if (!free1 && free2) return 1;

            return 0;
        }

    }

    private class BuyHeplerImpl extends BuyHelper {
        public BuyHeplerImpl(AppCompatActivity activity) {
            super(activity);
        }

        /**
         * Retries every 10 s on the main looper for as long as queries keep failing, until the
         * panel closes.
         */
        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SizeViewFragment.this.requestInventory();
                }
            }, 10000);
        }

        /**
         * Copies prices from the store and unlocks items whose purchase passes
         * verifyDeveloperPayload. For a pack with both ids, the old sku's price is written last
         * and replaces the one from the current sku. Frames are matched on their current sku only.
         * updatePurchases then re-applies the settings-based unlocks and redraws the strip, and
         * the notice is refreshed again.
         */
        @Override
        protected void onInventoryGet(Inventory inventory) {
            super.onInventoryGet(inventory);
            for (BackgroundItem item : SizeViewFragment.this.packs) {
                String sku = item.getSku();
                if (!TextUtils.isEmpty(sku)) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    Purchase purchase = inventory.getPurchase(sku);
                    if (details != null) {
                        item.setPrice(details.getPrice());
                        item.setPriceValue(details.getPriceDouble());
                        item.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }
                    if (purchase != null && !item.isFree() && SizeViewFragment.this.buyHelper.verifyDeveloperPayload(purchase)) {
                        item.setFree(true);
                    }
                }
                String skuOld = item.getSkuOld();
                if (!TextUtils.isEmpty(skuOld)) {
                    SkuDetails details = inventory.getSkuDetails(skuOld);
                    Purchase purchase = inventory.getPurchase(skuOld);
                    if (details != null) {
                        item.setPrice(details.getPrice());
                        item.setPriceValue(details.getPriceDouble());
                        item.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }
                    if (purchase != null && !item.isFree() && SizeViewFragment.this.buyHelper.verifyDeveloperPayload(purchase)) {
                        item.setFree(true);
                    }
                }
            }
            for (FrameItem item : SizeViewFragment.this.framesAdapter.getItems()) {
                String sku = item.getSku();
                if (!TextUtils.isEmpty(sku)) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    Purchase purchase = inventory.getPurchase(sku);
                    if (details != null) {
                        item.setPrice(details.getPrice());
                        item.setPriceValue(details.getPriceDouble());
                        item.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }
                    if (purchase != null && !item.isFree() && SizeViewFragment.this.buyHelper.verifyDeveloperPayload(purchase)) {
                        item.setIsFree(true);
                    }
                }
            }
            SizeViewFragment.this.updatePurchases();
            SizeViewFragment.this.setCurrentBackgroundGroup(SizeViewFragment.this.currentBackgroundItem);
        }
    }

    /**
     * The request code matched in onImagePickListener, and the duration in ms of AnimationSize.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1964;
    private static final int ANIMATION_DURATION = 125;
    /**
     * Registered in show() and removed in onCancel. It handles only a successful result for this
     * request code, turns the returned URI into a path, and shows a toast when no URI came back.
     */
    private EditActivity.OnActivityResultListener onImagePickListener = new EditActivity.OnActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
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
     * Rx computation scheduler handed to each texture tile in showBackgrounds.
     */
    public Scheduler executorService = Schedulers.computation();
    /**
     * The most recently scheduled blur job, kept so a newer request can remove it from the
     * executor before it runs.
     */
    private Runnable blurRunnable;

    /**
     * RenderScript state for the current blur source. setBlurBg recreates it for each new source,
     * onCancel destroys it, and both do so under blurLock.
     */
    private RenderScript rs;
    private ScriptIntrinsicBlur theIntrinsic;
    private Allocation tmpIn;
    private Allocation tmpOut;
    private Bitmap inputBitmap;
    private Bitmap outputBitmap;
    private final Object blurLock = new Object();
    /**
     * Upper bound for blur sources, 1000x1000. It is used as the load target for picked images and
     * as the starting size for the photo-derived source.
     */
    private static final RectF blurImageSize = new RectF(0, 0, 1000, 1000);
    /**
     * Address of the picked blur image, or null when the blur comes from the photo. It is passed
     * to each SizedBitmapDrawable and exposed through getBlurImageUri.
     */
    private String blurImageUri = null;

    private void onBlurUrlSelected(String url, Intent data) {
        onBlurUrlSelected(url, data, null, 0);
    }

    private void onBlurUrlSelected(String url, Intent data, final IAnimationData animationData, final Integer rotation) {
        if (TextUtils.isEmpty(url)) return;
        if (url.startsWith("/")) url = "file://" + url;
        final String webPath = url;
        ImageSize targetSize = new ImageSize((int) blurImageSize.width(), (int) blurImageSize.height());
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .extraForDownloader("initialLoadCollage")
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().loadImage(webPath, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                final Bitmap loadedImageFinal;
                if (rotation == null || rotation == 0 || rotation == 360) {
                    loadedImageFinal = loadedImage;
                } else {
                    loadedImageFinal = BitmapUtils.rotateBitmap(loadedImage, rotation);
                }
                // A null or recycled result counts as a failed load. Otherwise the image becomes
                // the blur source, and its address is stored after setBlurBg returns.
                Function0 action = () -> {
                    if (loadedImageFinal == null || loadedImageFinal.isRecycled()) {
                        onLoadingFailed(imageUri, view, null);
                    } else {
                        setBlurBg(loadedImageFinal);
                        blurImageUri = imageUri;
                    }
                    return Unit.INSTANCE;
                };

                if (animationData == null) {
                    action.invoke();
                }
                if (animationData != null) {
                    animationData.setDisplayAction(action);
                    animationData.onImageLoadedByBack();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                toastImageNotLoaded();
            }

            private void toastImageNotLoaded() {
                Toast.makeText(activity, R.string.edit_dialog_image_not_loaded_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ignores a null or recycled bitmap. Under blurLock it takes ownership of the bitmap, recycles
     * the previous source and rebuilds the RenderScript blur with an output copy. If RenderScript
     * setup fails, the fields it had not recreated stay null and setBitmapBlur falls back to
     * Blur.blur. The seek bar is then reset to its middle.
     */
    private void setBlurBg(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;

        synchronized (blurLock) {
        if (bitmapForBlur != null) {
            bitmapForBlur.recycle();
        }

        bitmapForBlur = bitmap;
        try {
            inputBitmap = bitmapForBlur;

            outputBitmap = Bitmap.createBitmap(inputBitmap);
            try {
                    // Old RenderScript objects are destroyed before new ones are created, so only
                    // one set is alive at a time. Each field is nulled so a failed create cannot
                    // leave a destroyed object behind.
                    if (theIntrinsic != null) { theIntrinsic.destroy(); theIntrinsic = null; }
                    if (tmpIn != null) { tmpIn.destroy(); tmpIn = null; }
                    if (tmpOut != null) { tmpOut.destroy(); tmpOut = null; }
                    if (rs != null) { rs.destroy(); rs = null; }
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
            blurEditorSeekBar.setProgress(blurEditorSeekBar.getMax() / 2);
            // SeekBar.setProgress reports fromUser as false, which onProgressChanged ignores.
            // Passing true here forces a blur at the new half-way position, for example power 0.5
            // and radius 12.5.
            onProgressChanged(blurEditorSeekBar, blurEditorSeekBar.getMax() / 2, true);
        } catch (RSRuntimeException ex){
            HandledException.logHandledThrow("RSRuntimeException", ex);
            ex.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        }
    }

    /**
     * Only the back key's down event is handled, and it closes the panel. Every other key event
     * returns false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
        }
        return false;
    }

    public String getBlurImageUri() {
        return blurImageUri;
    }

    /**
     * Shows the activity's bitmap once it has finished loading and hides the waiter that show()
     * put up when no bitmap was ready yet.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        hideWaiter();
    }

    /**
     * Schedules a blur of strength power, from 0 to 1, mapped to a radius of power*25. For
     * example, progress 50 of 100 gives radius 12.5. Any pending job is removed first, so only the
     * newest request runs.
     */
    private void setBitmapBlur(final double power, int delay) {
        if (executor == null) {
            return;
        }
        if (!executor.isStarted()) {
            executor.start();
        }
        executor.removeRunnable(blurRunnable);
        blurRunnable = new Runnable() {
            @Override
            public void run() {
                // on out of memory the source is halved and the blur retried
                synchronized (blurLock) {
                // Up to 11 attempts. A success posts the result and returns. Each out-of-memory
                // error halves the source before the next attempt.
                for (int i = 0; i <= 10; i++) {
                    try {
                        final Bitmap blur;
                        // Zero strength uses an unblurred mutable copy instead, since the
                        // RenderScript blur intrinsic only accepts a radius above 0, up to 25.
                        if (power <= 0) {
                            blur = bitmapForBlur.copy(bitmapForBlur.getConfig(), true);
                        } else {
                            if (theIntrinsic != null && tmpOut != null) {
                                theIntrinsic.setRadius((float)(power * 25));
                                theIntrinsic.forEach(tmpOut);
                                tmpOut.copyTo(outputBitmap);
                                blur = outputBitmap;
                            }else {
                                blur = Utils.convertToMutable(Blur.blur(bitmapForBlur, (int) (power * 25)));
                            }
                            Log.e(TAG, "blur : " + power);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                waiterBlur.setVisibility(GONE);
                                if (blur != null && !blur.isRecycled()) {
                                    boolean restoreSize = sizeView.getBackground() instanceof SizedBitmapDrawable;
                                    // The radius relative to the shorter side, handed to
                                    // SizedBitmapDrawable. For example, radius 12.5 on a 1000x800
                                    // image gives 12.5/800 = 0.015625.
                                    double size = (power * 25) / Math.min(blur.getWidth(), blur.getHeight());
                                    sizeView.setBackgroundDrawable(new SizedBitmapDrawable(getResources(), blur, size, blurImageUri));
                                }
                            }
                        });
                        return;
                    } catch (final OutOfMemoryError ex) {
                        System.gc();
                        // Halves the source, for example 1000x800 to 500x400, but only while both
                        // halves stay at least 1 px. The old source is recycled and the smaller
                        // copy becomes bitmapForBlur for the next attempt.
                        Bitmap prescaled = bitmapForBlur;
                        if (prescaled != null
                                && prescaled.getWidth() / 2 >= 1
                                && prescaled.getHeight() / 2 >= 1) {
                            try {
                                Bitmap downscaledFinal = Bitmap.createScaledBitmap(prescaled, prescaled.getWidth() / 2, prescaled.getHeight() / 2, true);
                                if (downscaledFinal != null && !downscaledFinal.isRecycled()) {
                                    if (downscaledFinal != bitmapForBlur && bitmapForBlur != null && !bitmapForBlur.isRecycled()) {
                                        bitmapForBlur.recycle();
                                        bitmapForBlur = downscaledFinal;
                                    }
                                }
                            } catch (Throwable ex2){
                                ex.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                }
                // Reached only after all 11 attempts fail, so the spinner is hidden here instead.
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

    /**
     * Reacts only to user drags, and only once a blur source exists. Strength is progress over
     * max, for example 30 of 100 giving 0.3.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (bitmapForBlur == null) {
            return;
        }
        setBitmapBlur(1.0 * ((double) progress) / ((double) seekBar.getMax()), 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Schedules one more blur at the final thumb position when the drag ends.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (bitmapForBlur == null) {
            return;
        }
        setBitmapBlur(1.0 * ((double) seekBar.getProgress()) / ((double) seekBar.getMax()), 0);
    }

    /**
     * Animates sizeView's margins from zero to diffRect, which holds each side's inset between
     * sizeCenterView's bounds and the rect Utils.getRectWithProportionIside returns for proportion
     * 1. The insets are measured when the animation is created, so sizeCenterView must already be
     * laid out at that point.
     */
    private class AnimationSize extends Animation {
        float paddingMax;
        float marginBottom;
        private RectF diffRect;

        public AnimationSize() {
            paddingMax = Utils.dpToPx(20, SizeViewFragment.this.getContext());
            marginBottom = SizeViewFragment.this.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.edit_subpanel_height);

            setDuration(ANIMATION_DURATION);

            RectF rectFrom = new RectF(0, 0, sizeCenterView.getWidth(), sizeCenterView.getHeight());

            RectF rectWithPadding = new RectF(rectFrom);
            rectWithPadding.top += paddingMax;
            rectWithPadding.bottom += paddingMax;
            rectWithPadding.right += paddingMax;
            rectWithPadding.left += paddingMax;

            rectWithPadding.bottom += marginBottom;
            RectF rectWithProportionIside1 = Utils.getRectWithProportionIside(rectFrom, 1);

            diffRect = new RectF(rectWithProportionIside1.left - rectFrom.left, rectWithProportionIside1.top - rectFrom.top,
                                rectFrom.right - rectWithProportionIside1.right, rectFrom.bottom - rectWithProportionIside1.bottom);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each margin grows linearly with interpolatedTime. For example, a top inset of 200 at
            // time 0.5 gives a margin of 100. Padding is reset to zero on every frame.
            FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) sizeView.getLayoutParams());
            lp.bottomMargin = (int) ((diffRect.bottom) * interpolatedTime);
            lp.topMargin = (int) ((diffRect.top) * interpolatedTime);
            lp.leftMargin = (int) ((diffRect.left) * interpolatedTime);
            lp.rightMargin = (int) ((diffRect.right) * interpolatedTime);

            sizeView.setPadding(0,0,0,0);
            sizeView.postInvalidate();
        }
    }
}
