/*
 * An EditText whose typeface comes from the Barlow-SemiBold.otf asset, set in every constructor so
 * it holds for views created in code or from XML. Each construction calls
 * Typeface.createFromAsset, which fails the construction when the asset cannot be found.
 */
package app.rocket.com.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class BarlowSEditText extends EditText {

    public BarlowSEditText(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-SemiBold.otf"));
    }

    public BarlowSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-SemiBold.otf"));
    }

    public BarlowSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-SemiBold.otf"));
    }

    /**
     * This four-argument form needs API 21; the suppression only silences the lint check, so
     * callers on older devices must avoid it.
     */
    @SuppressLint("NewApi")
    public BarlowSEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-SemiBold.otf"));
    }

}
