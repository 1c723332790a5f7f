/*
 * Distributes window insets to a ViewPager's pages. Each child receives the full insets
 * separately, so no page consumes space that another page still needs. The pager then reports back
 * the smallest inset left on each side.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class PagerInsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager pager;
    /**
     * Reused on every call to hold the running minimums instead of allocating a new rect each
     * time.
     */
    public final Rect insetsRect;

    public PagerInsetsListener(ViewPager viewPager) {
        this.pager = viewPager;
        insetsRect = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat originalInsets) {
        WindowInsetsCompat insets = ViewCompat.onApplyWindowInsets(v, originalInsets);
        if (insets.isConsumed()) {
            // If we're consuming everything, there's no need to dispatch
            return insets;
        }

        final Rect res = insetsRect;

        //noinspection deprecation
        res.left = insets.getSystemWindowInsetLeft();
        res.top = insets.getSystemWindowInsetTop();
        res.right = insets.getSystemWindowInsetRight();
        res.bottom = insets.getSystemWindowInsetBottom();

        // Example: with a top inset of 48, one page consuming it to 0 and another leaving it at
        // 48, the returned top is min(48, 0, 48) = 0.
        for (int i = 0, count = pager.getChildCount(); i < count; i++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt
                    (i), insets);
            //noinspection deprecation
            res.left = Math.min(childInsets.getSystemWindowInsetLeft(), res.left);
            res.top = Math.min(childInsets.getSystemWindowInsetTop(), res.top);
            res.right = Math.min(childInsets.getSystemWindowInsetRight(), res.right);
            res.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), res.bottom);
        }

        //noinspection deprecation
        return insets.replaceSystemWindowInsets(
                res.left, res.top, res.right, res.bottom);
    }
}
