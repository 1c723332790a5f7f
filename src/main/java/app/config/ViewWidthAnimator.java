package app.config;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animations of the loading button: the button shrinks to a circle (its width animates to its
 * height) while loading and grows back to the width it had before; labels and spinners fade.
 */
public class ViewWidthAnimator {
    public final int resizeDuration;
    public final int fadeDuration;
    /**
     * The width before the first shrink; 0 until then.
     */
    public int targetWidth = 0;

    public ViewWidthAnimator(int resizeDuration, int fadeDuration) {
        this.resizeDuration = resizeDuration;
        this.fadeDuration = fadeDuration;
    }

    public void animateToHeight(View view) {
        if (targetWidth == 0) targetWidth = view.getWidth();
        animateWidth(view, view.getHeight());
    }

    /**
     * Grows the view back to the width it had before animateToHeight; does nothing before that.
     */
    public void animateToTargetWidth(View view) {
        if (targetWidth > 0) animateWidth(view, targetWidth);
    }

    public void animateWidth(final View view, int width) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getWidth(), width);
        animator.setDuration(resizeDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    public void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(fadeDuration);
    }

    public void fadeOut(final View view) {
        fadeOutAndShow(view, null);
    }

    /**
     * Fades outView away, hides it, then shows inView (when not null).
     */
    public void fadeOutAndShow(final View outView, final View inView) {
        outView.animate().alpha(0f).setDuration(fadeDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                outView.setVisibility(View.GONE);
                if (inView != null) inView.setVisibility(View.VISIBLE);
            }
        });
    }
}
