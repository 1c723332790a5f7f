/*
 * Runs a step-by-step overlay tour. show adds a full-screen TourView to the activity's decor view
 * and fades it in, passing this controller to a TourFadeInListener. The steps list works as a
 * queue that is read from the front: showCurrentStep puts the first step's content into the
 * overlay and reveals a circle or rectangle at its target. next drops that step and shows the
 * following one, or calls hide when none remain. The activity and overlay are held in static weak
 * references, so the most recently built controller and shown overlay are what the getters return.
 */
package app.ui.helpers.tour;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.tour.TourView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TourController
{

    public static WeakReference<Activity> activityRef;
    public static WeakReference<TourView> tourViewRef;


    public static final TimeInterpolator defaultInterpolator = new DecelerateInterpolator(2);

    public View parentView;
    public OnTourFinishedListener listener;
    public ArrayList<TourStep> steps;
    public TimeInterpolator interpolator = defaultInterpolator;
    public int startY = 0;
    public int startX = 0;
    public int state = 0;
    public int maxHeight;
    public int bottomMargin;

    public TourController(Activity activity,int maxHeight,int bottomMargin){
        // Assigning the static field here replaces the activity for every controller, not just
        // this one.
        this.activityRef = new WeakReference<>(activity);
        this.maxHeight = maxHeight;
        this.bottomMargin = bottomMargin;
    }

    public static Context getActivity() {
        // Returns null once the activity has been garbage-collected.
        return activityRef.get();
    }

    public static TourView getTourView() {
        return tourViewRef.get();
    }

    public void show(View view){
        Context activity = getActivity();
        if(activity==null){
            throw new RuntimeException("context is null");
        }
        final View decor = ((Activity)activity).getWindow().getDecorView();
        TourView tourContainer = new TourView(activity);
        tourViewRef = new WeakReference<>(tourContainer);
        tourContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ((ViewGroup)decor).addView(tourContainer);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(getTourView(), "alpha", 0.0f, 1f);
        alphaAnimator.setDuration(200);
        alphaAnimator.addListener(new TourFadeInListener(this));
        alphaAnimator.start();


    }


    public final void showCurrentStep(){

        try
        {
            if (steps != null && steps.size() > 0)
            {
                TourStep step = steps.get(0);

                getTourView().removeAllViews();
                getTourView().addView(step.content);

                // getLocationOnScreen gives the target's top-left corner, so centerX and centerY
                // start as a corner, not a centre.
                int[] xy = new int[2];
                step.target.getLocationOnScreen(xy);

                int centerX = xy[0];
                int centerY = xy[1];

                // When one step is left after the five-step mark, the saved position is added.
                // Example: saved (40, 300) and last target at (10, 20) give y 320, and x stays 10
                // on phones but becomes 50 on tablets.
                if (steps.size() == 1 && state == 5)
                {
                    if (MainActivityTab.isTablet)
                    {
                        centerX = centerX + startX;
                    }

                    centerY = centerY + startY;
                }


                // With five steps remaining, that target's position is saved and state is set to 5
                // for the offset above.
                if (steps.size() == 5)
                {
                    state = 5;
                    startX = centerX;
                    startY = centerY;
                }

                if (step.shape == TourStep.Shape.CIRCLE)
                {
                    getTourView().useRectReveal = false;
                    getTourView().rectWidth = 0;
                    getTourView().rectHeight = 0;

                    // The circle is centred on the target, and its radius is 0.75 of the target's
                    // width; a width of 80 gives a centre offset of 40 and a radius of 60,
                    // revealed over 1000 ms.
                    getTourView().startReveal(
                            centerX + step.target.getWidth() / 2,
                            centerY + step.target.getHeight() / 2,
                            step.target.getWidth() * 1.5f / 2,
                            1000, interpolator);
                }
                else
                {
                    int height = step.target.getHeight();

                    if (!MainActivityTab.isTablet)
                    {
                        // On phones the height is clamped when the check trips. Example: with
                        // maxHeight 1000, bottomMargin 100, centerY 600 and height 400, the check
                        // compares 1000 with 300, so height becomes 300 and the rectangle ends at
                        // 900.
                        if ((centerY + height) > ((maxHeight - centerY) - bottomMargin))
                        {
                            height = (maxHeight - centerY) - bottomMargin;
                        }
                    }
                    else
                    {
                        // On tablets parentView's left edge is added, so parentView must be set
                        // before a rectangle step runs there.
                        centerX = centerX + parentView.getLeft();
                    }


                    getTourView().useRectReveal = true;
                    getTourView().rectWidth = step.target.getWidth();
                    getTourView().rectHeight = height;


                    if (MainActivityTab.isTablet)
                    {
                        getTourView().offsetX = centerX;
                        getTourView().startReveal(
                                centerX,
                                centerY,
                                step.target.getWidth(),
                                1000, interpolator);
                    }
                    else
                    {
                        getTourView().startReveal(
                                centerX,
                                centerY,
                                step.target.getWidth(),
                                1000, interpolator);
                    }
                }
            }
        }
        catch (Exception e){
            // Any failure is printed and the overlay keeps whatever it last showed.
            e.printStackTrace();
        }

    }

    public void hide(){
        // The listener is told before the fade-out starts, not after the overlay is removed.
        if(listener!=null){
            listener.onFinished();
        }
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(getTourView(), "alpha", 1f,0f);
        alphaAnimator.setDuration(500);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is detached only when the 500 ms fade ends, so it stays in the view
                // tree while it fades.
                ViewGroup parent = ((ViewGroup)((Activity)getActivity()).getWindow().getDecorView());
                parent.removeView(getTourView());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.start();
    }

    public void next(){
        // next ignores an empty list; otherwise it discards the step just shown.
        if(steps.isEmpty()){
            return;
        }
        steps.remove(0);
        if(steps.size()>0){
            showCurrentStep();
        }else{
            hide();
        }
    }

    public interface OnTourFinishedListener {
        void onFinished();
    }

}
