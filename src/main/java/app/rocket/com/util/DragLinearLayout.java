/*
 * Lets the user reorder the vertical children of a LinearLayout by dragging one. The touch
 * handlers track one pointer. Once a drag is active and the finger passes the touch slop, they
 * hide the real child, and dispatchDraw paints its bitmap at the finger's offset. Each move can
 * auto-scroll the container near its edges and can swap the dragged child with a neighbour by
 * removing and re-adding both views. The neighbour then slides from its old spot on the next
 * pre-draw. On release a settle animator slides the bitmap into its slot and resets the shared
 * DragState.
 */
package app.rocket.com.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import app.config.ScrollRunnable;
import app.rocket.com.R;

import androidx.core.content.ContextCompat;

/**
 * Linear layout that allows draggable vertical re-ordering of its children.
 */

public class DragLinearLayout extends LinearLayout
{
    public static final String TAG = DragLinearLayout.class.getSimpleName();

    /**
     * The distance in pixels from the top or bottom of a scrollable container below which we will
     * start to scroll automatically when a drag starts.  The speed increases the closer the user's finger gets to the
     * edge of the container.
     */
    public int scrollSensitiveHeight;

    /**
     * A distance unit for which the finger can travel before the view settles its position after a swap.
     * It affects how fast the settling motion is.  The further the user travels, the longer it takes to settle
     * to its final position.
     */
    public final float dragDistanceUnit;

    /**
     * Y of the tracked pointer at ACTION_DOWN; move offsets are measured from it. It and
     * activePointerId go back to -1 when that pointer lifts or the gesture ends.
     */
    public int initialTouchY = -1;
    /**
     * Id of the tracked pointer, or -1 when none. Move handling is skipped while it is -1, and a
     * POINTER_UP of any other pointer is ignored.
     */
    public int activePointerId = -1;

    /**
     * Minimum vertical travel, in pixels, before an intercepted move starts the drag; taken from
     * the device's ViewConfiguration.
     */
    public final int touchSlop;

    /**
     * Height in pixels of each shadow strip drawn above and below the dragged bitmap.
     */
    public final int shadowHeight;
    public final Drawable topShadow;
    public final Drawable bottomShadow;

    public OnViewSwapListener onViewSwapListener;
    public NestedScrollView containerScrollView;

    /**
     * Keyed by child index; each AnimatedItem holds the settle animator currently moving the child
     * at that index, or null. The swap logic finds neighbours through these keys, so a child
     * without an entry is never a swap candidate.
     */
    public final SparseArray<AnimatedItem> animatedItems;
    /**
     * Transition taken off for the duration of a drag so the remove/add swaps are not animated by
     * it; put back when the settle ends.
     */
    public LayoutTransition savedLayoutTransition;

