// Stands in for the vpbs library (biz.laenger.android.vpbs), which no registry serves.
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet behaviour whose nested scrolling child is taken from the ViewPager page on
 * screen. BottomSheetBehavior picks the first nested-scrolling view at each layout, so the other
 * pages' scrolling views are switched off for the length of that pick.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public ViewPagerBottomSheetBehavior() {
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        List<View> switchedOff = new ArrayList<>();
        switchOffOtherPages(child, switchedOff);
        try {
            return super.onLayoutChild(parent, child, layoutDirection);
        } finally {
            for (View view : switchedOff) {
                ViewCompat.setNestedScrollingEnabled(view, true);
            }
        }
    }

    private static void switchOffOtherPages(View view, List<View> switchedOff) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        View current = view instanceof ViewPager ? currentPage((ViewPager) view) : null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (current != null && child != current && !((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
                switchOff(child, switchedOff);
            } else {
                switchOffOtherPages(child, switchedOff);
            }
        }
    }

    private static void switchOff(View view, List<View> switchedOff) {
        if (ViewCompat.isNestedScrollingEnabled(view)) {
            ViewCompat.setNestedScrollingEnabled(view, false);
            switchedOff.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                switchOff(group.getChildAt(i), switchedOff);
            }
        }
    }

    /** The page whose left edge is at the pager's scroll position; before the first layout, the first page. */
    private static View currentPage(ViewPager pager) {
        View current = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((ViewPager.LayoutParams) page.getLayoutParams()).isDecor) {
                continue;
            }
            int distance = Math.abs(page.getLeft() - pager.getScrollX() - pager.getPaddingLeft());
            if (distance < best) {
                best = distance;
                current = page;
            }
        }
        return current;
    }
}
