/*
 * Mirror tool built on the shared percent-slider base. A GPUImageMirrorFilter is created once and
 * reused, and each update writes into it the image aspect ratio, the section count from
 * greedDrawController, and a direction vector with a shift. Four direction buttons pick a Style
 * and reset the slider to zero, while the clear button only resets the slider. originalView is
 * turned into a toggle for the section count. On apply, the filter's shift and arrow values are
 * copied into the saved effect, so the chosen direction is kept with the action.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageMirrorFilter;
import com.torvirex.Camly.utils.view.GreedDrawController;

public class MirrorViewFragment extends BasePercentViewFragment {
    /**
     * Direction buttons plus the clear button; init sends all five clicks to onClick.
     */
    private View vertical_top, vertical_down, horizontal_left, horizontal_right, clearMirror;
    /**
     * Current mirror direction. It starts as horizontal_left, which is the button updateSelection
     * first marks as selected.
     */
    private Style style = Style.horizontal_left;
    /**
     * Created lazily on the first update and kept after that, so later updates only change its
     * parameters.
     */
    private GPUImageMirrorFilter filter;
    private GreedDrawController greedDrawController = new GreedDrawController();

    public MirrorViewFragment(Context context) {
        super(context);
    }

    public MirrorViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_mirror;
    }

    @Override
    protected void init() {
        super.init();

        getSeekBar().setCountItems(10);
        getSeekBar().setFromZero(true);
        getSeekBar().setPercent(0.0);

        setTitle(R.string.edit_tool_lights_mirror);

        vertical_top = findViewById(R.id.vertical_top);
        vertical_down = findViewById(R.id.vertical_down);
        horizontal_left = findViewById(R.id.horizontal_left);
        horizontal_right = findViewById(R.id.horizontal_right);
        clearMirror = findViewById(R.id.clear_mirror);

        vertical_top.setOnClickListener(this);
        vertical_down.setOnClickListener(this);
        horizontal_left.setOnClickListener(this);
        horizontal_right.setOnClickListener(this);
        clearMirror.setOnClickListener(this);

        // Deferred to a later main-thread message, so the first filter update and button highlight
        // run after init has returned rather than inside it.
        new Handler().postDelayed(() -> {
            updatePercentage();
            updateSelection();
        }, 1);
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();
        paintViewController.hideMasksFilters();
        originalView.setImageResource(greedDrawController.getIconResId());
        originalView.setOnTouchListener(null);
        // Each tap cycles the section count, swaps the icon to match and runs updatePercentage()
        // again.
        originalView.setOnClickListener(view -> {
            greedDrawController.switchSectionsCount();
            originalView.setImageResource(greedDrawController.getIconResId());
            updatePercentage();
        });
    }

    @Override
    protected AdjustAction applyFilterChild() {
        AdjustAction adjustAction = new AdjustAction("mirror", getSeekBar().getPercent(), getContext());
        if (filter != null) {
            // Stores the four filter values in the effect's hsl array as shiftX, shiftY, arrowX,
            // arrowY, and relies on the "mirror" action holding at least one effect. If no update
            // has run, filter is null and the effect keeps its defaults.
            adjustAction.getFilter().getEffects().get(0).setHsl(new float[]{
                    filter.getShiftX(), filter.getShiftY(),
                    filter.getArrowX(), filter.getArrowY()});
        }
        return adjustAction;
    }

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null) {
            filter = new GPUImageMirrorFilter(-0.5f, 0f, 1.0f, 0f);
        }
        gpuImage.setFilter(filter);


        if (gpuImage != null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled() && filter != null) {
            Bitmap bmp = gpuImage.getBitmapSrc();
            // The 1f factor forces float division: a 4000x3000 bitmap gives 1.333 instead of the
            // integer result 1.
            filter.setAspectRatio(1f * bmp.getWidth() / bmp.getHeight());

        }

        if (greedDrawController != null) {
            filter.setGreed(greedDrawController.getSectionCount());
        }

        // Only one branch below matches the style. Each sets a unit arrow along one axis and a
        // shift along that axis of half the percent. Example: percent 0.6 with vertical_down gives
        // percentShow 0.3, arrow (0, -1) and shift (0, 0.3); with horizontal_left it gives arrow
        // (1, 0) and shift (-0.3, 0).
        float percentShow = percent / 2f;
        if (style == Style.vertical_top) {
            filter.setArrowX(0);
            filter.setArrowY(1);
            filter.setShiftX(0);
            filter.setShiftY(-percentShow);
        }
        if (style == Style.horizontal_left) {
            filter.setArrowX(1);
            filter.setArrowY(0);
            filter.setShiftY(0);
            filter.setShiftX(-percentShow);
        }
        if (style == Style.vertical_down) {
            filter.setArrowX(0);
            filter.setArrowY(-1);
            filter.setShiftX(0);
            filter.setShiftY(percentShow);
        }
        if (style == Style.horizontal_right) {
            filter.setArrowX(-1);
            filter.setArrowY(0);
            filter.setShiftX(percentShow);
            filter.setShiftY(0);
        }

    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Mirror";
    }

    public void updateSelection() {
        vertical_top.setSelected(style == Style.vertical_top);
        vertical_down.setSelected(style == Style.vertical_down);
        horizontal_left.setSelected(style == Style.horizontal_left);
        horizontal_right.setSelected(style == Style.horizontal_right);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (!isClickable) {
            return;
        }

        // Every direction tap resets the slider to zero, so a new direction starts with no shift
        // before the image is redrawn.
        if (vertical_top == v) {
            style = Style.vertical_top;
            updateSelection();
            getSeekBar().setPercent(0.0);
            updatePercentage();
        }
        if (vertical_down == v) {
            style = Style.vertical_down;
            updateSelection();
            getSeekBar().setPercent(0.0);
            updatePercentage();
        }
        if (horizontal_left == v) {
            style = Style.horizontal_left;
            updateSelection();
            getSeekBar().setPercent(0.0);
            updatePercentage();
        }
        if (horizontal_right == v) {
            style = Style.horizontal_right;
            updateSelection();
            getSeekBar().setPercent(0.0);
            updatePercentage();
        }
        // Clear keeps the current direction and only drops the shift back to zero.
        if (clearMirror == v) {
            getSeekBar().setPercent(0.0);
            updatePercentage();
        }
    }

    enum Style {
        horizontal_left, horizontal_right, vertical_top, vertical_down,
    }
}
