/*
 * Scroll container that calls computeScroll on every touch-down before the normal intercept check,
 * so a running scroll animation's position is applied before the gesture is judged.
 */
package app.rocket.com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                computeScroll();
        }
        return super.onInterceptTouchEvent(event);
    }

}
