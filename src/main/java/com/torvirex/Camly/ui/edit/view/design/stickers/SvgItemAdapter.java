/*
 * Feeds a grid with one sticker group's items and picks a PNG or SVG cell for each path by its
 * ending. SVG drawables are shared through SvgHash: a cached one is shown directly, otherwise the
 * asset is loaded with a color chosen from the group and the view's listener stores the result.
 * Each cell is a square whose side is the screen width divided by the group's column count. A tap
 * broadcasts the chosen path and the group color, then finishes the hosting activity.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SvgItemAdapter extends BaseAdapter {

    /**
     * View types returned by getItemViewType; getViewTypeCount returns 2 to match them.
     */
    private static final int TYPE_SVG = 0;
    private static final int TYPE_PNG = 1;

    /**
     * Color arguments for free groups that are not for sharing, and for every other colored group.
     */
    private static final int COLOR_FREE = 0xFFFFFF;
    private static final int COLOR_PAID = 0xFFFFFF;

    private Context context;
    private List<String> items = new ArrayList<>();
    private SvgGroup svgGroup;
    /**
     * Cleared after the first accepted tap so that further taps before the activity closes send
     * nothing.
     */
    private boolean isClickable = true;

    DisplayImageOptions options;

    public SvgItemAdapter(Context context) {
        this.context = context;

        // Image loader settings for PNG cells: cached in memory and on disk, EXIF orientation
        // applied, transparent while loading.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
                .build();
    }

    public void clear(){
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        String uri = items.get(position);

        // Any path ending in png is treated as a PNG; every other path goes down the SVG route.
        if (uri.endsWith("png")){
            return TYPE_PNG;
        } else {
            return TYPE_SVG;
        }
    }

    public SvgGroup getSvgGroup() {
        return svgGroup;
    }

    @Override
    public View getView(int position, View old, ViewGroup parent) {

        if (getItemViewType(position) == TYPE_SVG){
            return getViewSvg(position, old);
        } else if (getItemViewType(position) == TYPE_PNG){
            return getViewPng(position, old);
        }

        return null;
    }

    private View getViewPng(int position, View old){
        SVGImageView image = null;
        // A recycled ImageView is reused, and the cast expects every view this adapter returns to
        // be an SVGImageView.
        if (old instanceof ImageView){
            image = (SVGImageView)old;
        } else {
            Log.e("TAG", "createimage SvgItemAdapter");
            image = new SVGImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            try {
                // Asks for software rendering; an error here is printed and the cell is still
                // built.
                image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e){
                e.printStackTrace();
            }

            image.setBackgroundResource(R.drawable.shop_sticker_select);

            int padding = (int) Utils.dpToPx(4, context);
            image.setPadding(padding, padding, padding, padding);
            // Each parsed drawable is stored in SvgHash under its path so later cells can reuse
            // it.
            image.setSvgLoadListener(new SVGImageView.SvgLoadListener() {

                @Override
                public void onSvgLoaded(PictureDrawable drawable, String uri) {
                    SvgHash.getInstance().getMap().put(uri, drawable);
                }
            });
        }

        String uri = items.get(position);

        // Cleared first so that a recycled cell does not keep showing its previous sticker while
        // the loader works.
        image.setImageDrawable(null);
        ImageLoader.getInstance().displayImage("assets://" + uri, image, options);

        // Requires setItems to have set the group first. Example: a 1080 px wide display with 3
        // columns gives 360 px cells.
        int w = Utils.getDisplaySize(context).width() / svgGroup.getColumnsCount(context);

        image.setMaxHeight(w);
        image.setMaxWidth(w);
        image.setLayoutParams(new AbsListView.LayoutParams(w, w));

        return image;
    }

    private View getViewSvg(int position, View old){
        SVGImageView image = null;
        if (old instanceof ImageView){
            image = (SVGImageView)old;
        } else {
            Log.e("TAG", "createimage SvgItemAdapter");
            image = new SVGImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            try {
                image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e){
                e.printStackTrace();
            }

            image.setBackgroundResource(R.drawable.shop_sticker_select);

            int padding = (int) Utils.dpToPx(4, context);
            image.setPadding(padding, padding, padding, padding);
            image.setSvgLoadListener(new SVGImageView.SvgLoadListener() {

                @Override
                public void onSvgLoaded(PictureDrawable drawable, String uri) {
                    SvgHash.getInstance().getMap().put(uri, drawable);
                }
            });
        }

        String uri = items.get(position);

        image.setImageDrawable(null);
        // Checks the shared cache before any asset is parsed.
        PictureDrawable drawable = SvgHash.getInstance().getMap().get(uri);

        image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (drawable == null) {

            try {

                int color = svgGroup.getColor();
                // A group without a tint loads its items with -1; colored groups use COLOR_FREE
                // only when free and not for sharing, and COLOR_PAID otherwise.
                if( color == -1){
                    image.setImageAsset(uri, -1);
                }else {
                    if(svgGroup.isFree() && !svgGroup.isForShare()){
                        image.setImageAsset(uri,  COLOR_FREE);
                    }else {
                        image.setImageAsset(uri, COLOR_PAID);
                    }
                }

            } catch (Throwable e){
                e.printStackTrace();
            }
        }else {
            image.setImageDrawable(drawable);
        }

        int w = Utils.getDisplaySize(context).width() / svgGroup.getColumnsCount(context);

        image.setMaxHeight(w);
        image.setMaxWidth(w);
        image.setLayoutParams(new AbsListView.LayoutParams(w, w));

        return image;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Positions outside the list, such as -1, are ignored.
     */
    public void onItemClick(int position){
        if (position >= 0 && position < items.size()){
            String uri = items.get(position);
            onItemClick(uri);
        }
    }

    /**
     * Acts only when the context is an AppCompatActivity; the broadcast carries the path as
     * svg_name and the group color as svg_color, and the activity then closes.
     */
    public void onItemClick(String uri){

        if (context instanceof AppCompatActivity) {
            if (!isClickable)
                return;

            GoogleAnalyticsUtils.getInstance(context).trackScreen("android.camly.ui.edit.stickers.Shop.Apply");

            isClickable = false;
            Intent intent = new Intent("svg_choiced");
            intent.putExtra("svg_name", uri);
            intent.putExtra("svg_color", svgGroup.getColor());
            ((AppCompatActivity) context).sendBroadcast(intent);
            ((AppCompatActivity) context).finish();
        }
    }

    /**
     * Sets the group used for colors and column counts and appends its items; call clear() first
     * to replace the items instead of adding to them.
     */
    public void setItems(SvgGroup group) {
        svgGroup = group;
        this.items.addAll(group.getItems());
    }
}
