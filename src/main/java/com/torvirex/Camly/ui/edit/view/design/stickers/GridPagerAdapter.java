/*
 * Backs a ViewPager in which each page shows one SvgGroup inside an SvgListPanel. Panels are
 * pooled: allPanels holds every panel created, and unusedPanels holds those freed by destroyItem.
 * The SvgGroup returned as the page key is also set as the panel's tag, which is how
 * isViewFromObject and getViewByObject link a page to its view.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridPagerAdapter extends PagerAdapter {
    private List<SvgGroup> groups = new ArrayList();
    private List<SvgListPanel> unusedPanels = new ArrayList();
    private List<SvgListPanel> allPanels = new ArrayList();

    public int getCount() {
        return this.groups.size();
    }

    /**
     * Matches by identity with the tag set in instantiateItem.
     */
    public boolean isViewFromObject(View view, Object object) {
        if (view.getTag() == object) {
            return true;
        }
        return false;
    }

    public Object instantiateItem(ViewGroup viewGroup, int position) {
        SvgListPanel svgListPanel;
        Context context = viewGroup.getContext();
        SvgGroup svgGroup = this.groups.get(position);
        // Reuses the first pooled panel before creating a new one.
        if (this.unusedPanels.size() > 0) {
            svgListPanel = this.unusedPanels.get(0);
            this.unusedPanels.remove(0);
        } else {
            svgListPanel = new SvgListPanel(context);
            this.allPanels.add(svgListPanel);
            Log.e("TAG", "createPanel GridPagerAdapter");
        }
        svgListPanel.updateSvgGroup(svgGroup);
        svgListPanel.setTag(svgGroup);
        // destroyItem leaves panels attached to the container, so only newly created panels need
        // adding.
        if (svgListPanel.getParent() == null) {
            viewGroup.addView(svgListPanel);
        }
        return svgGroup;
    }

    /**
     * Linear identity search over every panel; returns null when no panel carries this tag.
     */
    public SvgListPanel getViewByObject(Object object) {
        for (SvgListPanel svgListPanel : this.allPanels) {
            if (svgListPanel.getTag() == object) {
                return svgListPanel;
            }
        }
        return null;
    }

    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        View viewByObject = getViewByObject(object);
        if (viewByObject != null) {
            if (viewByObject instanceof SvgListPanel) {
                // Before pooling, the panel is reset to a blank group with free true and share
                // false; its tag still points to the old group until the panel is reused.
                SvgGroup svgGroup = new SvgGroup();
                svgGroup.setFree(true);
                svgGroup.setForShare(false);
                ((SvgListPanel) viewByObject).updateSvgGroup(svgGroup);
            }
            this.unusedPanels.add((SvgListPanel) viewByObject);
        }
    }

    /**
     * Does not notify the pager; the caller must call notifyDataSetChanged afterwards.
     */
    public void addGroup(SvgGroup svgGroup) {
        this.groups.add(svgGroup);
    }

    /**
     * Refreshes every panel, pooled ones included, before the ViewPager re-queries pages.
     */
    public void notifyDataSetChanged() {
        for (SvgListPanel svgListPanel : this.allPanels) {
            svgListPanel.updateSvgGroup();
        }
        super.notifyDataSetChanged();
    }
}
