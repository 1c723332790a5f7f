/*
 * Pins a view to the bottom of its CoordinatorLayout and pads the NestedScrollView dependency by
 * the view's height. It does so only while the view with id screen, looked up from the
 * CoordinatorLayout's own parent, is not VISIBLE.
 */
package app.rocket.com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import app.rocket.com.R;

import androidx.core.view.ViewCompat;

public class FixedBottomViewBehavior1 extends CoordinatorLayout.Behavior<View>
{
    public FixedBottomViewBehavior1() {
    }

    public FixedBottomViewBehavior1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Checked on every dependency change; once the screen view is visible, the position and
        // padding set earlier are left as they were.
        if (ViewCompat.isLaidOut(parent) && ((View) parent.getParent()).findViewById(R.id.screen).getVisibility() != View.VISIBLE) {

            child.setY(parent.getBottom() - child.getHeight());
            dependency.setPadding(dependency.getPaddingLeft(),
                    dependency.getPaddingTop(),
                    dependency.getPaddingRight(),
                    child.getHeight());
        }
        return false;
    }
}
