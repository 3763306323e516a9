package com.torvirex.Camly.ui.home.view.gallery.preview;

/**
 * Adapter of the previews' ViewPager (the AndroidX one).
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
