package app.rocket.com.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Barlow-Bold from assets. Every constructor sets the font, so XML inflation and code
 * creation match; each instance loads the file again.
 */
@SuppressLint("AppCompatCustomView")
public class BarlowTextView extends TextView {

    public BarlowTextView(Context context) {
        super(context);
        Typeface _font = Typeface.createFromAsset(context.getAssets(), "Barlow-Bold.otf");
        setTypeface(_font);
    }

    public BarlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface _font = Typeface.createFromAsset(context.getAssets(), "Barlow-Bold.otf");
        setTypeface(_font);
    }

    public BarlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface _font = Typeface.createFromAsset(context.getAssets(), "Barlow-Bold.otf");
        setTypeface(_font);
    }

    /**
     * The four-argument super constructor exists only from API 21, and the lint check is
     * suppressed.
     */
    @SuppressLint("NewApi")
    public BarlowTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Typeface _font = Typeface.createFromAsset(context.getAssets(), "Barlow-Bold.otf");
        setTypeface(_font);
    }

}
