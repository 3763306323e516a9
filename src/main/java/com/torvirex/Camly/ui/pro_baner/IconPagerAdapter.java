package com.torvirex.Camly.ui.pro_baner;

/**
 * A pager adapter whose pages IconPageIndicator shows as one icon each.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();

    /** How many icons the indicator shows: one a page, unless the pages wrap onto fewer items. */
    default int getIconCount() {
        return getCount();
    }
}
