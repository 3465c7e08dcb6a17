package ru.talvovan.app_288000005791.utils;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets up the app's pagers, whose pages are lists scrolled up and down: the neighbouring page is
 * kept built and the pager's edge shows no glow.
 */
public class VerticalViewPager {

    public static void setup(ViewPager2 pager) {
        pager.setOffscreenPageLimit(1);
        View pages = pager.getChildAt(0);
        if (pages != null) {
            pages.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    public static void configure(ViewPager2 pager) {
        setup(pager);
    }

    public static void attach(ViewPager2 pager) {
        configure(pager);
    }
}
