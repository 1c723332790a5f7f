/*
 * Custom view that draws a price range bar: low and high texts with labels, a centre caption, a
 * gradient track, a filled segment between the day's low and high, and a thumb at the current
 * value. onDraw returns early until hasData is set, so setRange or setRangeWithoutLabels must be
 * called first; both store the values, size the right-hand text space and redraw. A value becomes
 * a horizontal position as its fraction of the span from rangeMin to rangeMax. The view always
 * measures to screenWidth and barHeight.
 */
package app.rocket.com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

public class RangeBar extends View {

    public Context context;
    public int fillColorRes = R.color.txtGrn, thumbColorRes = R.color.tClr5;
    public int screenWidth;
    public Paint fillPaint, gradientPaint, textPaint, thumbPaint, labelPaint, centerTextPaint;
    public RectF barRect;

    public String lowValue = "715.00", highValue = "150795.00";
    public String centerLabel = "DAY'S RANGE";

    /**
     * dayLow and dayHigh bound the filled segment and rangeMin and rangeMax the whole track;
     * setRange overwrites all four.
     */
    public double dayLow = 730.5, dayHigh = 740;
    public double rangeMin = 720.5, rangeMax = 744.1;
    public double currentValue = 730.5;
    public boolean hasData = false;
    public int textSizeSp = 14;

    /**
     * Most sizes below start in dp and become pixels in the constructor; centerTextHalfWidth and
     * rightTextSpace are not converted and are later replaced by measured text widths in pixels.
     */
    public float edgePadding = 10;
    public float barBottom = 31;
    public float barTop = 25;
    public float textBaseline = 15;
    public float textStartX = 10;
    public float centerTextHalfWidth = 30;
    public float rightTextSpace = 50;
    public float thumbRadius = 6;
    public int thumbCenterY = 38;

    public float barHeight = 48;
    public float tabletHeight = 53F;

