/*
 * Animator update listener that invalidates the given TourView on every animation frame, so the
 * view redraws while the animation runs.
 */
package app.ui.helpers.tour;

import android.animation.ValueAnimator;

import app.rocket.com.util.tour.TourView;

public class TourRedrawListener implements ValueAnimator.AnimatorUpdateListener
{



    public final TourView tourView;

    public TourRedrawListener(TourView tourView) {
        this.tourView = tourView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        tourView.invalidate();
    }
}
