/*
 * Displays one sticker group as an image with two badge icons inflated from a layout. setSvg picks
 * a loader from the path's ending, and updateStar sets the badges from the group's free and share
 * flags. The group must be set through setSvgGroup before updateStar can show either badge.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupView extends FrameLayout {
    private ImageView shareView;
    private ImageView starView;
    private SvgGroup svgGroup;
    private SVGImageView svgImageView;

    public GroupView(Context context) {
        super(context);
        init();
    }

    public GroupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public GroupView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_shop_stickers_group, this);
        this.svgImageView = (SVGImageView) findViewById(R.id.imageView);
        this.starView = (ImageView) findViewById(R.id.star);
        this.shareView = (ImageView) findViewById(R.id.user);
        // The star starts visible and stays that way until updateStar runs.
        this.starView.setVisibility(View.VISIBLE);
    }

    public void setSvg(String path) {
        if (path.endsWith("png")) {
            ImageLoader.getInstance().displayImage("assets://" + path, this.svgImageView);
            return;
        }
        this.svgImageView.setImageAsset(path);
    }

    public void setSvg(String path, int color) {
        if (path.endsWith("png")) {
            ImageLoader.getInstance().displayImage("assets://" + path, this.svgImageView);
            return;
        }
        this.svgImageView.setImageAsset(path, color);
    }

    /**
     * Both badges are hidden first, so a null group leaves neither shown. The star appears when
     * the group is not free, and the share icon when it is for sharing.
     */
    public void updateStar() {
        this.starView.setVisibility(View.GONE);
        this.shareView.setVisibility(View.GONE);
        SvgGroup svgGroup = this.svgGroup;
        if (svgGroup != null) {
            if (!svgGroup.isFree()) {
                this.starView.setVisibility(View.VISIBLE);
            }
            if (this.svgGroup.isForShare()) {
                this.shareView.setVisibility(View.VISIBLE);
            }
        }
    }

    public SvgGroup getSvgGroup() {
        return this.svgGroup;
    }

    /**
     * Does not refresh the badges; call updateStar afterwards.
     */
    public void setSvgGroup(SvgGroup svgGroup) {
        this.svgGroup = svgGroup;
    }
}
