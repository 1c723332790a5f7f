/*
 * Keeps a view pinned to the bottom of its CoordinatorLayout whenever a NestedScrollView sibling
 * changes. It also pads the bottom of that scroll view by the pinned view's height so its last
 * content can scroll clear of the pinned view.
 */
package app.rocket.com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import androidx.core.view.ViewCompat;

public class FixedBottomViewBehavior extends CoordinatorLayout.Behavior<View>
{
    public FixedBottomViewBehavior() {
    }

    // this constructor is needed for the behavior to be used in the layout xml file
    public FixedBottomViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only NestedScrollView siblings trigger onDependentViewChanged.
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Skipped until the parent has been laid out, since the heights are not known before then.
        if (ViewCompat.isLaidOut(parent)) {
            child.setY(parent.getBottom() - child.getHeight());
            dependency.setPadding(dependency.getPaddingLeft(),
                    dependency.getPaddingTop(),
                    dependency.getPaddingRight(),
                    child.getHeight());
        }
        return false;
    }
}
