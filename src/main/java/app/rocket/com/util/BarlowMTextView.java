/*
 * A TextView that sets its typeface from the Barlow-Medium.otf asset in each of its four
 * constructors, so the font applies whether the view is built in code or inflated from a layout.
 * Typeface.createFromAsset runs on every construction, and a missing asset makes construction
 * fail.
 */
package app.rocket.com.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class BarlowMTextView extends TextView {

    public BarlowMTextView(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf"));
    }

    public BarlowMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf"));
    }

    public BarlowMTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf"));
    }

    /**
     * This constructor exists only from API 21; the suppression lets it compile for lower minimum
     * levels, where it must not be called.
     */
    @SuppressLint("NewApi")
    public BarlowMTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Medium.otf"));
    }

}
