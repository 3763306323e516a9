/*
 * Wraps its children in a clickable frame that can add a one-time badge: a layout resource and a
 * settings key come from XML attributes, and the badge is inflated only while the flag stored
 * under that key is false. Touches are routed so this frame's click handler runs even when a child
 * handles the touch, and a click stores the flag and hides the badge. While the badge is visible,
 * onDraw enlarges the canvas clip by the badge's size on every side.
 */
package com.torvirex.Camly.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.camlycore.R;

public class BadgeView extends FrameLayout implements View.OnClickListener{

    private View badgeDrawView;
    /**
     * Zero means no badge layout was given, which turns the badge off.
     */
    private int layoutBudgeId = 0;
    /**
     * Key of the stored shown flag; stays empty when no attributes are passed and can become null
     * when the attribute is absent, which TextUtils.isEmpty treats as empty.
     */
    private String settingsKeyShowed = "";

    public BadgeView(Context context) {
        super(context);
        init(null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        // ViewGroups skip onDraw unless this is cleared, and the clip change in onDraw depends on
        // that call.
        setWillNotDraw(false);
        setClipToPadding(false);
        setClickable(true);
        setOnClickListener(this);

        createBadgeLayout();



    }

    private void createBadgeLayout(){
        // Either missing attribute leaves badgeDrawView null, which makes onClick and the clip
        // change in onDraw no-ops.
        if (layoutBudgeId == 0) return;
        if (TextUtils.isEmpty(settingsKeyShowed)) return;

        boolean isShowed = InitDI.Companion.injectSettingsApp().getBoolean(settingsKeyShowed, false);
        if (isShowed) {
            return;
        }

        // Inflated with this frame as parent for its layout params but not attached, then added as
        // a child explicitly.
        badgeDrawView = LayoutInflater.from(getContext()).inflate(layoutBudgeId, this, false);
        addView(badgeDrawView);
    }

    private void readAttributes(AttributeSet attrs) {
        if(attrs != null){
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BadgeView, 0, 0);
            try {
                // Read by position in R.styleable.BadgeView: index 0 as the layout resource and
                // index 1 as the settings key.
                layoutBudgeId = ta.getResourceId(0, 0);
                settingsKeyShowed = ta.getString(1);
            } finally {
                ta.recycle();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call still runs the normal press and click handling, so onClick can fire on
        // release, while returning false keeps this frame from claiming the gesture.
        super.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepts, so children keep receiving their own touches.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            if (badgeDrawView != null && badgeDrawView.getVisibility() == VISIBLE) {
                Rect s = canvas.getClipBounds();
                // Negative insets grow the rectangle: a clip of 0,0,100,50 with a 20x10 badge
                // becomes -20,-10,120,60.
                s.inset(-badgeDrawView.getMeasuredWidth(), -badgeDrawView.getMeasuredHeight());
                canvas.clipRect(s, Region.Op.REPLACE); //Правильно Rect оставляй IntersectType = REPLACE
            }
        }catch (Throwable tr){
            tr.printStackTrace();
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // let this view see every touch so the click marks the badge as shown
        onTouchEvent(event);
        // Children still receive the event through the normal dispatch after this frame's handler
        // has seen it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        // A click does nothing without a badge or a key; otherwise the flag is stored before
        // hiding, so later createBadgeLayout calls for this key skip inflation.
        if (badgeDrawView == null) return;
        if (TextUtils.isEmpty(settingsKeyShowed)) return;
        InitDI.Companion.injectSettingsApp().setBoolean(settingsKeyShowed, true);
        badgeDrawView.setVisibility(GONE);
    }

    /**
     * Replaces the badge reference without adding the view as a child. With no key isShowed stays
     * true and the given view is hidden at once; with a key it is hidden only if the flag is
     * already stored; a null view is just kept, which disables onClick.
     */
    public void setBadgeDrawView(View badgeDrawView) {
        this.badgeDrawView = badgeDrawView;
        boolean isShowed = true;
        if (!TextUtils.isEmpty(settingsKeyShowed)) {
            isShowed = InitDI.Companion.injectSettingsApp().getBoolean(settingsKeyShowed, false);
        }

        if (isShowed) {
            if (this.badgeDrawView != null) {
                this.badgeDrawView.setVisibility(GONE);
            }
        }
    }
}
