package com.torvirex.Camly.ui.edit.view.filter;

import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.BLUE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.GREEN;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.RED;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.WHITE;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.apply;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.assertColor;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.drag;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.idle;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.lastAction;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.openTool;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.scroll;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.started;
import static com.torvirex.Camly.ui.edit.view.filter.EditorOnImage.tapTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FishEyeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.ui.edit.view.design.mask.MaskViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickers.StickersShopActivity;
import com.torvirex.Camly.ui.edit.view.design.stickersView.ScaleViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintFragment;

import localserver.LocalServerRule;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The design panel's tools (ToolDesignController) on the picture in the editor, each through its own Apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignPanelJobsTest {
    private static final int TEAL = 0xff1f9f9f;

    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @BeforeClass
    public static void useAndroidSaxParser() {
        // Sticker artwork is SVG: AndroidSVG needs the namespace-aware SAX parser Android has.
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
    }

    @AfterClass
    public static void clearSaxParser() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Before
    public void checkActivities() {
        // the Stickers and Text buttons start activities; as on a device, the manifest must declare them
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void unsubscribe() {
        EditorOnImage.unsubscribe();
    }

    private static View open(EditActivity editor, int tool) {
        return openTool(editor, R.id.tool_mask, R.id.toolbar_subpanel_mask, tool);
    }

    /**
     * Taps the tool, drags across its picture (its hint animates until the first touch, so the screen is only laid out
     * first) and applies; a FingerShiftAction is recorded, the history's JSON returned.
     */
    private static String dragAfterHint(EditActivity editor, int tool) {
        View shown = tapTool(editor, R.id.tool_mask, R.id.toolbar_subpanel_mask, tool);
        View image = shown.findViewById(R.id.gl_surface_view);
        EditorOnImage.layOut(image);
        drag(image, 0.3f, 0.5f, 0.7f, 0.5f);
        apply(shown);
        assertTrue(lastAction(editor) instanceof FingerShiftAction);
        return new HistoryToJson().toJson(editor.getHistory());
    }

    @Test
    public void shiftChannelsKeepsTheDraggedShift() throws Exception {
        String history = dragAfterHint(EditorOnImage.open(), R.id.tool_shift_channels);
        // A rightward drag at mid height: a left line shift from x 0.3, a tenth of the drag, over rows 0.1..0.9.
        assertTrue(history, history.contains("{\"points\":[0.100000024,0.9,-0.04,0.3],\"filterName\":\"FILTER_ANAGLIF_LINE_LEFT\"}"));
    }

    @Test
    public void fingerKeepsTheDraggedStroke() throws Exception {
        String history = dragAfterHint(EditorOnImage.open(), R.id.tool_finger);
        assertTrue(history, history.contains("{\"points\":[0.3,0.5,0.7,0.5],\"filterName\":\"FILTER_FINGER\"}"));
    }

    @Test
    public void fingerKeepsTheFirstStrokeAfterTheLineHint() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View shown = tapTool(editor, R.id.tool_mask, R.id.toolbar_subpanel_mask, R.id.tool_finger);
        View image = shown.findViewById(R.id.gl_surface_view);
        EditorOnImage.layOut(image);
        drag(image, 0.3f, 0.5f, 0.7f, 0.5f);
        // Line shows its hint until the next touch; that touch must not take the first stroke away.
        shown.findViewById(R.id.lineAnaglifDistortion).performClick();
        drag(image, 0.3f, 0.5f, 0.7f, 0.5f);
        apply(shown);

        String history = new HistoryToJson().toJson(editor.getHistory());
        assertTrue(history, history.contains("{\"points\":[0.3,0.5,0.7,0.5],\"filterName\":\"FILTER_FINGER\"}"));
        assertTrue(history, history.contains("\"filterName\":\"FILTER_ANAGLIF_LINE_LEFT\""));
    }

    @Test
    public void anaglyphRecordsItsShift() throws Exception {
        EditActivity editor = EditorOnImage.open();
        EditorOnImage.assertScrolledFilter(editor, open(editor, R.id.tool_anaglif), "anaglyph");
    }

    @Test
    public void fishEyeCutsTheMiddleSquare() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View fishEye = open(editor, R.id.tool_fish_eye);
        scroll(fishEye, 0.8);
        apply(fishEye);

        assertTrue(lastAction(editor) instanceof FishEyeAction);
        // The lens itself is drawn by GPUImage (a copy here); the square cut is the app's own.
        EditorOnImage.assertMiddleSquare(editor.getBitmap());
    }

    @Test
    public void instasizeSetsThePictureOnASquareOfThePickedColour() throws Exception {
        EditActivity editor = EditorOnImage.open();
        View instasize = open(editor, R.id.tool_mask_instasize);
        // the middle of the colour strip (palette2's middle column) colours the square
        drag(instasize.findViewById(R.id.colorEditorLayout_palette), 0.5f, 0.5f, 0.5f, 0.5f);
        apply(instasize);

        assertTrue(lastAction(editor) instanceof InstaSizeAction);
        // The 120x100 picture on a square of that colour, 10 rows of background above and below it.
        Bitmap result = editor.getBitmap();
        assertTrue(Math.abs(result.getWidth() - result.getHeight()) <= 1);
        assertColor(TEAL, result, 60, 3);
        assertColor(TEAL, result, 60, result.getHeight() - 3);
        assertColor(WHITE, result, 28, 30);
        assertColor(GREEN, result, 60, 80);
        assertColor(RED, result, 10, 50);
    }

    @Test
    public void squareMaskFramesThePicture() throws Exception {
        EditActivity editor = EditorOnImage.open();
        EditorOnImage.tap(editor, R.id.tool_mask);
        editor.findViewById(R.id.toolbar_subpanel_mask).findViewById(R.id.tool_mask_base_0).performClick();
        editor.findViewById(R.id.toolbar_subpanel_mask).findViewById(R.id.tool_mask_1).performClick();
        idle(100);
        apply(EditorOnImage.shown(editor, MaskViewFragment.class));

        assertTrue(lastAction(editor) instanceof MaskAction);
        // A white square frame, a clear margin inside it, the picture unscaled in the middle.
        Bitmap result = editor.getBitmap();
        assertEquals(result.getWidth(), result.getHeight());
        int left = (result.getWidth() - 120) / 2, top = (result.getHeight() - 100) / 2;
        assertColor(WHITE, result, 1, result.getHeight() / 2);
        assertEquals(0, Color.alpha(result.getPixel(left / 2, result.getHeight() / 2)));
        assertColor(WHITE, result, left + 28, top + 20);
        assertColor(GREEN, result, left + 60, top + 70);
        assertColor(BLUE, result, left + 110, top + 5);
    }

    @Test
    public void paintDrawsTheStroke() throws Exception {
        EditorOnImage.subscribe();
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_paint);
        PaintFragment paint = EditorOnImage.shown(editor, PaintFragment.class);
        // The colour bar's green, a third along it, replaces the default red.
        paint.findViewById(R.id.tool_paint_color).performClick();
        View bar = paint.findViewById(R.id.colorEditorLayout_palette);
        EditorOnImage.layOut(bar);
        drag(bar, 0.33f, 0.5f, 0.33f, 0.5f);
        EditorOnImage.dragOnPicture((ImageView) paint.findViewById(R.id.gl_surface_view), 0.6f, 0.25f, 0.95f, 0.25f);
        apply(paint);

        AdjustAction action = (AdjustAction) lastAction(editor);
        assertEquals("paint", action.getFilter().getName());
        // Across the blue half at row 25, nowhere else.
        assertColor(GREEN, editor.getBitmap(), 90, 25);
        assertColor(BLUE, editor.getBitmap(), 90, 45);
    }

    @Test
    public void stickerFromTheShopIsDrawnOnThePicture() throws Exception {
        EditActivity editor = EditorOnImage.open(false, 8);
        open(editor, R.id.tool_mask_base_1);
        StickersShopActivity shop = Robolectric.buildActivity(StickersShopActivity.class,
                started(editor, StickersShopActivity.class)).setup().visible().get();
        idle(300);
        GridView stickers = shop.findViewById(R.id.gridView);
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        idle(300);
        apply(EditorOnImage.shown(editor, ScaleViewFragment.class));

        assertTrue(shop.isFinishing());
        assertTrue(lastAction(editor) instanceof StickersAction);
        // The first sticker, a circle in the pack's colour (white, 0x00FFFFFF), in the middle of the 960x800 picture, in
        // the editor and in the saved picture; its edge (x 600 at row 400) is sharp: the SVG is drawn at the size it lands on.
        for (Bitmap picture : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) {
            assertColor(WHITE, picture, 480, 400);
            assertColor(RED, picture, 40, 40);
            int blurred = 0;
            for (int x = 590; x < 610; x++) {
                if (Color.red(picture.getPixel(x, 400)) > 40 && Color.red(picture.getPixel(x, 400)) < 215) blurred++;
            }
            assertTrue("edge pixels: " + blurred, blurred <= 1);
        }
    }

    @Test
    public void typedTextIsDrawnOnThePicture() throws Exception {
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_mask_base_2);
        TextEditActivity textEdit = Robolectric.buildActivity(TextEditActivity.class,
                started(editor, TextEditActivity.class)).setup().visible().get();
        idle(300);
        EditText field = textEdit.findViewById(R.id.text_center);
        field.setText("Hi");
        // Fonts: the two bundled fonts are listed; the second is picked.
        textEdit.findViewById(R.id.menu_text).performClick();
        idle(300);
        ViewGroup fonts = textEdit.findViewById(R.id.fontsLayout);
        assertEquals(2, fonts.getChildCount());
        fonts.getChildAt(1).performClick();
        // Style: the colour strip's middle gives palette2's middle column.
        textEdit.findViewById(R.id.menu_settings).performClick();
        idle(300);
        drag(textEdit.findViewById(R.id.text_color), 0.5f, 0.5f, 0.5f, 0.5f);
        assertEquals(TEAL, field.getCurrentTextColor());
        // The colour dialog: the palette gives hue and saturation, the bar under it brightness.
        textEdit.findViewById(R.id.color_picker_button_1).performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        drag(dialog.findViewById(R.id.palette), 0.33f, 0, 0.33f, 0);
        drag(dialog.findViewById(R.id.gradient), 0, 0.5f, 0, 0.5f);
        int green = field.getCurrentTextColor();
        assertTrue(Integer.toHexString(green), Color.green(green) == 255 && Color.red(green) < 40 && Color.blue(green) < 40);
        // No saturation at full brightness: white, which the dialog reports as 0x00FFFFFF.
        drag(dialog.findViewById(R.id.palette), 0.5f, 1, 0.5f, 1);
        assertEquals(Color.WHITE, field.getCurrentTextColor());
        dialog.findViewById(R.id.applay).performClick();
        textEdit.findViewById(R.id.menu_applay).performClick();
        idle(300);
        apply(EditorOnImage.shown(editor, ScaleViewFragment.class));

        assertTrue(textEdit.isFinishing());
        assertTrue(lastAction(editor) instanceof StickersAction);
        String history = new HistoryToJson().toJson(editor.getHistory());
        assertTrue(history, history.contains("fonts_edit/DejaVuSansMono.ttf"));
        // The text lands in the middle of the picture and nowhere else, in white, in the editor and in the saved picture.
        Rect text = EditorOnImage.changed(editor.getBitmap());
        assertTrue(String.valueOf(text), text != null && text.contains(60, 48) && text.width() < 60 && text.height() < 40);
        for (Bitmap picture : new Bitmap[]{editor.getBitmap(), EditorOnImage.save(editor)}) {
            assertTrue(EditorOnImage.find(Bitmap.createBitmap(picture, text.left, text.top, text.width(), text.height()), WHITE) != null);
        }
    }

    @Test
    public void closingTheColourDialogAfterARelayoutGivesBackTheTextColour() throws Exception {
        EditActivity editor = EditorOnImage.open();
        open(editor, R.id.tool_mask_base_2);
        TextEditActivity textEdit = Robolectric.buildActivity(TextEditActivity.class,
                started(editor, TextEditActivity.class)).setup().visible().get();
        idle(300);
        EditText field = textEdit.findViewById(R.id.text_center);
        field.setText("Hi");
        textEdit.findViewById(R.id.menu_settings).performClick();
        idle(300);
        drag(textEdit.findViewById(R.id.text_color), 0.5f, 0.5f, 0.5f, 0.5f);
        assertEquals(TEAL, field.getCurrentTextColor());
        textEdit.findViewById(R.id.color_picker_button_1).performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        drag(dialog.findViewById(R.id.palette), 0.33f, 0, 0.33f, 0);
        assertTrue(Integer.toHexString(field.getCurrentTextColor()), field.getCurrentTextColor() != TEAL);
        // The dialog is laid out again at another size (the keyboard closing, say), then closed: the colour goes back.
        View base = dialog.findViewById(R.id.baseLayout);
        base.layout(base.getLeft(), base.getTop(), base.getRight(), base.getBottom() + 10);
        idle(300);
        dialog.findViewById(R.id.close).performClick();
        assertEquals(TEAL, field.getCurrentTextColor());
    }
}
