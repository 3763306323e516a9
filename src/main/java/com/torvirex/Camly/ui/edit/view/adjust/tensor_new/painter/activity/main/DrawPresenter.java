/*
 * Drives a painting screen. An opened bitmap is shown through a GPU filter chain that layers a
 * paper texture, the painted result and a multiply texture, while a DiffusionProcess paints the
 * bitmap in the background. onImageOpen stores the original and calls onBitmapUpdate, which builds
 * the chain, replaces any running process and starts the first style. Each painted frame comes
 * back through showBitmap, which swaps the painting texture and advances the progress bar. The
 * style, repeat and settings buttons restart drawing through startDrawProcess, paperIndex is kept
 * in step with the process's BrashParams, and process callbacks post their UI work to the main
 * looper.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrushParamsItem;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionProcess;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.ProgressBar;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.ScalableSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class DrawPresenter implements View.OnClickListener {

    /**
     * Reads the second texture as premultiplied: its rgb is divided by its alpha, then mixed over
     * the first texture by that alpha. The output alpha is the larger of the two, so a transparent
     * overlay leaves the first texture unchanged.
     */
    public static final String BLEND_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   textureColor2.rgb=textureColor2.rgb/textureColor2.a;\n" +
            "\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb,  textureColor2.a), max(textureColor.a,textureColor2.a));\n" +
            " }";
    private final TensorFragment activity;
    private ScalableSurfaceView imageView;
    private final View drawControlLayout;
    private final View styleButton1;
    private final View styleButton2;
    private final View styleButton3;
    private final ImageView shareButton;
    private final ProgressBar drawProgressBar;
    private final View showOriginalView;
    private final View settingsView;
    private final View brushesSettingsLayout;
    private final View repeatView;
    private DiffusionProcess diffusionProcess;

    /**
     * The three filters are built together in onBitmapUpdate and reused by setBackgroundIndex;
     * filter holds the painted frames, the other two the paper textures for paperIndex.
     */
    private GPUImageTwoInputFilter filterPaper;
    private GPUImageTwoInputFilter filter;
    private GPUImageMultiplyBlendFilter filterMultiply;
    private Bitmap bitmapOrig;
    /**
     * Index passed to PaperUtils and copied into BrashParams; it starts at 3 and changes only
     * through setBackgroundIndex.
     */
    private int paperIndex = 3;

    private Bitmap resultBitmap;
    private int drawProgress = 0;

    /**
     * While showOriginal is pressed, the chain is replaced by one blend filter overlaying
     * bitmapOrig. On release, cancel or outside, setBackgroundIndex rebuilds the paper chain.
     * Returning false lets the view's own touch handling, and so its click listener, still run.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    GPUImageTwoInputFilter filter = new GPUImageTwoInputFilter(BLEND_FRAGMENT_SHADER);
                    filter.setBitmap(bitmapOrig);
                    imageView.getGpuImage().setFilter(filter);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    setBackgroundIndex(paperIndex);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    public DrawPresenter(final TensorFragment activity) {
        this.activity = activity;

        imageView = activity.findView(R.id.imageView);
        drawControlLayout = activity.findView(R.id.draw_control_layout);
        shareButton = activity.findView(R.id.share_screen);
        drawProgressBar = activity.findView(R.id.drawProgressBar);

        showOriginalView = activity.findView(R.id.showOriginal);
        repeatView = activity.findView(R.id.repeat);
        settingsView = activity.findView(R.id.settings);
        brushesSettingsLayout = activity.findView(R.id.brushes_settings);
        styleButton1 = activity.findView(R.id.style1);
        styleButton2 = activity.findView(R.id.style2);
        styleButton3 = activity.findView(R.id.style3);

        // Every button shares this presenter's onClick, which tells them apart by identity.
        drawControlLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        repeatView.setOnClickListener(this);
        showOriginalView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        styleButton1.setOnClickListener(this);
        styleButton2.setOnClickListener(this);
        styleButton3.setOnClickListener(this);

        showOriginalView.setOnTouchListener(originalTouchListener);

        deselectAllStyles();
    }

    private void deselectAllStyles() {
    }

    /**
     * Zero-sized, recycled or null bitmaps are ignored, and any exception during setup is only
     * printed.
     */
    private void onBitmapUpdate(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {

            try {
                imageView.getGpuImage().setImage(bitmap);

                filter = new GPUImageTwoInputFilter(BLEND_FRAGMENT_SHADER);
                filterPaper = new GPUImageTwoInputFilter(BLEND_FRAGMENT_SHADER);
                filterMultiply = new GPUImageMultiplyBlendFilter();

                // Chain order is paper, painting, multiply, then a plain pass-through filter; each
                // two-input stage blends its own bitmap over the output of the stage before it.
                final List<GPUImageFilter> filters = new ArrayList<>();
                filters.add(filterPaper);
                filters.add(filter);
                filters.add(filterMultiply);
                filters.add(new GPUImageFilter());
                filter.setBitmap(bitmap, false);
                filterPaper.setBitmap(PaperUtils.getPaper(paperIndex, activity.getContext()), false);
                filterMultiply.setBitmap(PaperUtils.getPaperMyltiply(paperIndex, activity.getContext()), false);
                GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(filters);
                imageView.getGpuImage().setFilter(gpuImageFilterGroup);


                // call resetMatrix after change bitmap. opengl context must have access... runOnDrawGl used
                imageView.getGpuImage().getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
                    @Override
                    public void run(GL10 gl) {
                        imageView.resetMatrix(bitmap);
                    }
                });

                // Only one process runs at a time; the old one is cancelled before the new one is
                // created.
                if (diffusionProcess != null) {
                    diffusionProcess.cancel();
                }

                // Flipped on the first painted frame, so the paper background is refreshed once
                // per opened bitmap and not on every frame.
                final AtomicBoolean isFirstUpdate = new AtomicBoolean(true);
                diffusionProcess = new DiffusionProcess(activity.getContext(), bitmap) {
                    @Override
                    protected void onReady() {
                        onDrawReady(this);
                    }

                    @Override
                    protected void updateImage(Bitmap bitmap) {
                        showBitmap(bitmap);
                        if (isFirstUpdate.get()) {
                            isFirstUpdate.set(false);
                            // update background for first time
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setBackgroundIndex(paperIndex);
                                }
                            });
                        }
                    }
                };

                // Starts drawing with the first style's parameters, subject to the permission
                // check in onClick.
                onClick(styleButton1);


            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main looper. If hide() has already made the image view invisible, the
     * finished-state controls are left hidden.
     */
    private void onDrawReady(DiffusionProcess diffusionProcess) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (imageView.getVisibility() == View.VISIBLE) {
                    drawProgressBar.setVisibility(View.GONE);
                    repeatView.setVisibility(View.VISIBLE);
                    setShareButtonEnable(true);
                }
            }
        });
    }

    private void setBrushParams(View brush, BrushParamsItem brushParamsItem) {
        if (brushParamsItem == null) return;

        ((EditText) brush.findViewById(R.id.alpha)).setText("" + brushParamsItem.getAlpha());
        ((EditText) brush.findViewById(R.id.brush_size)).setText("" + brushParamsItem.getScaleBrush());
        ((EditText) brush.findViewById(R.id.strokes)).setText("" + brushParamsItem.getStrokeCount());
        ((EditText) brush.findViewById(R.id.tensor)).setText("" + brushParamsItem.getSensitivity());
    }

    /**
     * Each field gets a "Wrong number" error before it is parsed and loses it only after a
     * successful parse. A field that fails to parse keeps the error, and the exception skips the
     * remaining fields.
     */
    private void setSettingsToBrush(View brush, BrushParamsItem brushParamsItem) {
        if (brushParamsItem == null) return;

        EditText alphaEditText = (EditText) brush.findViewById(R.id.alpha);
        EditText brush_sizeEditText = (EditText) brush.findViewById(R.id.brush_size);
        EditText strokesEditText = (EditText) brush.findViewById(R.id.strokes);
        EditText tensorEditText = (EditText) brush.findViewById(R.id.tensor);

        alphaEditText.setError("Wrong number");
        brushParamsItem.setAlpha(Float.parseFloat(alphaEditText.getText().toString()));
        alphaEditText.setError(null);

        brush_sizeEditText.setError("Wrong number");
        brushParamsItem.setScaleBrush(Float.parseFloat(brush_sizeEditText.getText().toString()));
        brush_sizeEditText.setError(null);

        strokesEditText.setError("Wrong number");
        brushParamsItem.setStrokeCount(Integer.parseInt(strokesEditText.getText().toString()));
        strokesEditText.setError(null);

        tensorEditText.setError("Wrong number");
        brushParamsItem.setSensitivity(Float.parseFloat(tensorEditText.getText().toString()));
        tensorEditText.setError(null);
    }

    /**
     * Copies the edited fields into the current process's BrashParams, hides the panel and redraws
     * bitmapOrig with them. Any parse failure lands in the catch, so neither the redraw nor hiding
     * the keyboard happens.
     */
    private void setSettingsToBrushes() {
        try {
            View brush1 = brushesSettingsLayout.findViewById(R.id.brush_settings_1);
            View brush2 = brushesSettingsLayout.findViewById(R.id.brush_settings_2);
            View brush3 = brushesSettingsLayout.findViewById(R.id.brush_settings_3);

            if (diffusionProcess == null || diffusionProcess.getBrashParams() == null)
                return;

            BrashParams brashParams = diffusionProcess.getBrashParams();
            setSettingsToBrush(brush1, brashParams.getBrush()[0]);
            setSettingsToBrush(brush2, brashParams.getBrush()[1]);
            setSettingsToBrush(brush3, brashParams.getBrush()[2]);

            brushesSettingsLayout.setVisibility(View.GONE);
            startDrawProcess(bitmapOrig, diffusionProcess.getBrashParams());

            // Needs some view's window token to hide the keyboard; it falls back to the apply
            // button when the fragment has no focused child.
            View focusedView = activity.getFocusedChild();
            if (focusedView == null) {
                focusedView = brushesSettingsLayout.findViewById(R.id.apply);
            }

            InputMethodManager imm = (InputMethodManager) activity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void setShareButtonEnable(boolean enable) {
        shareButton.setEnabled(enable);
        shareButton.invalidate();
    }


    private void startDrawProcess(Bitmap bitmap, BrashParams brashParams) {
        // Without permissions nothing changes: the UI is not reset and the process is not started.
        if (!activity.checkPermissions())
            return;

        try {
            setShareButtonEnable(false);
            repeatView.setVisibility(View.GONE);
            drawProgressBar.setVisibility(View.VISIBLE);
            drawProgressBar.setProgress(0);
            // drawProgress is also updated in showBitmap and read in its posted runnable, so
            // writes take this object's lock.
            synchronized (this) {
                drawProgress = 0;
            }

            // The current paper choice is written into the params before they are handed to the
            // process.
            brashParams.setPaper(paperIndex);
            diffusionProcess.setBrashParams(brashParams);
            // Refreshes the settings fields so they show the params that are about to be drawn.
            updateBrushesSettingsLayout();
            diffusionProcess.startDrawProcess();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the three brush panels from brushes 0 to 2 and binds apply to setSettingsToBrushes; it
     * returns early when there is no process or no params yet.
     */
    private void updateBrushesSettingsLayout() {
        View brush1 = brushesSettingsLayout.findViewById(R.id.brush_settings_1);
        View brush2 = brushesSettingsLayout.findViewById(R.id.brush_settings_2);
        View brush3 = brushesSettingsLayout.findViewById(R.id.brush_settings_3);

        if (diffusionProcess == null || diffusionProcess.getBrashParams() == null)
            return;

        BrashParams brashParams = diffusionProcess.getBrashParams();
        setBrushParams(brush1, brashParams.getBrush()[0]);
        setBrushParams(brush2, brashParams.getBrush()[1]);
        setBrushParams(brush3, brashParams.getBrush()[2]);

        brushesSettingsLayout.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingsToBrushes();
            }
        });
    }


    public DiffusionProcess getDiffusionProcess() {
        return diffusionProcess;
    }

    public ScalableSurfaceView getGlImageView() {
        return imageView;
    }

    public void hide() {
        imageView.setVisibility(View.GONE);

        // Cancelling the process here is what makes onDrawReady skip its UI changes once the view
        // is hidden.
        if (diffusionProcess != null) {
            diffusionProcess.cancel();
        }
        showOriginalView.setVisibility(View.GONE);
        brushesSettingsLayout.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        repeatView.setVisibility(View.GONE);
        drawProgressBar.setVisibility(View.GONE);

        setShareButtonEnable(false);
    }

    @Override
    public void onClick(View v) {
        if (!activity.checkPermissions())
            return;

        // The three styles start from the current source bitmap with fixed BrashParams. Style 2
        // differs from style 1 only in the first float of each brush, 0.25f instead of 1.0f; style
        // 3 uses other drawables, brush_empty as the second set and 1 as the last BrashParams
        // argument.
        if (styleButton1 == v) {
            deselectAllStyles();

            Bitmap curBitmap = imageView.getGpuImage().getBitmapSrc();
            BrashParams brashParams = new BrashParams(new BrushParamsItem[]{
                    new BrushParamsItem(new int[]{R.drawable.brush5, R.drawable.brush8}, new int[]{R.drawable.brush5_s1, R.drawable.brush8_s}, 1.0f, 1f, 20000, 0.00f),
                    new BrushParamsItem(new int[]{R.drawable.brush7}, new int[]{R.drawable.brush7_s}, 1.0f, 0.5f, 15000, 0.1f),
                    new BrushParamsItem(new int[]{R.drawable.brush6}, new int[]{R.drawable.brush6_s}, 1.0f, 0.25f, 15000, 0.2f)
            }, 4);
            startDrawProcess(curBitmap, brashParams);
        }

        if (styleButton2 == v) {
            deselectAllStyles();

            Bitmap curBitmap = imageView.getGpuImage().getBitmapSrc();
            BrashParams brashParams = new BrashParams(new BrushParamsItem[]{
                    new BrushParamsItem(new int[]{R.drawable.brush5, R.drawable.brush8}, new int[]{R.drawable.brush5_s1, R.drawable.brush8_s}, 0.25f, 1f, 20000, 0.00f),
                    new BrushParamsItem(new int[]{R.drawable.brush7}, new int[]{R.drawable.brush7_s}, 0.25f, 0.5f, 15000, 0.1f),
                    new BrushParamsItem(new int[]{R.drawable.brush6}, new int[]{R.drawable.brush6_s}, 0.25f, 0.25f, 15000, 0.2f)
            }, 4);
            startDrawProcess(curBitmap, brashParams);
        }

        if (styleButton3 == v) {
            deselectAllStyles();

            Bitmap curBitmap = imageView.getGpuImage().getBitmapSrc();
            BrashParams brashParams = new BrashParams(new BrushParamsItem[]{
                    new BrushParamsItem(new int[]{R.drawable.b2}, new int[]{R.drawable.brush_empty}, 0.08f, 1f, 20000, 0.00f),
                    new BrushParamsItem(new int[]{R.drawable.b2}, new int[]{R.drawable.brush_empty}, 0f, 0.5f, 0, 0.05f),
                    new BrushParamsItem(new int[]{R.drawable.b3}, new int[]{R.drawable.brush_empty}, 0.2f, 0.33f, 60000, 0.05f)
            }, 1);
            startDrawProcess(curBitmap, brashParams);
        }

        // Repeat redraws bitmapOrig with the params the current process already holds, including
        // any applied edits.
        if (repeatView == v) {
            if (diffusionProcess != null) {
                startDrawProcess(bitmapOrig, diffusionProcess.getBrashParams());
            }
        }
        if (settingsView == v) {
            // The fields are refilled before the panel is toggled, so it opens with the current
            // values.
            updateBrushesSettingsLayout();
            brushesSettingsLayout.setVisibility(brushesSettingsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void onImageOpen(Bitmap bitmap) {

        if (bitmap != null && !bitmap.isRecycled()) {
            // The original is stored before the permission check, so it is kept even when drawing
            // is not started.
            this.bitmapOrig = bitmap;

            if (!activity.checkPermissions())
                return;
            onBitmapUpdate(bitmapOrig);
            // At this point diffusionProcess was just created by onBitmapUpdate, so showBitmap can
            // read its counts.
            showBitmap(bitmapOrig);
        }
    }

    /**
     * Also undoes the showOriginal override, since it installs a fresh group of the existing
     * filter instances with new paper textures. If it runs before onBitmapUpdate has built the
     * filters, the exception is printed and nothing is shown.
     */
    public void setBackgroundIndex(int index) {
        try {
            paperIndex = index;
            if (this.diffusionProcess != null && this.diffusionProcess.getBrashParams() != null)
                this.diffusionProcess.getBrashParams().setPaper(index);

            final List<GPUImageFilter> filters = new ArrayList<>();
            filters.add(filterPaper);
            filters.add(filter);
            filters.add(filterMultiply);
            filters.add(new GPUImageFilter());
            filterPaper.setBitmap(PaperUtils.getPaper(paperIndex, activity.getContext()));
            filterMultiply.setBitmap(PaperUtils.getPaperMyltiply(paperIndex, activity.getContext()));
            GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(filters);
            imageView.getGpuImage().setFilter(gpuImageFilterGroup);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void show() {
        repeatView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        showOriginalView.setVisibility(View.VISIBLE);
        settingsView.setVisibility(View.VISIBLE);

        shareButton.setVisibility(View.VISIBLE);
        setShareButtonEnable(true);
    }

    /**
     * Called for each painted frame and once with the original on open; the frame becomes the
     * painting texture without rebuilding the chain.
     */
    public void showBitmap(Bitmap bitmap) {
        try {
            this.resultBitmap = bitmap;

            filter.setBitmap(bitmap, false);
            imageView.getGpuImage().requestRender();

            synchronized (this) {
                // Adds this update's getSpendFramesCount() to a running total; for example, three
                // calls returning 100 each leave drawProgress at 300.
                drawProgress += diffusionProcess.getSpendFramesCount();
            }
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The bar's maximum is the process's getTotalPoints(), and both values are
                    // applied on the main looper.
                    drawProgressBar.setMax(diffusionProcess.getTotalPoints());
                    synchronized (DrawPresenter.this) {
                        drawProgressBar.setProgress(drawProgress);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
