/*
 * An EditText drawn with the Barlow-Regular.otf asset that also reports the Back key to an
 * optional listener while the soft keyboard is up. onKeyPreIme sees keys before the input method
 * does. When Back is released, it calls imeBackListener with this view and its current text, then
 * passes the event to dispatchKeyEvent and returns that result.
 */
package app.rocket.com.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class BarlowREditText extends EditText {
	
	 public interface EditTextImeBackListener {
		void onImeBack( BarlowREditText ctrl, String text );
	}

	/**
	 * Null until setOnEditTextImeBackListener is called; while it is null, Back is still
	 * dispatched but no one is notified.
	 */
	public EditTextImeBackListener imeBackListener;

	public BarlowREditText(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Regular.otf"));
    }

    public BarlowREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Regular.otf"));
    }

    public BarlowREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Regular.otf"));
    }

    @SuppressLint("NewApi")
	public BarlowREditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Barlow-Regular.otf"));
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		imeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the ACTION_UP of Back triggers the callback, so one press notifies once, not on
		// both down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        	// User has pressed Back key
        	EditTextImeBackListener listener = imeBackListener;
        	if (listener != null) {
        		// Notify the listener and pass the EditText control & the text from it
		    	listener.onImeBack( BarlowREditText.this, BarlowREditText.this.getText().toString() );
		    }
		}
       // Reached for every key, Back or not, so other keys pass through unchanged.
       return super.dispatchKeyEvent(event);
	}
}
