/*
 * Drives a slide-to-confirm control on the order screen. Dragging moves movementView's left margin
 * and widens buyButton by the same amount. On release the order is confirmed only if the button
 * has reached half the root width minus buttonMargin; otherwise, or on cancel, animateMovement(1)
 * runs. downX carries the finger-to-margin offset from ACTION_DOWN into later move events.
 */
package app.chart.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingPanelTouchListener implements View.OnTouchListener {

    public final OrderFragment chart;
    public int downX;

    public SlidingPanelTouchListener(OrderFragment chart) {
        this.chart=chart;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int x = (int) event.getRawX();
        event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) chart.movementView.getLayoutParams();
                // Storing the offset keeps the view from jumping under the finger. With raw x 300
                // and margin 40, downX is 260, so a move to 350 sets the margin to 90.
                downX = x - lParams.leftMargin;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chart.buyButton.getLayoutParams();
                int w = params.width;


                // For example, rootWidth 1000 and buttonMargin 50 give 450. animateMovement(2)
                // runs only when confirmOrder also returns true.
                int maxWidth = (chart.rootWidth /2) - chart.buttonMargin    ;
                if(w<maxWidth || event.getAction()==MotionEvent.ACTION_CANCEL){
                    chart.animateMovement(1);
                }else {

                    if (chart.confirmOrder(chart.buy)) {
                        chart.animateMovement(2);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lParams = (FrameLayout.LayoutParams) chart.movementView.getLayoutParams();

                int margin = x - downX;
                // A margin outside 0..movementCenter is ignored, so the drag stops at either end
                // rather than overshooting.
                if (margin>=0 && margin<=chart.movementCenter) {
                    lParams.leftMargin = margin;
                    chart.movementView.setLayoutParams(lParams);
                    params = (LinearLayout.LayoutParams) chart.buyButton.getLayoutParams();
                    params.width = margin + chart.buttonMargin;
                    chart.buyButton.setLayoutParams(params);
                }

                break;
        }

        return true;
    }
}