    /**
     * Last runnable posted to the scroll container; removed before each new post so at most one is
     * pending.
     */
    public Runnable scrollRunnable;
    /**
     * Single mutable record of the current drag, shared by the touch handlers, the swap logic,
     * dispatchDraw and the settle animator.
     */
    public final DragState dragState;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        animatedItems = new SparseArray<>();
        dragState = new DragState();

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        Resources res = getResources();
        topShadow = ContextCompat.getDrawable(context, R.drawable.ab_solid_shadow_holo_flipped);
        bottomShadow = ContextCompat.getDrawable(context, R.drawable.transp);
        shadowHeight = res.getDimensionPixelSize(R.dimen.downwards_drop_shadow_height);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DragLinearLayout, 0, 0);
        try {
            // Attribute value in pixels, or else 48dp rounded to the nearest pixel: at density
            // 2.0, 48 * 2 + 0.5 = 96.5 truncates to 96.
            scrollSensitiveHeight = a.getDimensionPixelSize(R.styleable.DragLinearLayout_scrollSensitiveHeight,
                    (int) (DEFAULT_SCROLL_SENSITIVE_HEIGHT * res.getDisplayMetrics().density + 0.5f));
        } finally {
            a.recycle();
        }

        // 20dp in whole pixels, e.g. 60 at density 3.0; computeSettleDuration divides by it.
        dragDistanceUnit = (int) (20 * res.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the listener to receive view swap animation notifications. See {@link app.rocket.com.util.DragLinearLayout.OnViewSwapListener}
     */
    public void setOnViewSwapListener(OnViewSwapListener onViewSwapListener) {
        this.onViewSwapListener = onViewSwapListener;
    }

    /**
     * Sets the scroll view container for this linear-layout child so that dragging near its edges will scroll
     * the parent container.
     */
    public void setContainerScrollView(NestedScrollView nestedScrollView) {
        containerScrollView = nestedScrollView;
    }

    @Override
    public void setOrientation(int orientation) {
        // HORIZONTAL is refused with an exception because the drag, swap and scroll maths all work
        // on Y only.
        if (orientation == HORIZONTAL) {
            throw new IllegalArgumentException("DragLinearLayout must be VERTICAL.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dragged bitmap and its shadows land on top of them.
        super.dispatchDraw(canvas);
        // The bitmap is painted while the finger moves (isAnimating) and while it settles after
        // release. The real child is INVISIBLE meanwhile, so nothing else shows it.
        if (dragState.active && (dragState.isAnimating || dragState.isSettling())) {
            // save/restore keeps the drag translation from leaking into anything drawn later on
            // this canvas.
            canvas.save();
            canvas.translate(0, dragState.dragOffset);
            dragState.draggedDrawable.draw(canvas);
            int left = dragState.draggedDrawable.getBounds().left;
            int right = dragState.draggedDrawable.getBounds().right;
            int top = dragState.draggedDrawable.getBounds().top;
            int bottom = dragState.draggedDrawable.getBounds().bottom;
            // Shadows match the bitmap's width. The bottom strip starts at its bottom edge and the
            // top strip ends at its top edge. Each is shadowHeight tall, and both move with the
            // same translation.
            bottomShadow.setBounds(left, bottom, right, bottom + shadowHeight);
            bottomShadow.draw(canvas);
            if (null != topShadow) {
                topShadow.setBounds(left, top - shadowHeight, right, top);
                topShadow.draw(canvas);
            }
            canvas.restore();
        }
    }

    /**
     * Animates a swapped view from its previous position to its new layout position.
     */
    public class SettleOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
        public final DragLinearLayout layout;
        public final ViewTreeObserver observer;
        public final View settleView;
        /**
         * Neighbour's Y before the reorder; the animation starts here so the view slides rather
         * than jumps.
         */
        public final float startY;
        /**
         * Key in layout.animatedItems under which the running animator is recorded; the caller
         * passes the neighbour's new child index.
         */
        public final int originalIndex;

        public SettleOnPreDraw(DragLinearLayout layout, ViewTreeObserver observer, View settleView, float startY, int originalIndex) {
            this.layout = layout;
            this.observer = observer;
            this.settleView = settleView;
            this.startY = startY;
            this.originalIndex = originalIndex;
        }

        @Override
        public boolean onPreDraw() {
            // One-shot: removed first so it runs only on the first frame after the reorder, when
            // getTop() already holds the new layout position.
            observer.removeOnPreDrawListener(this);
            // Animates y from the old on-screen spot to the new top, with a duration that grows
            // with the distance, clamped to 150..300 ms.
            ObjectAnimator settleAnimator =
                    ObjectAnimator.ofFloat(settleView, "y", startY, settleView.getTop())
                            .setDuration(settleDurationFor(layout, settleView.getTop() - startY));
            settleAnimator.addListener(new SettleAnimatorTracker(settleAnimator));
            settleAnimator.start();
            return true;
        }

        /**
         * Simple animator tracker whose purpose is to save the recently used animator for a view.
         * With this tracker we are able to see if a view is being currently animated.
         */
        public class SettleAnimatorTracker extends AnimatorListenerAdapter {
            public final ObjectAnimator animator;

            public SettleAnimatorTracker(ObjectAnimator animator) {
                this.animator = animator;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Needs an AnimatedItem entry at originalIndex. moveDraggedView reads this field
                // to cancel a settle still running before that child is swapped again.
                layout.animatedItems.get(originalIndex).animator = animator;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also cleared after cancel(), since cancelling fires onAnimationEnd too.
                layout.animatedItems.get(originalIndex).animator = null;
            }
        }
    }

    /**
     * Turns a prepared drag into a live one. Layout transitions are disabled for the swaps, and
     * the real child is hidden because dispatchDraw paints its bitmap. isAnimating enables move
     * handling, and parents are asked not to intercept so a scrolling container keeps out of the
     * gesture. Requires dragState.draggedView to be set.
     */
    public final void startDrag() {
        savedLayoutTransition = getLayoutTransition();
        if (null != savedLayoutTransition)
            setLayoutTransition(null);
        dragState.draggedView.setVisibility(INVISIBLE);
        dragState.isAnimating = true;
        requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                // Only the first pointer of a gesture is tracked, and not while a drag is already
                // active.
                if (dragState.active)
                    break;
                initialTouchY = (int) ev.getY(0);
                activePointerId = ev.getPointerId(0);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (!dragState.active || activePointerId == -1)
                    break;
                int pointerIndex = ev.findPointerIndex(activePointerId);
                // Passing touchSlop starts the drag and returns true, so the rest of the gesture
                // goes to onTouchEvent. With a slop of 24, a move from 100 to 130 (30 px) starts
                // it.
                if (Math.abs(ev.getY(pointerIndex) - initialTouchY) > touchSlop) {
                    startDrag();
                    return true;
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Gesture ended before interception: forget the pointer and drop any prepared
                // drag.
                initialTouchY = -1;
                activePointerId = -1;
                if (dragState.active)
                    dragState.reset();
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Only lifting the tracked pointer ends things; other pointers lifting are
                // ignored.
                if (ev.getPointerId(ev.getActionIndex()) == activePointerId) {
                    initialTouchY = -1;
                    activePointerId = -1;
                    if (dragState.active)
                        dragState.reset();
                }
            }
            break;
        }
        // Returning false leaves events with the children until a drag starts.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                // A down that reaches this layout starts a prepared drag at once, unless a settle
                // is still running.
                if (dragState.active && !dragState.isSettling()) {
                    startDrag();
                    return true;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Ignored until startDrag has run, and while no pointer is tracked.
                if (!dragState.isAnimating || activePointerId == -1)
                    break;
                int pointerIndex = ev.findPointerIndex(activePointerId);
                int currentY = (int) ev.getY(pointerIndex);
                // Offset from the down position: down at 100 and finger now at 40 gives -60,
                // drawing the bitmap 60 px higher.
                int offsetY = currentY - initialTouchY;

                moveDraggedView(offsetY);
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                initialTouchY = -1;
                activePointerId = -1;
                // After a real drag the bitmap slides into its slot; a prepared drag that never
                // started is just reset.
                if (dragState.isAnimating) {
                    settleDraggedView();
                } else if (dragState.active) {
                    dragState.reset();
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (ev.getPointerId(ev.getActionIndex()) == activePointerId) {
                    initialTouchY = -1;
                    activePointerId = -1;
                    if (dragState.isAnimating) {
                        settleDraggedView();
                    } else if (dragState.active) {
                        dragState.reset();
                    }
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Moves the bitmap to offsetY from where the drag began and auto-scrolls the container near
     * its edges. Once the bitmap crosses a neighbour's centre, it swaps the dragged child with
     * that neighbour.
     */
    public final void moveDraggedView(int offsetY) {
        DragState ds = dragState;
        ds.dragOffset = offsetY;
        // originOffset is how far the bitmap sits from the child's current slot. With originTop
        // 200, the child laid out at 300 after a swap down and dragOffset 130, it is 200 - 300 +
        // 130 = 30; settling animates it back to 0.
        ds.originOffset = ds.originTop - ds.draggedView.getTop() + ds.dragOffset;
        invalidate();

        int newDraggedPos = ds.originTop + ds.dragOffset;

        // scroll if near edges
        if (containerScrollView != null) {
            int containerScrollY = containerScrollView.getScrollY();
            // Bitmap top within the container's visible area: this layout's top, minus the scroll,
            // plus the bitmap top.
            int draggedPos = getTop() - containerScrollY + newDraggedPos;
            int containerBottom = containerScrollView.getHeight();
            float relDraggedPos = 0.0f;
            // Inside a zone of scrollSensitiveHeight at either edge, smootherStep gives 0 at the
            // zone's inner boundary and 1 at the edge, negated at the top to scroll up. With a
            // zone of 96 and draggedPos 48, x = 0.5, the step is 0.5 and relScrollAmount = -8.
            if (draggedPos < scrollSensitiveHeight) {
                relDraggedPos = -smootherStep(scrollSensitiveHeight, 0, draggedPos);
            } else if (draggedPos > (containerBottom - scrollSensitiveHeight)) {
                relDraggedPos = smootherStep(containerBottom - scrollSensitiveHeight, containerBottom, draggedPos);
            }
            // At most 16 px per move in either direction; outside both zones it is 0.
            int relScrollAmount = (int) (relDraggedPos * 16);
            containerScrollView.removeCallbacks(scrollRunnable);

            containerScrollView.smoothScrollBy(0, relScrollAmount);
            scrollRunnable = new ScrollRunnable(this, containerScrollY, relScrollAmount);
            containerScrollView.post(scrollRunnable);
        }

        int targetShiftPosition = -1;
        int previousChildTop = -1;

        // With swapIndex at entry i of animatedItems, the key at i + 1 is the next child's index
        // and the key at i - 1 the previous one. When no such key is taken the index stays -1,
        // getChildAt returns null, and that side is not tested.
        int nextChildIndex = animatedItems.indexOfKey(ds.swapIndex);
        if ((nextChildIndex >= -1) && (nextChildIndex <= (animatedItems.size() - 2))) {
            targetShiftPosition = animatedItems.keyAt(nextChildIndex + 1);
        }

        int previousChildIndex = animatedItems.indexOfKey(ds.swapIndex);
        if ((previousChildIndex >= 1) && (previousChildIndex <= (animatedItems.size())))
            previousChildTop = animatedItems.keyAt(previousChildIndex - 1);

        boolean swapNext = false;
        View nextChild = getChildAt(targetShiftPosition);
        if (nextChild != null) {
            // The next child is passed once targetIndex plus the bitmap top goes below its
            // vertical centre; a next child at top 300 with height 100 has its centre at 350.
            int draggedOverNextPos = ds.targetIndex + newDraggedPos;
            int nextCenterPos = nextChild.getTop() + nextChild.getHeight() / 2;
            swapNext = draggedOverNextPos > nextCenterPos;
        }
        boolean swapPrevious = false;
        View previousChild = getChildAt(previousChildTop);
        if (previousChild != null) {
            int previousCenterPos = previousChild.getTop() + previousChild.getHeight() / 2;
            // The previous child is passed once the bitmap top rises above its centre.
            swapPrevious = newDraggedPos < previousCenterPos;
        }

        if (swapNext || swapPrevious) {
            View nextOrPreviousView = swapNext ? nextChild : previousChild;
            int nextOrPreviousIndex = swapNext ? targetShiftPosition : previousChildTop;
            int fromPosition = ds.swapIndex;

            // Prevent double swapping.
            ValueAnimator previousAnimator = animatedItems.get(nextOrPreviousIndex).animator;
            if (previousAnimator != null) {
                // We are already taking care of swapping these views.
                previousAnimator.cancel();
            }

            // Read before the reorder: getY() is the neighbour's current on-screen position, where
            // its slide starts.
            float swapViewPosition = nextOrPreviousView.getY();
            // Listeners hear of the swap before the children are moved.
            if (null != onViewSwapListener)
                onViewSwapListener.onSwapStart(dragState.draggedView, ds.swapIndex, nextOrPreviousView, nextOrPreviousIndex);
            // Moving down from f to t: after removing f the neighbour shifts to t - 1, so it is
            // removed there. Re-adding the neighbour at f and the dragged child at t swaps them;
            // with f = 2 and t = 3, both removals use index 2.
            if (swapNext) {
                removeViewAt(fromPosition);
                removeViewAt(nextOrPreviousIndex - 1);
                addView(nextChild, fromPosition);
                addView(dragState.draggedView, nextOrPreviousIndex);
            } else {
                removeViewAt(nextOrPreviousIndex);
                removeViewAt(fromPosition - 1);
                addView(dragState.draggedView, nextOrPreviousIndex);
                addView(previousChild, fromPosition);
            }
            dragState.swapIndex = nextOrPreviousIndex;
            ViewTreeObserver viewTreeObserver = nextOrPreviousView.getViewTreeObserver();
            // The neighbour's slide starts on the next pre-draw, when its new top is known; its
            // animator is recorded under fromPosition, the neighbour's new index.
            SettleOnPreDraw swapAnimator = new SettleOnPreDraw(this, viewTreeObserver, nextOrPreviousView, swapViewPosition, fromPosition);
            viewTreeObserver.addOnPreDrawListener(swapAnimator);

            // On the next pre-draw originOffset is recomputed against the dragged child's new top,
            // and a running settle restarts toward the new slot. Listeners are removed before
            // cancel() because cancelling fires onAnimationEnd, which would otherwise reset the
            // drag and report onSwapEnd.
            final ViewTreeObserver observer = dragState.draggedView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    dragState.originOffset = dragState.originTop - dragState.draggedView.getTop() + dragState.dragOffset;
                    if (dragState.isSettling()) {
                        dragState.settleAnimator.removeAllListeners();
                        dragState.settleAnimator.cancel();
                        settleDraggedView();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Build an animator that will settle the dragged view to its resting position.
     */
    public final void settleDraggedView() {
        DragState ds = dragState;
        // Animates dragOffset by -originOffset so the bitmap ends exactly over the child's slot:
        // dragOffset 130 with originOffset 30 settles at 100. The duration follows the distance
        // still to cover.
        ds.settleAnimator = ValueAnimator.ofFloat(ds.dragOffset, ds.dragOffset - ds.originOffset)
                .setDuration(computeSettleDuration(dragState.originOffset));
        dragState.settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames arriving after the drag was reset are ignored.
                if (!dragState.active)
                    return;

                dragState.dragOffset = ((Float) animation.getAnimatedValue()).intValue();
                dragState.originOffset = dragState.originTop - dragState.draggedView.getTop() + dragState.dragOffset;
                // Shadows fade with progress: alpha 255 at the start, 127 half way, 0 at the end.
                int shadowAlpha = (int) ((1f - animation.getAnimatedFraction()) * 255f);
                if (null != topShadow)
                    topShadow.setAlpha(shadowAlpha);
                bottomShadow.setAlpha(shadowAlpha);
                invalidate();
            }
        });
        dragState.settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Move events are ignored from here on; dispatchDraw keeps painting the bitmap
                // through isSettling().
                dragState.isAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!dragState.active)
                    return;

                // onViewSwapListener is optional, so it is only called when set.
                if (null != onViewSwapListener)
                    onViewSwapListener.onSwapEnd(dragState.swapIndex);

                // Nulled first so reset() does not end this animator again from inside its own end
                // callback.
                dragState.settleAnimator = null;
                dragState.reset();

                // The shadow drawables are reused by every drag, so their alpha goes back to full
                // for the next one.
                if (null != topShadow)
                    topShadow.setAlpha(0xFF);
                bottomShadow.setAlpha(0xFF);
                // The saved transition is put back only if none was set in the meantime.
                if (savedLayoutTransition != null && getLayoutTransition() == null) {
                    setLayoutTransition(savedLayoutTransition);
                }
            }
        });
        dragState.settleAnimator.start();
    }

    /**
     * Holder for the settle animator currently running on one child, null when none; stored in
     * animatedItems under the child's index.
     */
    public class AnimatedItem {
        public ValueAnimator animator;
    }


    // helper
    public static long settleDurationFor(DragLinearLayout layout, float distance) {
        return layout.computeSettleDuration(distance);
    }

    public static float smootherStep(float edge1, float edge2, float x) {
        // Scale, and clamp x to 0..1 range
        x = Math.max(0, Math.min((x - edge1) / (edge2 - edge1), 1));
        // The smootherstep polynomial 6x^5 - 15x^4 + 10x^3: 0 at x = 0, 1 at x = 1, flat at both
        // ends, and 0.5 at x = 0.5. Reversed edges work as well, so smootherStep(96, 0, 0) is 1.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    public class DragState {
        /**
         * Reference top of the drag; the bitmap's top in this layout is originTop + dragOffset.
         */
        public int originTop;
        /**
         * Current child index of the dragged view; updated after each swap and reported to
         * onSwapEnd.
         */
        public int swapIndex;
        /**
         * Visibility put back on the dragged view by reset(); -1 after reset.
         */
        public int originalVisibility;
        public int targetIndex;
        /**
         * Vertical translation of the bitmap, in pixels, applied by dispatchDraw.
         */
        public int dragOffset;
        public int originOffset;
        /**
         * A drag is only started or reset while this is true, and the settle callbacks do nothing
         * once it is false.
         */
        public boolean active;
        /**
         * True from startDrag until the settle animation starts; enables move handling and bitmap
         * drawing.
         */
        public boolean isAnimating;

        public View draggedView;
        public BitmapDrawable draggedDrawable;
        public ValueAnimator settleAnimator;

        public DragState() {
            // Starts inactive, with every index at -1 and both offsets at 0.
            reset();
        }

        public boolean isSettling() {
            return settleAnimator != null;
        }

        public void reset() {
            active = false;
            if (draggedView != null)
                draggedView.setVisibility(originalVisibility);
            draggedView = null;
            originalVisibility = -1;
            draggedDrawable = null;
            swapIndex = -1;
            originTop = -1;
            targetIndex = -1;
            dragOffset = 0;
            originOffset = 0;
            if (null != settleAnimator)
                settleAnimator.end();
            settleAnimator = null;
        }
    }

    /**
     * Computes the settle duration, in ms, for the given distance.
     *
     * @param distance distance to get the setting duration for
     * @return the duration, in ms
     */
    public final long computeSettleDuration(float distance) {
        final float maxDuration = 300.0f;
        final float minDuration = 150.0f;

        distance = Math.abs(distance);
        // Linear at 150 ms per dragDistanceUnit, clamped to 150..300 ms. With a unit of 60 px, 30
        // px gives 150 ms, 90 px gives 225 ms and 200 px gives 300 ms.
        long duration = (long) (distance * minDuration / dragDistanceUnit);
        duration = Math.max((long) minDuration, duration);
        duration = Math.min((long) maxDuration, duration);

        return duration;
    }


    // --------------------------------------------------------------------------------------------
    // plumbing


    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Keys are child indexes, so they are dropped together with the children.
        animatedItems.clear();
    }

    private static final int DEFAULT_SCROLL_SENSITIVE_HEIGHT = 48;

    public int getScrollSensitiveHeight() {
        return scrollSensitiveHeight;
    }

    public void setScrollSensitiveHeight(int scrollSensitiveHeight) {
        this.scrollSensitiveHeight = scrollSensitiveHeight;
    }

    /**
     * Interface definition for a callback to be invoked when a dragged view is swapped
     * with one of its neighbours.
     */

    public interface OnViewSwapListener {

        /**
         * Called right before the dragged view and the target view swap their positions.
         *
         * @param draggedView The original view that is being moved.
         * @param fromPosition The original view position when the move starts.
         * @param toView The swap target view.
         * @param toPosition The swap target position.
         */
        void onSwapStart(View draggedView, int fromPosition, View toView, int toPosition);

        /**
         * Called when the settle animation of the dragged view has finished.
         * @param finalPosition The position where the view has ended.
         */
        void onSwapEnd(int finalPosition);
    }
}
