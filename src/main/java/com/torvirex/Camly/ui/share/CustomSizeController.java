/*
 * Drives an inline export-size panel with width and height fields, a format spinner and a quality
 * spinner, and reports each valid combination through the abstract onSizeChosen. Callers must call
 * show with the normal and maximum sizes before the panel is useful. Show seeds empty fields,
 * attaches the spinner listeners and triggers a first report. Editing one field rewrites the other
 * from the target rectangle's aspect ratio. While it writes, the other field's watcher is detached
 * so the two watchers do not set off each other. No report is made while either field fails
 * validation against maxSize.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

/**
 * Subclasses implement only onSizeChosen, and all view lookups happen once in the constructor.
 */
public abstract class CustomSizeController {
    private Context context;
    private final View customSizeLayout;

    private EditText widthTextView;
    private EditText heightTextView;
    private Spinner formatView;
    private Spinner qualityBar;

    private TextWatcher widthTextWatcher;
    private TextWatcher heightTextWatcher;
    /**
     * Both start as empty rectangles so that targetSize and validation have values before show
     * replaces them. Show may replace them with null.
     */
    private Rect normalSize = new Rect(0, 0, 0, 0);
    private Rect maxSize = new Rect(0, 0, 0, 0);

    private final View qualityLayout;

    /**
     * Child views are found by id, so customSizeLayout must contain the width, height, format,
     * quality and qualityLayout views. Text watchers are attached here, but spinner listeners are
     * attached only later, in show.
     */
    public CustomSizeController(View customSizeLayout) {
        this.context = customSizeLayout.getContext();
        this.customSizeLayout = customSizeLayout;
        this.widthTextView = (EditText) customSizeLayout.findViewById(R.id.width);
        this.heightTextView = (EditText) customSizeLayout.findViewById(R.id.height);
        this.formatView = (Spinner) customSizeLayout.findViewById(R.id.format);
        this.qualityBar = (Spinner) customSizeLayout.findViewById(R.id.quality);
        this.qualityLayout = customSizeLayout.findViewById(R.id.qualityLayout);

        setTextWatchers(widthTextView, heightTextView);

        // The format spinner's entries come from share_customsize_dialog_quality_values.
        // onApplyNeed treats position 0 as JPEG and every other position as PNG.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.share_customsize_dialog_quality_values, R.layout.share_customsize_dialof_spinner_item);
        adapter.setDropDownViewResource(R.layout.share_customsize_dialog_spinner_item_dropdown);
        formatView.setAdapter(adapter);
        formatView.setSelection(0);

        ArrayAdapter<CharSequence> adapter_quality = ArrayAdapter.createFromResource(context,
                R.array.share_customsize_dialog_quality_percent, R.layout.share_customsize_dialof_spinner_item);
        adapter_quality.setDropDownViewResource(R.layout.share_customsize_dialog_spinner_item_dropdown);
        qualityBar.setAdapter(adapter_quality);
        // Quality starts on the second entry. Its number is read at the same position from
        // share_customsize_dialog_quality_percent_values, so the two arrays must keep the same
        // length and order.
        qualityBar.setSelection(1);
    }

    /**
     * Receives every accepted size. Quality is passed even for PNG, where the quality spinner is
     * disabled.
     */
    public abstract void onSizeChosen(int width, int height, Bitmap.CompressFormat format, int quality);

