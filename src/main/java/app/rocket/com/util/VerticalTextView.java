/*
 * Text view that draws its text a quarter turn round. onMeasure measures with width and height
 * swapped and then swaps the results, and onDraw rotates the canvas before drawing the layout.
 * Bottom vertical gravity selects counter-clockwise reading and is rewritten as top; any other
 * gravity reads clockwise.
 */
package app.rocket.com.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends androidx.appcompat.widget.AppCompatTextView {

    public final boolean rotatedClockwise;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf"));

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity)
                && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // Flip bottom to top
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotatedClockwise = false;
        } else {
            // otherwise rotate 90 degrees clockwise
            rotatedClockwise = true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        // Clockwise moves the origin to the top-right corner and turns 90 degrees;
        // counter-clockwise moves it to the bottom-left and turns -90, so the text stays inside
        // the view either way.
        if (rotatedClockwise) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Padding is applied in the rotated frame, where the layout's own axes apply.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Delegate the measurement request
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Switch the measurements
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
