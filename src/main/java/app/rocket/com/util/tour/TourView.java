package app.rocket.com.util.tour;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.FrameLayout;

import app.rocket.com.R;

import app.ui.helpers.tour.EmptyClickListener;
import app.ui.helpers.tour.TourRedrawListener;

import androidx.core.content.ContextCompat;

public class TourView extends FrameLayout {

    public final Paint backgroundPaint = new Paint();
    public final Paint clearPaint = new Paint();

    public ValueAnimator revealAnimator;
    public PointF center = new PointF();
    public boolean useRectReveal = false;
    public int rectWidth;
    public int rectHeight;
    public int offsetX = 0;

    public TourView(Context context) {
        super(context);
        bringToFront();
        // FrameLayout skips onDraw by default, so without this neither the background nor the
        // reveal hole would ever be drawn.
        setWillNotDraw(false);

        // CLEAR only erases this view's own pixels when the view draws into a separate layer;
        // without one the hole would erase down to the window instead of showing the views
        // underneath.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        //we use porterduff mode clear to erase parts of the drawn background
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // A click listener makes the view clickable, so it consumes taps instead of letting them
        // reach views beneath the tour.
        setOnClickListener(new EmptyClickListener(this));
    }

    public void startReveal(float startX, float startY, float endRadius, long duration, TimeInterpolator interpolator) {

        center.set(startX, startY);

        //let's initialize our animator with a start and end value
        revealAnimator = ValueAnimator.ofFloat(0, endRadius);
        revealAnimator.addUpdateListener(new TourRedrawListener(this));
        revealAnimator.setInterpolator(interpolator);
        revealAnimator.setDuration(duration);
        revealAnimator.start();

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //we always fill our background with the set background first.
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.tour_bg));
        // The fill must come before the clear below, or it would paint over the revealed hole.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        //now we need to check if we're actually animating a reveal
        //before we can clear an area with our Paint
        if (revealAnimator != null) {

            //let's get the value we're currently animating and cast it to a float
            float value = (float) revealAnimator.getAnimatedValue();

            if(!useRectReveal){
                //now we can use that value to erase a circle with the radius of our value
                canvas.drawCircle(center.x, center.y, value, clearPaint);
            } else {
                float perc = value / rectWidth;

                // Below half the width the left edge would lie right of the right edge, so nothing
                // is cleared yet. With rectWidth 200, rectHeight 80 and value 150 (perc 0.75) this
                // clears x from offsetX+50 to offsetX+150 and y from center.y+20 to center.y+60.
                if(value > rectWidth / 2) {
                    canvas.drawRect(offsetX + rectWidth - value, center.y + rectHeight - (rectHeight * perc), offsetX + value, center.y + (rectHeight * perc), clearPaint);
                }

            }



        }
    }

}
