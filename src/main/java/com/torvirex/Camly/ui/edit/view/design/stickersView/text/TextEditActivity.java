/*
 * Runs a full-screen editor for one text sticker and sends the result back as a broadcast. It
 * starts from a fresh TextModel, or one decoded from the JSON extra that show attaches, and shows
 * it in an EditTextCustom preview. Every input writes into that model and refreshes the preview:
 * typing, the two seek bars, the two touch colour strips, the palette dialogs and the font list.
 * Three toolbar buttons switch between the soft keyboard, the settings panel and the fonts panel.
 * onLayout_ from the resizable root layout hides the panels whenever the layout height drops well
 * below the screen height.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.text;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.design.stickersView.ColorPaletteDialog;
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.LinearLayoutResized;
import com.torvirex.Camly.utils.Utils;
import com.google.gson.Gson;

public class TextEditActivity extends BaseActivity implements View.OnClickListener, LinearLayoutResized.OnLayoutListener_, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    private TextModel textModel;

    private View keyboardView;
    private View settingsView;
    private View applayView;
    private View closeView;
    private View charView;

    private EditTextCustom textView;
    private LinearLayoutResized externalLayout;

    private View fontsPanel;
    private View settingsPanel;

    private LinearLayout fontsLayout;

    private ImageView pinView;

    /**
     * With a non-null item, its model is serialized with Gson under "model", which initTextModel
     * reads back and which puts the editor in edit mode. With null, the editor opens empty and
     * apply adds a new sticker.
     */
    public static final void show(Context context, TextControllerItem item) {
        Intent intent = new Intent(context, TextEditActivity.class);

        if (item != null) {
            TextModel textModel = item.getTextModel();
            String jsonModel = new Gson().toJson(textModel);
            intent.putExtra("model", jsonModel);
        }

        context.startActivity(intent);
    }
    /***********************************************************
     * selection
     */
    private void deselectAll() {
        keyboardView.setSelected(false);
        settingsView.setSelected(false);
        charView.setSelected(false);
    }

    /**
     * Clears every font row so that, after a click, only the tapped row stays selected.
     */
    private void deselectAllFonts() {
        for (int i = 0; i < fontsLayout.getChildCount(); i++) {
            fontsLayout.getChildAt(i).setSelected(false);
        }
    }
    /***********************************************************
     * keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, InputMethodManager.SHOW_FORCED);
    }
    /***********************************************************
     * Width of textView
     */
    private int getAutoWidthValue() {
        int width = textView.getWidth();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            textView.getMinimumWidth();
        }
        int measuredWidth = textView.getMeasuredWidth();

        if (width > 0)
            return width;
        if (measuredWidth > 0)
            return measuredWidth;

        // The cast requires the text view to sit in a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        return Utils.getDisplaySize(this).width() - layoutParams.leftMargin - layoutParams.rightMargin;
    }
    /***********************************************************
     * Fonts Panel
     */
    private void initFontsPanel() {
        // Horizontal padding of 6 dp for each font row.
        int size = (int) Utils.dpToPx(6, this);
        // font_files and font_names are parallel arrays read by the same index.
        final String[] selections = getResources().getStringArray(R.array.font_files);
        String[] names = getResources().getStringArray(R.array.font_names);
        int n = 0;
        for (String font : selections) {
            try {
                Log.e("TAG", font);
                // The same asset path is stored in the model, so showTextModel can later load it
                // with createFromAsset unchanged.
                final String fontPath = "fonts_edit/" + font;
                // A missing or unreadable asset throws here and is caught below, so no row is
                // added for that font.
                final Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);

                TextView view = new TextView(this);
                view.setTextColor(getResources().getColorStateList(R.drawable.edit_tool_text_selector));
                view.setTextSize(26f);
                view.setTypeface(typeface);
                // Names pair with font_files by index. n advances once per font, even when that
                // font fails, and any failure, including a missing name, just skips that font.
                view.setText(names[n]);
                view.setPadding(size, 0, size, 0);
                view.setSingleLine(true);

                int dp3 = (int) Utils.dpToPx(3, this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.bottomMargin = dp3;
                layoutParams.topMargin = dp3;

                fontsLayout.addView(view, layoutParams);

                // A tap marks only this row, applies the typeface to the preview, re-fits the text
                // to the new glyph widths and records the path in the model.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deselectAllFonts();
                        v.setSelected(true);
                        textView.setTypeface(typeface);
                        textView.resizeText(textView.getText());
                        textModel.setFont(fontPath);
                    }
                });

                // Preselects the row whose path matches the model's font, ignoring case. This
                // works because onCreate calls this after initTextModel has loaded an edited
                // model.
                if (fontPath.equalsIgnoreCase(textModel.getFont())) {
                    view.setSelected(true);
                }
                n++;
            } catch (Throwable e) {
                n++;
                e.printStackTrace();
            }
        }
    }

    private ImageView colorPickerButtonTop;
    private ImageView colorPickerButtonBottom;
    private CustomSeekBar seekBarScale;
    private CustomSeekBar seekBarBorder;

    private FrameLayout centerPanel;
    private ImageView colorBorder;
    private ImageView colorText;
    /**
     * Keeps the model's text in step with the field after each edit and re-fits the preview to the
     * new content.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s == null) {
                return;
            }
            try {
                textModel.setText(s.toString());
                // menusEnable gets true for empty text, so the settings and font buttons are
                // disabled while the field is empty and enabled once it has text.
                menusEnable(TextUtils.isEmpty(s));
                textView.resizeText(s);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void menusEnable(boolean ena) {
            settingsView.setEnabled(!ena);
            charView.setEnabled(!ena);

        }
    };

    /**
     * Gaining focus in the text field marks the keyboard button as the selected tool.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                deselectAll();
                keyboardView.setSelected(true);
            }

        }
    };

    /**
     * Runs only when the "model" extra is non-empty. It then replaces the default model, turns on
     * edit mode and moves both seek bars to the stored fractions; for example, a borderPercent of
     * 0.25 with max 100 gives progress 25.
     */
    private void initTextModel() {
        if (getIntent() != null) {
            String jsonModel = getIntent().getStringExtra("model");

            if (!TextUtils.isEmpty(jsonModel)) {
                textModel = new Gson().fromJson(jsonModel, TextModel.class);
                isEdit = true;

                // The seek bar listeners are already attached, so a progress change here flows
                // back through onProgressChanged into the model.
                seekBarBorder.setProgress((int) (textModel.getBorderPercent() * seekBarBorder.getMax()));
                seekBarScale.setProgress((int) (textModel.getScalePercent() * seekBarScale.getMax()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Apply is ignored while the text is empty. Otherwise the model goes out as JSON under
        // "json", with the action chosen by edit mode, and the activity closes.
        if (applayView == v) {

            if (TextUtils.isEmpty(textModel.getText())) {
                return;
            }

            if (!isEdit) {
                // The apply screen is tracked only for new stickers, not for edits.
                GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.text.Edit.Apply");
            }
            
            Intent intent = new Intent(isEdit ? "text_sticker_edit" : "text_sticker_add");

            String jsonModel = new Gson().toJson(textModel);
            intent.putExtra("json", jsonModel);
            sendBroadcast(intent);
            finish();
        }

        // Switches to typing: both panels are hidden before the keyboard may be shown.
        if (keyboardView == v) {
            deselectAll();
            keyboardView.setSelected(true);
            settingsPanel.setVisibility(View.GONE);
            fontsPanel.setVisibility(View.GONE);

            if (heightOld != minHeightVertical) {
                showKeyboard();
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    settingsPanel.setVisibility(View.VISIBLE);
                    fontsPanel.setVisibility(View.VISIBLE);
                    settingsPanel.setVisibility(View.GONE);
                    fontsPanel.setVisibility(View.GONE);
                }
            }, 100);
        }

        // Hides the keyboard, then shows the settings panel 100 ms later. A panel made visible
        // while the layout is still shrunk by the keyboard would be hidden again by onLayout_.
        if (settingsView == v) {
            deselectAll();
            settingsView.setSelected(true);
            hideKeyboard();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    settingsPanel.setVisibility(View.VISIBLE);
                    fontsPanel.setVisibility(View.GONE);
                }
            }, 100);
        }

        // Same sequence as settings, but it opens the fonts panel instead.
        if (charView == v) {
            deselectAll();
            charView.setSelected(true);
            hideKeyboard();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    fontsPanel.setVisibility(View.VISIBLE);
                    settingsPanel.setVisibility(View.GONE);
                }
            }, 100);
        }

        if (closeView == v) {
            finish();
        }

        // The top palette edits the fill colour. It is pushed both into the model and directly as
        // the text colour of the preview.
        if (colorPickerButtonTop == v) {
            ColorPaletteDialog dialog = new ColorPaletteDialog(this) {
                @Override
                protected void updateColor(int color) {
                    textModel.setColor(color);
                    textView.setModel(textModel);
                    textView.setTextColor(textModel.getColor());
                }
            };
            dialog.setColor(textModel.getColor());
            dialog.show();
        }

        // The bottom palette edits the border colour, which reaches the preview only through
        // setModel.
        if (colorPickerButtonBottom == v) {
            ColorPaletteDialog dialog = new ColorPaletteDialog(this) {
                @Override
                protected void updateColor(int color) {
                    textModel.setBorderColor(color);
                    textView.setModel(textModel);
                }
            };
            dialog.setColor(textModel.getBorderColor());
            dialog.show();
        }
    }

    private int statusbarHeight;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSizes();
    }

    @Override
    protected void onPause() {
        // Closes the soft keyboard when the editor leaves the foreground.
        hideKeyboard();

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model exists before any listener attached below can fire; initTextModel may replace
        // it.
        textModel = new TextModel();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sticker_text);

        applayView = findViewById(R.id.menu_applay);
        keyboardView = findViewById(R.id.menu_keyboard);
        settingsView = findViewById(R.id.menu_settings);
        charView = findViewById(R.id.menu_text);
        closeView = findViewById(R.id.close);

        textView = (EditTextCustom) findViewById(R.id.text_center);

        externalLayout = (LinearLayoutResized) findViewById(R.id.external_layout);
        fontsLayout = (LinearLayout) findViewById(R.id.fontsLayout);

        fontsPanel = findViewById(R.id.fontsPanel);
        settingsPanel = findViewById(R.id.settingsPanel);

        seekBarScale = (CustomSeekBar) findViewById(R.id.seekBar_scale);
        seekBarBorder = (CustomSeekBar) findViewById(R.id.seekBar_border);
        colorBorder = (ImageView) findViewById(R.id.border_color);
        colorText = (ImageView) findViewById(R.id.text_color);

        centerPanel = (FrameLayout) findViewById(R.id.center);
        pinView = (ImageView) findViewById(R.id.pin);

        seekBarScale.isFromCenter = false;
        seekBarBorder.isFromCenter = false;

        colorPickerButtonTop = (ImageView) findViewById(R.id.color_picker_button_1);
        colorPickerButtonBottom = (ImageView) findViewById(R.id.color_picker_button_2);
        /***********************************************************
         * Visibility settingsView and charView Buttons
         */
        keyboardView.setSelected(true);
        // Both buttons stay disabled until the text watcher sees non-empty text.
        charView.setEnabled(false);
        settingsView.setEnabled(false);
        /***********************************************************
         * OnClickListener
         */
        closeView.setOnClickListener(this);
        charView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        keyboardView.setOnClickListener(this);
        applayView.setOnClickListener(this);

        colorPickerButtonTop.setOnClickListener(this);
        colorPickerButtonBottom.setOnClickListener(this);

        seekBarScale.setOnSeekBarChangeListener(this);
        seekBarBorder.setOnSeekBarChangeListener(this);

        colorText.setOnTouchListener(this);
        colorBorder.setOnTouchListener(this);

        externalLayout.setOnLayoutListener(this);

        float dpToPx = Utils.dpToPx(10, this);
        Rect displaySize = Utils.getDisplaySize(this);
        // Minimum preview width is the display width minus 10 dp on each side. At density 3 on a
        // 1080 px display that is 1080 − 60 = 1020 px.
        textView.setMinimumWidth((int) (displaySize.width() - dpToPx * 2));
        textView.setOnFocusChangeListener(focusChangeListener);
        textView.addTextChangedListener(textWatcher);

        // The model is loaded after the watcher is attached, so the setText in showTextModel also
        // runs the watcher. That stores the text and enables the menus for an edited sticker.
        initTextModel();
        showTextModel(textModel);

        fontsPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        pinView.setVisibility(View.GONE);

        // Built after initTextModel so the current font can be preselected.
        initFontsPanel();

        statusbarHeight = Utils.getStatusBarHeight(this);

        textView.resizeText(textModel.getText());

        Rect screenSize = Utils.getDisplaySize(this);
        // The portrait limit is the longer screen side and the landscape limit the shorter one,
        // each minus the status bar. On a 1080×1920 screen with a 72 px bar that gives 1848 and
        // 1008, the bases onLayout_ compares against.
        portretHeightMax = Math.max(screenSize.width(), screenSize.height());
        landscapeHeightMax = Math.min(screenSize.width(), screenSize.height());
        portretHeightMax -= statusbarHeight;
        landscapeHeightMax -= statusbarHeight;

        showKeyboard();

        // The keyboard is requested again after 550 ms, in addition to the immediate request
        // above.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard();
            }
        }, 550);

        if (!isEdit) {
            GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.text.Edit");
        }
    }

    /**
     * Applies the model's border data, colour, horizontal scale and font to the preview. Any
     * failure, such as a bad font path, is caught, leaving the remaining settings unapplied.
     */
    private void showTextModel(TextModel model) {
        try {
            textView.setModel(model);
            textView.setTextColor(model.getColor());
            // The scale fraction maps to a horizontal stretch, so 0 keeps normal width and 0.5
            // draws glyphs 1.5 times as wide.
            textView.setTextScaleX(model.getScalePercent() + 1);
            if (!TextUtils.isEmpty(model.getFont())) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), model.getFont());
                textView.setTypeface(typeface);
            }

            // The text is replaced only when it differs, ignoring case, and the cursor is then
            // placed at the end.
            if (!textView.getText().toString().equalsIgnoreCase(model.getText())) {
                textView.setText(model.getText());
                textView.setSelection(textView.getText().length());
                textView.resizeText(textView.getText());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isEdit = false;

    private int minHeightVerticalLandscape = 0;
    private int maxHeightVerticalLandscape = Integer.MAX_VALUE;

    private int portretHeightMax = 0;
    private int landscapeHeightMax = 0;

    /**
     * Panels are 182 dp tall in portrait. In landscape they stay at 182 dp on tablets and drop to
     * 140 dp otherwise, according to R.bool.isTablet.
     */
    private void updateSizes() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int dpToPx = (int) Utils.dpToPx(182, this);
            fontsPanel.getLayoutParams().height = dpToPx;
            settingsPanel.getLayoutParams().height = dpToPx;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int dpToPx = (int) Utils.dpToPx(182, this);
            if (!getResources().getBoolean(R.bool.isTablet)) {
                dpToPx = (int) Utils.dpToPx(140, this);
            }
            fontsPanel.getLayoutParams().height = dpToPx;
            settingsPanel.getLayoutParams().height = dpToPx;
        }
    }

    private int heightOld;
    private int heightOldLandscape;

    int minHeightVertical = Integer.MAX_VALUE;
    int maxHeightVertical = 0;

    @Override
    public void onLayout_(boolean changed, int left, int top, int right, int bottom) {
        updateSizes();
        int heightNew = bottom - top;

        // The threshold is 100 dp in pixels. At density 3 in portrait with a 1848 px maximum, any
        // height under 1548 px counts as shrunk.
        float pxToDp = Utils.dpToPx(100, this);

        // the layout shrank noticeably (keyboard shown), so the panels are hidden
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && heightNew < (portretHeightMax - pxToDp)) {
            hidePanels();
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && heightNew < (landscapeHeightMax - pxToDp)) {
            hidePanels();
        }
    }

    /**
     * Hides whichever panel is visible. The relayout is posted rather than run directly, because
     * this runs inside a layout callback.
     */
    private void hidePanels() {
        if (settingsPanel.getVisibility() == View.VISIBLE) {
            settingsPanel.setVisibility(View.GONE);
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    externalLayout.requestLayout();
                }
            });
        }
        if (fontsPanel.getVisibility() == View.VISIBLE) {
            fontsPanel.setVisibility(View.GONE);
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    externalLayout.requestLayout();
                }
            });
        }
    }
    /***********************************************************
     * Listener CustomSeekBar
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float proc = progress * 1.0f / seekBar.getMax();
        // The scale bar sets the stretch (0.3 gives 1.3× width) and re-fits the text, because
        // wider glyphs change how much fits.
        if (seekBar == seekBarScale) {
            textModel.setScalePercent(proc);
            textView.setModel(textModel);
            textView.setTextColor(textModel.getColor());
            textView.setTextScaleX(textModel.getScalePercent() + 1);
            textView.resizeText(textView.getText());
        }

        // The border bar only updates the model and redraws; the text is not re-fitted.
        if (seekBar == seekBarBorder) {
            textModel.setBorderPercent(proc);
            textView.setModel(textModel);
            textView.setTextColor(textModel.getColor());
            textView.setTextScaleX(textModel.getScalePercent() + 1);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    /***********************************************************
     * Color OnTouch
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (colorBorder == view) {
            int pixel = getColorFromDrawablr(colorBorder, event);
            if (pixel != 0) {
                textModel.setBorderColor(pixel);
                textView.setModel(textModel);
                updatePin(event, pixel, colorBorder);
            }
        }

        if (colorText == view) {
            int pixel = getColorFromDrawablr(colorText, event);
            if (pixel != 0) {
                textModel.setColor(pixel);
                textView.setModel(textModel);
                textView.setTextColor(textModel.getColor());
                updatePin(event, pixel, colorText);
            }
        }

        // The preview pin disappears when the gesture ends, is cancelled or leaves the view.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
            pinView.setVisibility(View.GONE);
        }

        // Consuming every event keeps the move events coming, so dragging along a strip keeps
        // sampling.
        return true;
    }

    /**
     * Shows the sampled colour in a pin placed just above the touched strip. The top margin is the
     * strip's window y, minus the status bar and the pin height, plus the strip's top padding.
     */
    private void updatePin(MotionEvent event, int pixel, ImageView colorText2) {
        colorText2.getDrawable();
        pinView.setImageDrawable(new ColorDrawable(pixel));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pinView.setVisibility(View.VISIBLE);
        }

        int[] location = new int[2];

        colorText2.getLocationInWindow(location);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pinView.getLayoutParams();

        layoutParams.topMargin = location[1] - statusbarHeight - pinView.getHeight() + colorText2.getPaddingTop();
        // The touch x is clamped to the strip's content area so the pin never passes the padding.
        float x = event.getX();
        if (x < colorText2.getPaddingLeft()) {
            x = colorText2.getPaddingLeft();
        }
        if (x > colorText2.getWidth() - colorText2.getPaddingRight()) {
            x = colorText2.getWidth() - colorText2.getPaddingRight();
        }
        // Centres the pin on the touch point. For example, a strip at window x 40 with a 60 px pin
        // and a touch at x 200 gives a margin of 40 − 30 + 200 = 210.
        layoutParams.leftMargin = (int) (location[0] - pinView.getWidth() / 2 + x);

        pinView.setLayoutParams(layoutParams);
        pinView.invalidate();
        ((FrameLayout) pinView.getParent()).invalidate();
    }

    /**
     * Maps the touch x from the view's content box onto bitmap columns and reads the middle row.
     * With a 1000 px view, 20 px padding on each side and a 480 px bitmap, a touch at 500 reads
     * (480/960)·480 = column 240.
     */
    private int getColorFromDrawablr(ImageView colorText2, MotionEvent event) {
        Drawable drawable = colorText2.getDrawable();
        // Requires the strip's drawable to be a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
        float x = (event.getX() - colorText2.getPaddingLeft()) / (colorText2.getWidth() - colorText2.getPaddingLeft() - colorText2.getPaddingRight()) * mutableBitmap.getWidth();

        // A touch outside the bitmap's columns returns 0, which the caller treats as no colour.
        if (x >= 0 && x < mutableBitmap.getWidth()) {
            int pixel = mutableBitmap.getPixel((int) (x), mutableBitmap.getHeight() / 2);
            return pixel;
        }
        return 0;
    }

}
