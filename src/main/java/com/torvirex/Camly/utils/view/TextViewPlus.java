/*
 * Applies a typeface loaded from the app's assets to a text view: the two attribute constructors
 * read the customFont value and pass it to the public setCustomFont(Context, String), which
 * callers can also use to change the font later.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.torvirex.camlycore.R;

/**
 * Text view whose font is an asset named by the customFont attribute (TextViewPlus styleable).
 * A missing or unreadable font keeps the default typeface.
 */
public class TextViewPlus extends AppCompatTextView {
    private static final String TAG = "TextView";

    /**
     * Built from code without attributes, so no font is read and the default typeface stays until
     * setCustomFont(Context, String) is called.
     */
    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String customFont = array.getString(R.styleable.TextViewPlus_customFont);
        // The typed array is recycled right after the string is read; a null value, when the
        // attribute is absent, leaves the typeface untouched.
        array.recycle();
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        }
    }

    public boolean setCustomFont(Context ctx, String asset) {
        try {
            setTypeface(Typeface.createFromAsset(ctx.getAssets(), asset));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
    }
}
