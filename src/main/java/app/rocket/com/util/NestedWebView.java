/*
 * WebView that acts as a vertical nested-scrolling child through a NestedScrollingChildHelper.
 * onTouchEvent starts a nested scroll on touch-down and offers each move to the parent first. It
 * then feeds the adjusted event to the WebView, reports the leftover distance, and stops the
 * nested scroll on up or cancel. lastTouchY and scrollOffset carry state between the events of one
 * gesture, and the two int arrays are reused as out-parameters of the helper calls.
 */
package app.rocket.com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Y of the previous touch, corrected for any window shift the parent caused; each move's delta
     * is measured from it.
     */
    public int lastTouchY;
    /**
     * Total window shift caused by the parent during the current gesture, reset on touch-down;
     * every event is moved by it so the WebView sees stable coordinates.
     */
    public int scrollOffset;

    public NestedScrollingChildHelper nestedScrollHelper;
    public final int[] offsetInWindow = new int[2];
    public final int[] consumedScroll = new int[2];

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.webViewStyle);

        // The helper must exist before setNestedScrollingEnabled runs, because that method
        // delegates to it.
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Works on a copy so the offsets applied below leave the caller's event untouched.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = trackedEvent.getActionMasked();
        boolean returnValue = false;

        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }

        int eventY = (int) trackedEvent.getY();

        trackedEvent.offsetLocation(0, scrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(trackedEvent);
                lastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a last Y of 500 and a new Y of 480 give 20
                // pixels of content scroll.
                int dY = lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, dY, consumedScroll, offsetInWindow)) {

                    // Only what the parent left over stays for the WebView, and the parent's move
                    // of this view in the window is undone on the event so the next delta does not
                    // count it twice.
                    dY -= consumedScroll[1];

                    eventY = eventY - offsetInWindow[1];
                    lastTouchY = eventY;
                    trackedEvent.offsetLocation(0, -offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }

                returnValue = super.onTouchEvent(trackedEvent);
                // Any further window shift from the parent is added to scrollOffset and
                // lastTouchY, so the next move is measured from the view's new position.
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, dY, offsetInWindow)) {

                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                    lastTouchY -= offsetInWindow[1];

                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                returnValue = super.onTouchEvent(trackedEvent);
                stopNestedScroll();
                break;
            default:
                break;

        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }
}
