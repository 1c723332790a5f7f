// Stands in for the vpbs library (biz.laenger.android.vpbs), which no registry serves.
package biz.laenger.android.vpbs;

import androidx.viewpager.widget.ViewPager;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    /**
     * Lays the sheet out again when the page changes, so that ViewPagerBottomSheetBehavior takes
     * the scrolling child of the page now on screen.
     */
    public static void setupViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.requestLayout();
                }
            }
        });
    }
}
