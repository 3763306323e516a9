/*
 * Drives the adjust panel from end to end under Robolectric with native graphics. Every test
 * starts from editorWithAdjustPanel, which writes a 64×48 PNG, starts EditActivity from
 * HomeActivity and opens the panel. open taps a tool button and finds the newly added child that
 * holds an Apply button. apply sets the slider, waits for any preview still being computed, then
 * waits for the history to grow and the tool to close. waitFor pumps the main looper one task at a
 * time under a 20 s limit, so a condition that never holds runs out the time and the next
 * assertion reports it. The table test gathers a message per failing tool, while the other tests
 * check single previews, the selective-curve palette pick and replay, the painter styles and the
 * subscription gate.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceHCLAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorLightBlendViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorLightViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorShadowBlendViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.InstasizeToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.HslViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.HslViewFragmentOld;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.lowpoly.LowPolyViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.skintone.SkinToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.temperatureInLightShadow.TemperatureInLightShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.TensorFragment;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityShort;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityShortTablet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import localserver.LocalServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The adjust panel as the editor joins it: a picture open in the editor, the panel opened by its
 * bottom button, each tool's button tapped, its slider set and Apply tapped. GPUImage and
 * RenderScript have stand-ins here (pictures come back unchanged), so GPU tools are checked by the
 * action they put in the editor's history; the tools drawn on the CPU must also change the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustToolsTest {
    /**
     * Every percent slider is set to this; the values in TOOLS are what each tool records for it,
     * which is not always 0.8.
     */
    private static final double SLIDER = 0.8;
    /**
     * A class rule, so one instance serves every test in the class.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /**
     * Robolectric's native graphics looks its JNI classes up once, on the first thread that needs
     * them; from one of the tools' worker threads that lookup can fail and abort the JVM.
     */
    @Before
    public void jniClassesLookedUpOnTheMainThread() {
        // A 4-byte buffer holds exactly one ARGB_8888 pixel, enough to take the native pixel path
        // once per test before any tool starts.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @Before
    public void startedActivitiesMustExist() {
        // With checking on, starting an activity that nothing resolves fails; the palette test
        // therefore registers a gallery activity first.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void storeOwnsNothing() {
        // Clearing the test purchases makes the next test start unsubscribed, which
        // subscriptionToolsOpenTheSubscriptionScreenUntilPaid asserts.
        BillingClient.setTestPurchases(null);
    }

    /** A tool: its button, the view it opens, what Apply records, whether the CPU draws it and through a radial mask. */
    private static final class Tool {
        /**
         * The id of the tool's button inside the lights subpanel.
         */
        final int button;
        /**
         * The exact class the opened view must have; a subclass does not match.
         */
        final Class<?> view;
        /**
         * The expected effect type for AdjustAction tools, null for the others.
         */
        final String type;
        final Class<? extends Action> action;
        /**
         * NaN skips the value check.
         */
        final double value;
        /**
         * drawn requires the editor's picture to change after Apply; masked makes the test pick
         * the ellipse mask before applying.
         */
        boolean drawn, masked;

        Tool(int button, Class<?> view, String type, double value) {
            // Most rows record an AdjustAction, so that is the default action class.
            this(button, view, type, AdjustAction.class, value);
        }

        Tool(int button, Class<?> view, Class<? extends Action> action) {
            // Rows with their own action class check only the class, so type and value are left
            // empty.
            this(button, view, null, action, Double.NaN);
        }

        /**
         * Also used directly by the selective-curve row, which needs a subclass action together
         * with a type and value.
         */
        private Tool(int button, Class<?> view, String type, Class<? extends Action> action, double value) {
            this.button = button;
            this.view = view;
            this.type = type;
            this.action = action;
            this.value = value;
        }

        Tool drawn() {
            // Returns this so the flags can be chained inside the table.
            drawn = true;
            return this;
        }

        Tool masked() {
            masked = true;
            return this;
        }
    }

    /** Every tool of the panel, with the values recorded at slider 0.8. */
    private static final Tool[] TOOLS = {
            new Tool(R.id.tool_tool_select_curve, SelectCurveRawViewFragment.class, "selectivecurve",
                    SelectCurveRawViewFragment.SelectiveCurveAction.class, 0.6),
            new Tool(R.id.tool_lights_sun, SunViewFragment.class, "brightness2", 0.6),
            // no face in the picture: the value is the face prescale, 1
            new Tool(R.id.tool_lights_spot, LightSpotViewFragment.class, "light_spot", 1.0),
            new Tool(R.id.tool_lights_gamma, GammaViewFragment.class, "gamma", 0.6),
            new Tool(R.id.tool_red_channel_scale, OldFilmViewFragment.class, "old_film", 0.8),
            new Tool(R.id.tool_zoom_blur, ZoomBlurViewFragment.class, "zoom_blur", 0.8),
            new Tool(R.id.tool_pixelize, PixelizeViewFragment.class, "pixelization", 0.8),
            new Tool(R.id.tool_white_tooth, ToothViewFragment.class, "whitetooth", 0.8),
            new Tool(R.id.tool_white_tooth2, ToothViewFragment2.class, "whitetooth", 0.8),
            new Tool(R.id.tool_details, DetailsViewFragment.class, "clarity", 0.9),
            new Tool(R.id.tool_smooth, SmoothViewFragment.class, "noisereduction", 0.8),
            new Tool(R.id.tool_lights_contrast, ContrastViewFragment.class, "contrast", 0.6),
            new Tool(R.id.tool_lights_chroma_curve, CurvesHCLViewFragment.class, AdjustColorBalanceHCLAction.class),
            new Tool(R.id.tool_lights_exposure, ExposureViewFragment.class, "exposure", 0.6),
            new Tool(R.id.tool_lights_light, LightViewFragment.class, "highlights", 0.6),
            new Tool(R.id.tool_lights_color_light, ColorLightViewFragment.class, "color_highlights", 0.6),
            new Tool(R.id.tool_lights_color_light_blend, ColorLightBlendViewFragment.class, "color_highlights_blend", 0.8),
            new Tool(R.id.toonLight, ColorToneViewFragment.class, "color_tone2", 0.8),
            new Tool(R.id.instasizeToneLight, InstasizeToneViewFragment.class, "color_tone2", 0.6),
            // the slider is the sensitivity of the colour edited; the value is scaled by the colour
            new Tool(R.id.toolHsl, HslViewFragment.class, "hsl_2", Double.NaN),
            new Tool(R.id.toolHslOld, HslViewFragmentOld.class, "hsl", 0.8),
            new Tool(R.id.toolSkintone, SkinToneViewFragment.class, "skin_tone", 0.8),
            new Tool(R.id.tool_lights_color_shadow, ColorShadowViewFragment.class, "color_shadows", 0.6),
            new Tool(R.id.tool_lights_color_shadow_blend, ColorShadowBlendViewFragment.class, "color_shadows_blend", 0.8),
            new Tool(R.id.tool_lights_shadow, ShadowViewFragment.class, "shadows", 0.6),
            new Tool(R.id.tool_lights_clarity, ClarityViewFragment.class, "clarity", 0.6),
            new Tool(R.id.tool_lights_HDR, HDRViewFragment.class, "hdr", 0.8),
            new Tool(R.id.tool_lights_HDRFace, HDRFaceViewFragment.class, "hdr_nature", 0.8),
            new Tool(R.id.tool_lights_normal_light, NormalLightViewFragment.class, "brightness", 0.8),
            new Tool(R.id.tool_lights_normal_satiration, NormalSaturationViewFragment.class, "brightness", 0.8),
            new Tool(R.id.tool_lights_sharp, SharpViewFragment.class, "sharpness2", 0.8),
            new Tool(R.id.tool_lights_temperature, TemperatureViewFragment.class, "temperature2", 0.6),
            new Tool(R.id.tool_lights_balance, BalanceViewFragment.class, AdjustColorBalanceAction.class),
            new Tool(R.id.tool_lights_curves, CurvesViewFragment.class, AdjustColorBalanceAction.class),
            new Tool(R.id.tool_lights_balance_old, BalanceViewFragmentOld.class, AdjustColorBalanceAction.class),
            new Tool(R.id.tool_lights_saturation, SaturationViewFragment.class, "saturation_wide", 0.6),
            new Tool(R.id.tool_lights_chroma_cold, ChromaColdViewFragment.class, "chroma_cold", 0.8),
            new Tool(R.id.tool_lights_chroma, ChromaViewFragment.class, "chroma", 0.8),
            new Tool(R.id.tool_lights_chroma_warm, ChromaWarmViewFragment.class, "chroma_warm", 0.8),
            new Tool(R.id.toolSaturationInLightShadow, TemperatureInLightShadowViewFragment.class, "temperature_in_light_shadow", 0.8),
            new Tool(R.id.tool_Light_Noise_Reduction, NoiseReductionViewFragment.class, "noisereduction", 0.8),
            new Tool(R.id.tool_lights_gaus, GaussianBlurViewFragment.class, AdjustBlurAction.class).drawn(),
            new Tool(R.id.tool_lights_gausrs, GaussianBlurViewFragmentRs.class, AdjustBlurRsAction.class),
            new Tool(R.id.tool_lights_gausrs2, GaussianBlurViewFragmentRs2.class, "blur", 0.8),
            new Tool(R.id.tool_lights_invert, InvertViewFragment.class, "inversion", 0.8),
            new Tool(R.id.tool_lights_kuwahara, KuwaharaViewFragment.class, "kuwahara", 0.8),
            new Tool(R.id.tool_lights_toon, ToonViewFragment.class, "toon", 0.8),
            new Tool(R.id.tool_lights_noise, NoiseViewFragment.class, "noise", 0.8),
            new Tool(R.id.tool_lights_face_blur, FaceBlurViewFragment.class, "noisereduction", 0.8),
            new Tool(R.id.tool_lights_fade, FadeViewFragment.class, "fade", 0.8),
            new Tool(R.id.tool_lights_lowpoly, LowPolyViewFragment.class, "lowpoly", 0.6).drawn(),
            new Tool(R.id.tool_lights_dots, DotsViewFragment.class, "dots", 0.8).drawn(),
            new Tool(R.id.tool_lights_anisotropic_blur, AnisotropicBlurViewFragment.class, "anisotropicBlur", 0.8).drawn().masked(),
            new Tool(R.id.tool_lights_diffusionTensor1, TensorFragment.class, TensorAction.class),
    };

    /**
     * Runs the main looper's tasks one by one, each at its time, until done or 20 s have passed.
     * One at a time: the editor's banners animate without end, and idling the looper would run
     * their frames for ever.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop only stops at the deadline and never fails by itself; callers assert
        // afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.runMainLooperOneTask();
            // The short sleep lets worker threads and the wall clock advance between tasks.
            Thread.sleep(1);
        }
    }

    /** A picked gallery picture open in the editor, with its adjust panel shown. */
    private static EditActivity editorWithAdjustPanel() throws Exception {
        // The editor is started the way the app starts it, from HomeActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Storage permissions are granted before the editor reads the picked file.
        Shadows.shadowOf(home.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = File.createTempFile("picked", ".png");
        // Each channel stays under 256 (red x·4 up to 252, green y·5 up to 235, blue (x+y)·2 up to
        // 220), and every pixel differs; (63, 47) is (252, 235, 220).
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                picture.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | (x + y) * 2);
        ImageIO.write(picture, "png", image);
        // show only records a start intent on home; the next line takes that intent and builds the
        // editor from it.
        EditActivity.show(image.getAbsolutePath(), home, new Intent().setData(Uri.fromFile(image)));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        // visible() attaches the window so views get laid out and can be clicked.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, started).setup().visible().get();
        // The bitmap arrives asynchronously; if it never comes, the assertion below reports it
        // once the 20 s have run out.
        waitFor(() -> editor.getBitmap() != null);
        assertNotNull("the picture is loaded", editor.getBitmap());
        // This bottom button opens the adjust panel, and every tool button is looked up inside it.
        editor.findViewById(R.id.tool_sun).performClick();
        return editor;
    }

    /** Taps the tool's button in the adjust panel and returns the tool view it added. */
    private static View open(EditActivity editor, int button) {
        // Children are recorded before the click so the new tool view can be told apart by not
        // being in this list.
        ViewGroup center = editor.getCenterView();
        List<View> before = new ArrayList<>();
        for (int i = 0; i < center.getChildCount(); i++) before.add(center.getChildAt(i));
        // The button is looked up inside the lights subpanel, so a view elsewhere with the same id
        // is not clicked.
        editor.findViewById(R.id.toolbar_subpanel_lights).findViewById(button).performClick();
        for (int i = 0; i < center.getChildCount(); i++) {
            View child = center.getChildAt(i);
            // The Apply button marks a tool view, which skips other children added at the same
            // time; the method returns null if none appears.
            if (!before.contains(child) && child.findViewById(R.id.tool_applay) != null) return child;
        }
        return null;
    }

    /** Sets the slider, taps Apply and waits until the history has grown and the tool closed. */
    private static void apply(EditActivity editor, View tool) throws InterruptedException {
        // Only percent fragments have this seek bar; the other tools are applied with their
        // starting settings.
        if (tool instanceof BasePercentViewFragment) {
            ((BasePercentViewFragment) tool).getSeekBar().setPercent(SLIDER);
        }
        // the blur tools take Apply once their blurred picture is there
        View blur = tool.findViewById(R.id.blurView);
        // The two blur view classes each keep their own loaded flag, so each is checked
        // separately.
        if (blur instanceof ImageViewBlur) waitFor(((ImageViewBlur) blur)::isBlurLoaded);
        if (blur instanceof ImageViewBlurRs) waitFor(((ImageViewBlurRs) blur)::isBlurLoaded);
        // low poly records the triangles of the preview it computes first
        if (tool instanceof LowPolyViewFragment) waitFor(() -> !((LowPolyViewFragment) tool).isGenerate());
        // The count is read just before the click so the wait sees only what Apply adds.
        int actions = editor.getHistory().getActions().size();
        tool.findViewById(R.id.tool_applay).performClick();
        // Both must hold, the action recorded and the tool removed; otherwise the wait runs out
        // and the caller's checks report it.
        waitFor(() -> editor.getHistory().getActions().size() > actions && tool.getParent() == null);
    }

    @Test
    public void eachToolRecordsItsActionAndTheCpuToolsRedrawThePicture() throws Exception {
        // A purchase whose JSON holds only the main subscription's product id and an empty
        // signature is enough for the helper to count the subscription as paid.
        String sku = InitDI.Companion.injectSubscriptionManagerHelper().getMainSubscriptionSku();
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\"}", "")));
        EditActivity editor = editorWithAdjustPanel();
        // Without this, the subscription tools would open the subscription screen instead of
        // recording.
        assertTrue(InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());

        List<String> failures = new ArrayList<>();
        for (Tool row : TOOLS) {
            // The button's resource name labels each failure message.
            String name = editor.getResources().getResourceEntryName(row.button);
            try {
                View tool = open(editor, row.button);
                // A missing or wrong view is recorded and the loop moves to the next tool.
                if (tool == null || tool.getClass() != row.view) {
                    failures.add(name + " opened " + tool);
                    continue;
                }
                // Clarity, opened after an edit, reloads the picture from the last undo file
                waitFor(() -> !editor.getBitmap().isRecycled());
                // A copy, since the editor's own bitmap may be replaced or recycled during Apply;
                // drawn tools are compared against it.
                Bitmap before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                // This list is read again after Apply, both for the size check and to fetch the
                // new action.
                List<Action> history = editor.getHistory().getActions();
                int actions = history.size();
                // Only the anisotropic blur row is masked.
                if (row.masked) {
                    // the radial mask takes its size from the paint view's first frame, which Robolectric does not draw
                    editor.getHeaderLayout().findViewById(R.id.mask_ellipse).performClick();
                    View paint = tool.findViewById(R.id.paint_view);
                    waitFor(() -> paint.getWidth() > 0);
                    // One draw into an offscreen bitmap of the view's size gives the mask the
                    // first frame it takes its size from.
                    paint.draw(new Canvas(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888)));
                }
                apply(editor, tool);
                // Exactly one new action: 0 means Apply recorded nothing in time, and 2 or more
                // means extra entries.
                if (history.size() != actions + 1) {
                    failures.add(name + " recorded " + (history.size() - actions) + " actions");
                    continue;
                }
                // The new action sits at the old size as its index.
                Action action = history.get(actions);
                String recorded = action.getClass().getSimpleName();
                // Exact class equality, so an AdjustAction row fails on a SelectiveCurveAction and
                // the other way round.
                boolean right = action.getClass() == row.action;
                if (action instanceof AdjustAction) {
                    Effect effect = ((AdjustAction) action).getFilter().getEffects().get(0);
                    // For the message, e.g. "AdjustAction gamma=0.6 null" when no hsl array is
                    // set.
                    recorded += " " + effect.getType() + "=" + effect.getValue() + " " + Arrays.toString(effect.getHsl());
                    // The value must match within 1e-6 unless the row's value is NaN, and for hsl
                    // types all three shifts must be zero.
                    right &= effect.getType().equals(row.type)
                            && (Double.isNaN(row.value) || Math.abs(effect.getValue() - row.value) < 1e-6)
                            // the hue, saturation and lightness bars start at no shift
                            && (!row.type.startsWith("hsl") || Arrays.equals(effect.getHsl(), new float[3]));
                }
                if (!right) failures.add(name + " recorded " + recorded);
                if (tool.getParent() != null) failures.add(name + " stays open after Apply");
                // sameAs compares pixels, so a tool that returned an equal picture counts as not
                // drawn.
                if (row.drawn && editor.getBitmap().sameAs(before)) failures.add(name + " left the picture as it was");
            } catch (Throwable e) {
                // Throwable also catches assertion errors, so one broken tool does not stop the
                // rest of the table.
                failures.add(name + " threw " + e);
            }
        }
        // Comparing with the empty string puts every failure into a single message.
        assertEquals("", String.join("\n", failures));
    }

    @Test
    public void selectiveCurvePreviewsAndRecordsThePickedPalettesCurvesAndKeepsThemForATooSmallPalette() throws Exception {
        // a gallery app to answer the pick, as on a device
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter pickFilter = new IntentFilter(Intent.ACTION_PICK, "image/*");
        pickFilter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, pickFilter);
        EditActivity editor = editorWithAdjustPanel();
        // The picture before any edit, kept to replay the recorded action on it at the end.
        Bitmap original = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        View tool = open(editor, R.id.tool_tool_select_curve);
        // The preview filter is a tone curve filter; its private control points are read by
        // reflection.
        GPUImageToneCurveFilter preview = (GPUImageToneCurveFilter) ((BasePercentViewFragment) tool).getGpuImage().getFilter();
        Field previewBlue = GPUImageToneCurveFilter.class.getDeclaredField("mBlueControlPoints");
        previewBlue.setAccessible(true);
        // a palette whose red falls from 255 to 0 along row 27, the row the red curve is read from,
        // then one smaller than the rows and columns the curves are read from
        File palette = File.createTempFile("palette", ".png"), small = File.createTempFile("small", ".png");
        // Only row 27 is set, red 255−x (x = 100 gives 155); every other pixel stays black.
        BufferedImage picture = new BufferedImage(256, 135, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) picture.setRGB(x, 27, (255 - x) << 16);
        ImageIO.write(picture, "png", palette);
        // A 16×8 black image, too small to read the curves from.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", small);
        // The message is expected as a toast when the small palette is refused.
        String message = editor.getString(R.string.edit_collage_camera_cannot_receive_image);
        // The small palette comes last, so the preview must still show the earlier palette's
        // curves afterwards.
        for (Uri uri : new Uri[]{null, Uri.fromFile(palette), Uri.fromFile(small)}) { // a cancelled pick first
            // button2 opens a chooser dialog, and its first item is the gallery.
            tool.findViewById(R.id.button2).performClick();
            ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choice.performItemClick(null, 0, 0); // the gallery
            ShadowActivity.IntentForResult pick = Shadows.shadowOf(editor).getNextStartedActivityForResult();
            // A cancelled pick comes back with no data.
            Shadows.shadowOf(editor).receiveResult(pick.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    uri == null ? null : new Intent().setData(uri));
            // each palette is taken before the next pick
            if (uri != null) waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(uri.toString(), ImageLoader.getInstance().getMemoryCache()).isEmpty());
            // A further 300 ms of main-looper work after each pick, the cancelled one included,
            // lets the result finish before the next pick.
            long loaded = System.currentTimeMillis() + 300;
            waitFor(() -> System.currentTimeMillis() > loaded);
        }
        // showedToast checks any toast shown during the test for this text.
        assertTrue("the small palette is refused", ShadowToast.showedToast(message));
        // the preview has the palette's curves, red and blue paired as the action pairs them
        PointF[] blue = (PointF[]) previewBlue.get(preview);
        // 256 points, one per palette column. Red at x = 100 is 255−100 = 155, so blue[100].y =
        // 155/255 shows that the red row drives the blue preview curve.
        assertEquals(256, blue.length);
        assertEquals(155 / 255f, blue[100].y, 1e-6);
        // Apply records the selective curve action, which is then serialized.
        apply(editor, tool);

        // the history as the share screen takes it, and its replay there
        String json = new HistoryToJson().toJson(editor.getHistory());
        // The last entry of actionJsons is the selective curve just applied.
        JsonArray actions = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("actionJsons");
        JsonArray red = actions.get(actions.size() - 1).getAsJsonObject().getAsJsonObject("selectiveCurveAction").getAsJsonArray("redPoints");
        for (int i : new int[]{0, 100, 255}) {
            // The red points follow the palette row: i = 0 gives 1, i = 100 gives 155/255 (about
            // 0.608), and i = 255 gives 0.
            assertEquals((255 - i) / 255f, red.get(i).getAsJsonObject().get("y").getAsFloat(), 1e-6);
        }
        // The history is rebuilt with the editor as context.
        List<Action> restored = new HistoryToJson().fromJson(json, editor).getActions();
        // The replayed action applied to the unedited copy must match the editor's picture pixel
        // for pixel.
        assertTrue("the editor shows what the replay gives", restored.get(restored.size() - 1).apply(original).sameAs(editor.getBitmap()));
    }

    @Test
    public void colorTonePreviewTintsEachChannelByItsOwnComponent() throws Exception {
        EditActivity editor = editorWithAdjustPanel();
        // The colour tone tool is read before Apply, so only its preview filter is checked.
        View tool = open(editor, R.id.toonLight);
        ((BasePercentViewFragment) tool).getSeekBar().setPercent(SLIDER);
        // the panel's second colour, #FF4D4D
        ((ViewGroup) tool.findViewById(R.id.colorsListPanel)).getChildAt(1).performClick();
        GPUImageToneCurveFilter preview = (GPUImageToneCurveFilter) ((BasePercentViewFragment) tool).getGpuImage().getFilter();
        Field red = GPUImageToneCurveFilter.class.getDeclaredField("mRedControlPoints");
        Field blue = GPUImageToneCurveFilter.class.getDeclaredField("mBlueControlPoints");
        red.setAccessible(true);
        blue.setAccessible(true);
        // each curve's midpoint rises by 0.8 * its own component * 0.5
        assertEquals(0.5f + 0.8f * 0.5f, ((PointF[]) red.get(preview))[2].y, 1e-5);
        // 0x4D is 77, so blue is 0.5 + 0.8·(77/255)·0.5, about 0.621.
        assertEquals(0.5f + 0.8f * 0x4D / 255f * 0.5f, ((PointF[]) blue.get(preview))[2].y, 1e-5);
    }

    @Test
    public void curvesPreviewTheRedCurveOnTheRedChannel() throws Exception {
        EditActivity editor = editorWithAdjustPanel();
        CurvesViewFragment tool = (CurvesViewFragment) open(editor, R.id.tool_lights_curves);
        // Picks the red channel before the curve is changed.
        tool.findViewById(R.id.balance_red).performClick();
        CurveModel raised = new CurveModel();
        raised.setCurveLinePoints255(Arrays.asList(new PointF(0f, 0f), new PointF(0.5f, 0.8f), new PointF(1f, 1f)));
        // Called directly with the curve instead of dragging it on the view.
        tool.onCurveChanged(raised);
        // The fragment's private preview filter is read by reflection.
        Field filter = CurvesViewFragment.class.getDeclaredField("filter");
        Field red = GPUImageToneCurveFilter.class.getDeclaredField("mRedControlPoints");
        Field blue = GPUImageToneCurveFilter.class.getDeclaredField("mBlueControlPoints");
        filter.setAccessible(true);
        red.setAccessible(true);
        blue.setAccessible(true);
        Object preview = filter.get(tool);
        // as the recorded action replays it: the red curve on red, blue left as it was
        assertEquals(0.8f, ((PointF[]) red.get(preview))[1].y, 1e-6);
        // Every blue point has y equal to x, so blue is unchanged.
        for (PointF point : (PointF[]) blue.get(preview)) assertEquals(point.x, point.y, 1e-6);
    }

    @Test
    public void painterStyleButtonsStartTheirOwnBrushes() throws Exception {
        EditActivity editor = editorWithAdjustPanel();
        View painter = open(editor, R.id.tool_lights_diffusionTensor1);
        // the settings show the brushes drawing: their first brush's alpha is 1 in style 1, 0.25 in 2, 0.08 in 3
        EditText alpha = painter.findViewById(R.id.brush_settings_1).findViewById(R.id.alpha);
        // The settings fill in asynchronously, so the field is read only once it has text.
        waitFor(() -> alpha.length() > 0);
        assertEquals("1.0", alpha.getText().toString());
        painter.findViewById(R.id.style2).performClick();
        assertEquals("0.25", alpha.getText().toString());
        painter.findViewById(R.id.style3).performClick();
        assertEquals("0.08", alpha.getText().toString());
        // Returning to style 1 restores 1.0, so each button sets its own brushes instead of
        // stepping from the current ones.
        painter.findViewById(R.id.style1).performClick();
        assertEquals("1.0", alpha.getText().toString());
        // Cancel closes the painter without recording an action.
        painter.findViewById(R.id.tool_cancel).performClick();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletASubscriptionToolOpensTheTabletSubscriptionScreen() throws Exception {
        EditActivity editor = editorWithAdjustPanel();
        View tool = open(editor, R.id.tool_lights_spot);
        // Drains the activities started so far so that only the subscription screen is left to
        // check.
        while (Shadows.shadowOf(editor).getNextStartedActivity() != null) {
            // only what Apply starts counts
        }
        // No purchase is set, so Apply opens the subscription screen; the sw600dp qualifier makes
        // it the tablet version.
        tool.findViewById(R.id.tool_applay).performClick();
        // peek leaves the intent in place, so the assertion below still gets it.
        waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null);
        assertEquals(SubscriptionActivityShortTablet.class.getName(), Shadows.shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriptionToolsOpenTheSubscriptionScreenUntilPaid() throws Exception {
        EditActivity editor = editorWithAdjustPanel();
        // No test purchase is set, so every tool below must be refused.
        assertFalse(InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());
        // The light spot, second white tooth, details and smooth tools.
        for (int button : new int[]{R.id.tool_lights_spot, R.id.tool_white_tooth2, R.id.tool_details, R.id.tool_smooth}) {
            String name = editor.getResources().getResourceEntryName(button);
            View tool = open(editor, button);
            while (Shadows.shadowOf(editor).getNextStartedActivity() != null) {
                // only what Apply starts counts
            }
            int actions = editor.getHistory().getActions().size();
            tool.findViewById(R.id.tool_applay).performClick();
            waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null);
            Intent started = Shadows.shadowOf(editor).getNextStartedActivity();
            assertNotNull(name, started);
            assertEquals(name, SubscriptionActivityShort.class.getName(), started.getComponent().getClassName());
            // A refused Apply records nothing in the history.
            assertEquals(name, actions, editor.getHistory().getActions().size());
            assertNotNull(name + " stays open", tool.getParent());
            // Cancel closes the tool, and the wait makes sure it has left the center view before
            // the next tool is opened.
            tool.findViewById(R.id.tool_cancel).performClick();
            waitFor(() -> tool.getParent() == null);
        }
    }
}
