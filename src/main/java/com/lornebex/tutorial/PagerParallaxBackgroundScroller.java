package com.lornebex.tutorial;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Moves some View in background when the user scrolls the ViewPager in order to create a parallax effect.
 */
public class PagerParallaxBackgroundScroller implements ViewPager.OnPageChangeListener {

    // The parallax view moves at a quarter of the background scroll, in the opposite direction.
    private static final float SCROLL_FACTOR = 0.25f;

    protected ViewPager pager;
    protected View parallaxView;
    protected FrameLayout scrollView;
    protected View background;

    public PagerParallaxBackgroundScroller(@NonNull ViewPager pager, @NonNull FrameLayout scrollView,
                                           @NonNull View parallaxView) {
        this.pager = pager;
        this.scrollView = scrollView;
        this.parallaxView = parallaxView;
        // Only the first child is measured, so the scroll view must hold the wide background as
        // child 0.
        this.background = scrollView.getChildAt(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Maps the pager's total scroll (0 to width*(count-1)) onto the background's extra width.
        // Example: pager 1000px, background 2000px, 5 pages gives factor 0.25, so page 2 halfway
        // scrolls the background to 625px.
        float translationX = (position * pager.getWidth() + positionOffsetPixels) * computeFactor();

        scrollView.scrollTo((int) translationX, 0);

        translationX = -(translationX * SCROLL_FACTOR);
        parallaxView.setTranslationX(translationX);
    }

    @Override
    public void onPageSelected(int position) {
        // Don't care about this event.
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Don't care about this event.
    }

    protected float computeFactor() {
        // Divides by zero when the adapter has one page; background must already be laid out or
        // its width is 0 and the factor goes negative.
        return (float) (background.getWidth() - pager.getWidth()) / (float) (pager.getWidth() * (pager.getAdapter().getCount() - 1));
    }
}
