/*
 * Its constructor ignores the TourView it is given, and clicks pass through onClick with no
 * effect.
 */
package app.ui.helpers.tour;

import android.view.View;

import app.rocket.com.util.tour.TourView;

// Click listener that does nothing.
public class EmptyClickListener implements View.OnClickListener{
    public EmptyClickListener(TourView tourContainer) {

    }

    @Override
    public void onClick(View v) {
    }


}