    /**
     * Returns 0 for a missing view, null or empty text, or anything Integer.parseInt rejects,
     * including numbers beyond int range. Callers treat 0 as invalid input.
     */
    private int getNumber(TextView textView){
        if(textView == null) return 0;
        if(textView.getText() == null) return 0;
        try {
            return Integer.parseInt(textView.getText().toString());
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Both fields are validated first, so an invalid size never reaches onSizeChosen. As a side
     * effect, validation sets or clears the field errors. When PNG is chosen, the quality row is
     * dimmed and disabled before reporting.
     */
    private void onApplyNeed() {
        int height = getNumber(heightTextView);
        int width = getNumber(widthTextView);
        if(!validateWidth(widthTextView)) return;
        if(!validateHeight(heightTextView)) return;

        Bitmap.CompressFormat format;
        if (formatView.getSelectedItemPosition() == 0) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }

        if (format == Bitmap.CompressFormat.PNG) {
            qualityLayout.setAlpha(0.3f);
            qualityBar.setEnabled(false);
        } else {
            qualityLayout.setAlpha(1f);
            qualityBar.setEnabled(true);
        }
        onSizeChosen(width, height, format, context.getResources().getIntArray(R.array.share_customsize_dialog_quality_percent_values)[qualityBar.getSelectedItemPosition()]);
    }

    /**
     * Shared by both spinners, so any selection change, or a lost selection, re-runs validation
     * and the report.
     */
    AdapterView.OnItemSelectedListener spinnerChangeListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onApplyNeed();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            onApplyNeed();
        }
    };

    private void setTextWatchers(final EditText widthTextView, final EditText heightTextView) {
        this.widthTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int width = getNumber(widthTextView);
                // A zero, negative or unparseable width shows an error formatted with the target
                // width, or "max" when targetSize is null, and reports nothing.
                if(width <= 0) {
                    try {
                        widthTextView.setError(String.format(context.getString(R.string.share_customsize_dialog_width_error),
                                targetSize() == null ? "max" : targetSize().width()));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Rect target = targetSize();
                    // Only a target with both sides positive gives an aspect ratio. Otherwise the
                    // height is left as typed.
                    if (target != null && target.width() > 0 && target.height() > 0) {
                        // Detaching the height watcher keeps the setText below from running it,
                        // which would rewrite the width and loop back here.
                        heightTextView.removeTextChangedListener(heightTextWatcher);

                        // Integer division truncates. Example: width 1000 against a 4000 by 3000
                        // target gives 1000 * 3000 / 4000 = 750.
                        int height = (width * target.height() / target.width());
                        heightTextView.setText("" + height);

                        heightTextView.addTextChangedListener(heightTextWatcher);
                        // The written height is checked here because its own watcher was detached
                        // while it was set.
                        validateHeight(heightTextView);
                    }
                    // Reports even when no aspect ratio was applied; onApplyNeed still validates
                    // both fields.
                    onApplyNeed();
                }
            }
        };
        this.heightTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int height = getNumber(heightTextView);
                if(height <= 0) {
                    try {
                        heightTextView.setError(String.format(context.getString(R.string.share_customsize_dialog_height_error),
                                targetSize() == null ? "max" : targetSize().height()));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Rect target = targetSize();
                    if (target != null && target.width() > 0 && target.height() > 0) {
                        widthTextView.removeTextChangedListener(widthTextWatcher);

                        // Mirrors the width watcher. Example: height 750 against a 4000 by 3000
                        // target gives 750 * 4000 / 3000 = 1000.
                        int width = (height * target.width() / target.height());
                        widthTextView.setText("" + width);

                        widthTextView.addTextChangedListener(widthTextWatcher);
                        validateWidth(widthTextView);
                    }
                    onApplyNeed();
                }
            }
        };

        widthTextView.addTextChangedListener(widthTextWatcher);
        heightTextView.addTextChangedListener(heightTextWatcher);
    }

    /**
     * Prefers maxSize and falls back to normalSize when maxSize is null or has a zero side. The
     * result is null if show received a null normalRect along with such a maxSize.
     */
    private Rect targetSize() {
        Rect target = maxSize;
        if (target == null || target.width() == 0 || target.height() == 0) {
            target = normalSize;
        }
        return target;
    }

    /**
     * Sets or clears the field error and returns whether the height lies between 1 and maxSize's
     * height; a null maxSize means no upper bound. Example: against a 3000-high maxSize, 3200
     * fails with the too-big message and 3000 passes. Before show, maxSize is the empty rectangle,
     * so every positive height fails here.
     */
    private boolean validateHeight(EditText editText) {
        int height = getNumber(editText);
        if (height < 0) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_height_error),
                    targetSize() != null ? targetSize().height() : "max"));
            return false;
        }
        if (height == 0) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_height_error_too_low),
                    targetSize() != null ? targetSize().height() : "max"));
            return false;
        }
        if (maxSize != null && height > maxSize.height()) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_height_error_too_big), maxSize.height()));
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * Applies the same three checks as validateHeight, using the width and maxSize's width.
     */
    private boolean validateWidth(EditText editText) {
        int width = getNumber(editText);
        if (width < 0) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_width_error),
                    targetSize() != null ? targetSize().width() : "max"));
            return false;
        }
        if (width == 0) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_width_error_too_low),
                    targetSize() != null ? targetSize().width() : "max"));
            return false;
        }
        if (maxSize != null && width > maxSize.width()) {
            editText.setError(String.format(context.getString(R.string.share_customsize_dialog_width_error_too_big), maxSize.width()));
            return false;
        }
        editText.setError(null);
        return true;
    }



    /**
     * Leaves the listeners and field text untouched, so a later show keeps the numbers the user
     * entered before.
     */
    public void hide() {
        Utils.collapse(customSizeLayout);
    }

    /**
     * Either rectangle may be null. Fields are seeded only when both are empty, preferring
     * maxRect, with the watchers detached so seeding triggers no proportional rewrite. The single
     * onApplyNeed call afterwards then reports once if the seeded values validate.
     */
    public void show(Rect normalRect, Rect maxRect) {
        this.normalSize = normalRect;
        this.maxSize = maxRect;
        if(TextUtils.isEmpty(widthTextView.getText()) && TextUtils.isEmpty(heightTextView.getText())) {
            widthTextView.removeTextChangedListener(widthTextWatcher);
            heightTextView.removeTextChangedListener(heightTextWatcher);
            if (maxRect != null) {
                widthTextView.setText("" + maxRect.width());
                heightTextView.setText("" + maxRect.height());
            } else if (normalRect != null) {
                widthTextView.setText("" + normalRect.width());
                heightTextView.setText("" + normalRect.height());
            }
            widthTextView.addTextChangedListener(widthTextWatcher);
            heightTextView.addTextChangedListener(heightTextWatcher);
        }
        // Calling show again sets the same listener object again, replacing it rather than adding
        // a second one.
        formatView.setOnItemSelectedListener(spinnerChangeListener);
        qualityBar.setOnItemSelectedListener(spinnerChangeListener);

        onApplyNeed();
        Utils.expand(customSizeLayout);
    }
}
