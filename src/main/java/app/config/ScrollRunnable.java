package app.config;

import app.rocket.com.util.DragLinearLayout;

/**
 * Posted after each drag step that scrolls the container. When the container really scrolled,
 * the dragged view follows by the same amount, so the drag keeps going while the finger rests on
 * the edge.
 */
public class ScrollRunnable implements Runnable {
    public final DragLinearLayout layout;
    public final int scrollYBefore;
    public final int scrollAmount;

    public ScrollRunnable(DragLinearLayout layout, int scrollYBefore, int scrollAmount) {
        this.layout = layout;
        this.scrollYBefore = scrollYBefore;
        this.scrollAmount = scrollAmount;
    }

    @Override
    public void run() {
        if (layout.dragState.active && scrollYBefore != layout.containerScrollView.getScrollY()) {
            layout.moveDraggedView(layout.dragState.dragOffset + scrollAmount);
        }
    }
}
