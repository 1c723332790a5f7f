package app.panel;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Converts a horizontal drag on the panel's {@code movementView} into the width
 * of {@code buyButton}. On release the button is animated back (state 1) when it
 * is narrower than {@code rootWidth / 2 - buyLeftMargin}, otherwise it is animated
 * to state 2 if {@code validateAndSubmit} succeeds.
 */
public class DragResizeListener implements View.OnTouchListener {
  public int dragStartX;    // touch x minus movementView's left margin, taken on ACTION_DOWN so the strip follows the finger
  public final EditOrderFragment panel;

  public DragResizeListener (EditOrderFragment panel) {
    this.panel = panel;
  }

  @Override public boolean onTouch (View v, MotionEvent event) {
    // The strip's left margin may range from 0 to centerX.
    final int MAX = panel.centerX;
    final int x = (int)event.getRawX ();
    final int y = (int)event.getRawY ();
    switch (event.getAction ()) {
      case MotionEvent.ACTION_DOWN: {
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)panel.movementView.getLayoutParams ();
        dragStartX = x - fp.leftMargin;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)panel.movementView.getLayoutParams ();
        int targetLeftMargin = x - dragStartX;
        // Positions outside 0..MAX are ignored, so the strip stays at its last valid place.
        if (targetLeftMargin < 0 || targetLeftMargin > MAX) break;
        fp.leftMargin = targetLeftMargin;
        panel.movementView.setLayoutParams (fp);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)panel.buyButton.getLayoutParams ();
        // The width follows the strip. Margin 200 with buyLeftMargin 40 gives 240.
        lp.width = targetLeftMargin + panel.buyLeftMargin;
        panel.buyButton.setLayoutParams (lp);
        break;
      }
      // A cancelled gesture always snaps back without submitting.
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)panel.buyButton.getLayoutParams ();
        // With rootWidth 1080 and buyLeftMargin 40, widths under 500 snap back. If validation
        // fails, nothing is animated.
        if (event.getAction () == MotionEvent.ACTION_CANCEL || lp.width < panel.rootWidth / 2 - panel.buyLeftMargin) {
          panel.animateBuyButton (1);
        }
        else if (panel.validateAndSubmit ()) {
          panel.animateBuyButton (2);
        }
        break;
      }
    }
    // Always consumes the event so later MOVE and UP events reach this listener.
    return true;
  }
}
