/*
 * Full-screen retouch panel that hosts ImageViewWeldeTec under an apply/cancel toolbar.
 * show(activity) has to come first: it stores the activity that closing, bitmap loading and the
 * compare button rely on. It then loads the activity's bitmap, attaches the panel to the
 * activity's centre view, hides back/share, takes focus so Back reaches dispatchKeyEvent, and adds
 * a header compare button and a subscription banner. Back and cancel both go through onCancel,
 * which detaches the panel and reverses show's changes to the activity.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;

public class WeldeTecFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {

    protected EditActivity activity;
    private View toolbarView;

    private View cancelView, applayView;
    /**
     * Gates the toolbar clicks in onClick; ApplyRunnable sets it back to true when applying fails.
     */
    protected boolean isClickable = true;
    private boolean isCanceled = false;
    ImageViewWeldeTec imageView;

    private SubscriptionBanner subscriptionBanner;
    private ImageView originalView;

    public WeldeTecFragment(Context context) {
        super(context);
        init();
    }

    public WeldeTecFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeldeTecFragment(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    private void initHeaderViews(EditActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The button is added to the activity's header, not to this panel, so onCancel has to
        // remove it explicitly.
        inflater.inflate(R.layout.view_edit_mask_original,activity.getHeaderLayout());

        originalView = (ImageView)activity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the button shows the original image, and release, cancel or outside
                // restores the edited one.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    imageView.showOriginal(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    imageView.showOriginal(false);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so none reach the views beneath the panel.
        return true;
    }

    protected void close() {
        // Cancel, Back and the apply path in ApplyRunnable all end here.
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            // Only the Back key-down is handled; it returns true so the panel closes instead of
            // the activity.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                close();
                return true;
            }
        }
        return false;
    }

    protected Action getAdjustAction() {
        throw new IllegalStateException("Not implemented yeat");
    }

    protected void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Runs from every constructor, before setActivity, so it must not touch activity. The
        // layout has to provide each of the ids looked up below.
        inflater.inflate(R.layout.view_edit_healing_brush,this);

        imageView = (ImageViewWeldeTec) findViewById(R.id.gl_surface_view);

        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.up));
    }


    protected void onApplay() {
        Toast.makeText(activity,"В процессе разработки",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Pairs with showWater in show: once the activity's bitmap arrives, it is loaded into the
        // view and hideWater is called.
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    protected void onCancel() {
        isCanceled = true;
        // The panel is detached only when its parent is a ViewGroup.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        activity.getHeaderLayout().removeView(originalView);

        // The banner is null if show never ran.
        if (subscriptionBanner != null)
            subscriptionBanner.hide();
    }

    @Override
    public void onClick(View v) {
        // While the flag is false, both buttons are ignored.
        if (!isClickable) return;
        if (applayView == v){
            onApplay();
        }

        if (cancelView == v){
            close();
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap){
        imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity){
        setActivity(activity);

        // The bitmap is set even if it is null; in that case showWater is called below, and
        // onBitmapLoadedComplete supplies the image later.
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        // Focus is needed for dispatchKeyEvent to receive Back.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        if (activity.getBitmap() == null){
            activity.showWater();
        }

        initHeaderViews(activity);

        // Each show creates a new banner, and onCancel hides only the latest one.
        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show(activity.getMainLayout());
    }
}
