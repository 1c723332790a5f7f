package app.ui.helpers.tour;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Shows the tour's current step once its overlay has faded in.
 */
public class TourFadeInListener extends AnimatorListenerAdapter {
    public final TourController controller;

    public TourFadeInListener(TourController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        controller.showCurrentStep();
    }
}