    public boolean hideLabels = false;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStrokeWidth(2);
        thumbPaint.setColor(Color.RED);
        thumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbPaint.setAntiAlias(true);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(fillColorRes));

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf");

        textPaint.setColor(getResources().getColor(R.color.tClr1));
        textPaint.setTextSize(dpToPx(textSizeSp));
        textPaint.setTypeface(typeface);

        centerTextPaint.setColor(getResources().getColor(R.color.tClr6));
        centerTextPaint.setTextSize(dpToPx(textSizeSp));
        centerTextPaint.setTypeface(typeface);

        labelPaint.setColor(getResources().getColor(R.color.tClr6));
        labelPaint.setTextSize(dpToPx(textSizeSp - 3));
        labelPaint.setTypeface(typeface);

        barRect = new RectF();

        edgePadding = dpToPx(edgePadding);

        textBaseline = dpToPx(textBaseline);
        textStartX = dpToPx(textStartX);

        barTop = dpToPx(barTop);
        barBottom = dpToPx(barBottom);

        thumbRadius = dpToPx(thumbRadius);
        barHeight = dpToPx(barHeight);
        thumbCenterY = (int) dpToPx(thumbCenterY);

        // Needs an Activity context; the display width found here is the measured width until
        // setScreenWidth changes it.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        screenWidth = displaymetrics.widthPixels;

        if (MainActivityTab.isTablet)
            barHeight = dpToPx(tabletHeight);

        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        // The gradient runs from the text start to the right text space and mirrors beyond it;
        // setScreenWidth rebuilds it because it depends on screenWidth.
        gradientPaint.setShader(new LinearGradient(textStartX, barTop,
                screenWidth - rightTextSpace, barBottom,
                getResources().getColor(R.color.grStClr), getResources().getColor(R.color.grEndClr), Shader.TileMode.MIRROR));

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasData == false)
            return;

        // A zero range end shows dashes instead of the given texts, and the dashes stay until a
        // setter supplies new texts.
        if (rangeMin == 0 || rangeMax == 0) {
            lowValue = "-";
            highValue = "-";
        }

        canvas.drawText(lowValue, textStartX, textBaseline, textPaint);

        if (!hideLabels) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(lowValue, 0, lowValue.length(), bounds);
            int textWidth = bounds.width();

            canvas.drawText("Low", textStartX + textWidth + 10, textBaseline, labelPaint);
        }

        canvas.drawText(highValue, getWidth() - rightTextSpace, textBaseline, textPaint);

        if (!hideLabels) {

            Rect bounds2 = new Rect();
            textPaint.getTextBounds("High", 0, 4, bounds2);
            int textWidth2 = bounds2.width();

            canvas.drawText("High", getWidth() - rightTextSpace - textWidth2, textBaseline, labelPaint);

        }

        canvas.drawText(centerLabel, getWidth() / 2 - centerTextHalfWidth, textBaseline, centerTextPaint);

        barRect.set(edgePadding, barTop, (getWidth() - edgePadding * 3), barBottom);
        canvas.drawRoundRect(barRect, 8, 8, gradientPaint);


        // With labels shown, a non-positive bound skips both the day segment and the thumb;
        // without labels this check does not apply.
        if (!hideLabels && (dayLow <= 0 || dayHigh <= 0 || rangeMax <= 0 || rangeMin <= 0))
            return;

        if (!hideLabels) {
            barRect.set((float) valueToX(dayLow), barTop,
                    (float) valueToX(dayHigh), barBottom);
            // Exact matches snap the segment to the track ends, because valueToX has no left
            // padding and uses a narrower width than the track.
            if (dayLow == rangeMin)
                barRect.left = edgePadding;
            if (dayHigh == rangeMax)
                barRect.right = getWidth() - edgePadding * 3;

            canvas.drawRoundRect(barRect, 8, 8, fillPaint);
        }

        setupRightThumb(canvas);
    }

    /**
     * Maps a value linearly onto the width minus four paddings, starting at x 0. With rangeMin
     * 720.5, rangeMax 744.1, width 1000 and padding 20, the value 730.5 gives 10 / 23.6 of 920,
     * about 390. Values outside the range land outside the track, and equal bounds give a
     * non-finite result.
     */
    public final double valueToX(double value) {
        double range = rangeMax - rangeMin;
        double fractionPosition = (value - rangeMin) / range;
        double canvasWidth = getMeasuredWidth() - edgePadding * 4;
        return canvasWidth * fractionPosition;
    }

    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public void setScreenWidth(int width) {
        screenWidth = width;

        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setShader(new LinearGradient(textStartX, barTop,
                screenWidth - rightTextSpace, barBottom,
                getResources().getColor(R.color.grStClr), getResources().getColor(R.color.grEndClr), Shader.TileMode.MIRROR));

        // Reapplying the same layout params requests a new layout, so onMeasure picks up the new
        // width.
        setLayoutParams(getLayoutParams());
        invalidate();

    }

    /**
     * Parameters come in the order high, low, min, max; if high is not above low they are swapped,
     * so high 5 and low 8 store dayLow 5 and dayHigh 8.
     */
    public void setRange(double high, double low, double min, double max, double value, String lowText, String highText) {

        rangeMin = min;
        lowValue = lowText;
        rangeMax = max;
        highValue = highText;

        if (high > low) {
            dayHigh = high;
            dayLow = low;
        } else {
            dayHigh = low;
            dayLow = high;

        }

        // Reserves three paddings plus the high text's width, so that text, drawn at width minus
        // this value, ends three paddings inside the view.
        rightTextSpace = edgePadding * 3 + textPaint.measureText(highText, 0, highText.length());

        currentValue = value;
        hasData = true;
        invalidate();
    }

    /**
     * Leaves out the Low and High labels and the day segment; dayLow and dayHigh keep earlier
     * values, and hideLabels stays true because setRange never clears it.
     */
    public void setRangeWithoutLabels(double value, String lowText, String highText, double min, double max) {
        hideLabels = true;
        lowValue = lowText;
        highValue = highText;
        rangeMin = min;
        rangeMax = max;
        rightTextSpace = edgePadding * 3 + textPaint.measureText(highText, 0, highText.length());

        currentValue = value;
        hasData = true;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(screenWidth, (int) barHeight);
    }

    public void setCenterTxt(String value) {
        centerLabel = value;
        Rect bounds = new Rect();
        centerTextPaint.getTextBounds(centerLabel, 0, centerLabel.length(), bounds);
        // Half the caption's pixel width, so onDraw centres the caption at width / 2 minus this.
        centerTextHalfWidth = bounds.width() / 2;
        invalidate();
    }

    /**
     * Draws the current-value thumb as a narrow bar from barTop to barHeight - 10 with a circle
     * below it; on tablets the bar is thinner and the circle sits higher. Its x uses the width
     * minus three paddings, unlike valueToX's four, and a position of 0 or a value equal to
     * rangeMin is moved to edgePadding.
     */
    public void setupRightThumb(Canvas canvas) {
        if (currentValue <= 0)
            return;

        thumbPaint.setColor(getResources().getColor(thumbColorRes));
        int factor = ((int) thumbRadius) / 2;
        double canvasWidth = getMeasuredWidth() - edgePadding * 3;
        double ratio = (currentValue - rangeMin) / (rangeMax - rangeMin);
        int translationX = (int) Math.abs((ratio * canvasWidth));
        int translationY = (int) barTop;

        if (rangeMin == currentValue) {
            translationX = (int) edgePadding;
        }
        if (translationX == 0)
            translationX = (int) edgePadding; //edgePadding is for little adjustment

        if (!MainActivityTab.isTablet) {
            canvas.drawRect(new Rect(translationX + (factor) - 3, translationY, translationX + (factor) + 3, (int) barHeight - 10), thumbPaint);
            canvas.drawCircle((float) translationX + (factor), thumbCenterY + 10, thumbRadius, thumbPaint);

        } else {
            if (!MainActivityTab.isTablet)
                return;

            canvas.drawRect(new Rect(translationX + (factor) - 1, translationY, translationX + (factor) + 1, (int) barHeight - 10), thumbPaint);
            canvas.drawCircle((float) translationX + (factor), thumbCenterY + 5, thumbRadius, thumbPaint);
        }
    }
}
