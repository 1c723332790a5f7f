/*
 * Compound button with three states held in state: 1 idle (label with an optional QR or login
 * icon), 2 loading (progress spinner) and 3 done. The constructor inflates the child views and
 * reads styled attributes for text, colours, size and backgrounds. It builds one ViewWidthAnimator
 * that every show method uses to resize the button layout and fade its parts. Taps on the inner
 * button layout toggle idle and loading before the registered listener is called.
 */
package app.rocket.com.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.rocket.com.R;

import app.config.ViewWidthAnimator;

public class MyLoadingButton extends RelativeLayout implements View.OnClickListener {

    public TextView labelView;
    public FrameLayout buttonLayout;
    public LinearLayout errorLayout;
    public LinearLayout doneLayout;
    public OnButtonClickListener clickListener;
    public ProgressBar progressBar;
    public ViewWidthAnimator animator;
    /**
     * Field initializers run after the RelativeLayout constructor, so getResources() works here;
     * these colours are the fallbacks for the button, spinner and text colour attributes.
     */
    public int accentColor = getResources().getColor(R.color.colorAccent);
    public int primaryColor = getResources().getColor(R.color.colorPrimary);
    public int whiteColor = getResources().getColor(R.color.white);
    /**
     * In sp; converted to pixels when the buttonTextSize attribute is absent.
     */
    public float defaultTextSize = 18f;

    public String simpleClassName = MyLoadingButton.class.getSimpleName();
    public int cycleDuration = 1500;

    public String defaultText = "Button";
    public int backgroundColor;
    public int spinnerColor;

    public boolean animateEnabled = true;
    public float textSize;
    public int textColor;
    public Drawable errorBackground;
    public Drawable doneBackground;
    /**
     * Default fade time, replaced by the animDuration attribute when present.
     */
    public int fadeDuration = 300;
    /**
     * 1 idle, 2 loading, 3 done, as set by showIdle, showLoading and showDone.
     */
    public int state = 1;

    public ImageView qrCodeView;
    /**
     * hasQrCode makes showIdle bring the icon back; isQrMode picks the QR look when
     * setDefaultBackground runs.
     */
    public boolean hasQrCode = false;
    public boolean isQrMode = false;

    /**
     * Returns to idle from loading, done or error. For each of the progress bar, done layout and
     * error layout, the button width is restored and that part fades out into the label. The icon
     * comes back only if showQrCode was called before.
     */
    public void showIdle() {

        if (hasQrCode) qrCodeView.setVisibility(View.VISIBLE);

        labelView.setVisibility(View.VISIBLE);
        animator.animateToTargetWidth(buttonLayout);
        animator.fadeOutAndShow(progressBar, labelView);
        animator.fadeIn(labelView);
        buttonLayout.setClickable(true);
        state = 1;
        animator.animateToTargetWidth(buttonLayout);
        animator.fadeOutAndShow(doneLayout, labelView);
        animator.fadeIn(labelView);
        buttonLayout.setClickable(true);
        state = 1;
        labelView.setVisibility(View.VISIBLE);
        animator.animateToTargetWidth(buttonLayout);
        animator.fadeOutAndShow(errorLayout, labelView);
        animator.fadeIn(labelView);
        buttonLayout.setClickable(true);
        state = 1;
        buttonLayout.setClickable(true);
        state = 1;
    }

    public void setText(String s) {
        labelView.setText(s);
    }

    public void setDisabledBackground() {
        buttonLayout.setBackgroundResource(R.drawable.but_blue_rec_dis);
    }

    public void setDefaultBackground() {
        // In QR mode the QR look is reapplied, since it sets the background as well.
        if (isQrMode)
            showQrCode(true);
        else
            buttonLayout.setBackgroundResource(R.drawable.but_blue_rec1);
    }

    /**
     * Only hides the view; hasQrCode stays set, so the next showIdle shows it again.
     */
    public void hideQrCode() {
        qrCodeView.setVisibility(GONE);
    }
    /**
     * true gives the QR icon on a white rounded background with tClr8 text; false gives the login
     * icon on the blue background with white text. Either way the icon becomes visible and
     * hasQrCode is set.
     */
    public void showQrCode(boolean qrMode) {
        hasQrCode = true;
        isQrMode = qrMode;
        qrCodeView.setVisibility(View.VISIBLE);
        qrCodeView.setImageResource(qrMode ? R.drawable.ic_qr : R.drawable.ic_login);
        buttonLayout.setBackgroundResource(qrMode ? R.drawable.but_white_rnd : R.drawable.but_blue_rec1);
        labelView.setTextColor(getResources().getColor(qrMode ? R.color.tClr8 : R.color.white));
    }

    public void showDone() {
        animator.animateToHeight(buttonLayout);
        animator.fadeOutAndShow(labelView, doneLayout);
        animator.fadeIn(doneLayout);
        animator.fadeOut(progressBar);
        animator.fadeOut(errorLayout);
        // Clicks are turned off, so taps cannot move the button out of the done state.
        buttonLayout.setClickable(false);
        state = 3;
    }

    public void showLoading() {
        animator.animateToHeight(buttonLayout);

        // Label and icon are hidden at once, before the fades start; clicks stay off while
        // loading.
        labelView.setVisibility(GONE);
        qrCodeView.setVisibility(GONE);

        animator.fadeOutAndShow(labelView, progressBar);
        animator.fadeIn(progressBar);
        animator.fadeOut(errorLayout);
        animator.fadeOut(doneLayout);
        buttonLayout.setClickable(false);
        state = 2;
    }

    public MyLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's views to this button.
        View rootView = inflater.inflate(R.layout.loading_button_layout, this);
        buttonLayout = rootView.findViewById(R.id.button_layout);
        labelView = rootView.findViewById(R.id.button_label_tv);
        qrCodeView = rootView.findViewById(R.id.qrcode);
        progressBar = rootView.findViewById(R.id.progress_bar);
        doneLayout = rootView.findViewById(R.id.progress_done_layout);
        errorLayout = rootView.findViewById(R.id.progress_error_layout);
        // Placeholder text, replaced below when the buttonText attribute is set.
        labelView.setText(this.defaultText);
        buttonLayout.getMeasuredWidthAndState();
        buttonLayout.setOnClickListener(this);

        TypedArray attrValuesArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MyLoadingButton,
                0, 0);

        // Null when the attribute is absent, in which case the placeholder label stays.
        defaultText = attrValuesArray.getString(R.styleable.MyLoadingButton_buttonText);
        fadeDuration = attrValuesArray.getInteger(R.styleable.MyLoadingButton_animDuration, fadeDuration);
        // Built once the fadeDuration attribute has been read.
        animator = new ViewWidthAnimator(this.cycleDuration, this.fadeDuration);

        backgroundColor = attrValuesArray.getColor(R.styleable.MyLoadingButton_buttonColor, primaryColor);
        spinnerColor = attrValuesArray.getColor(R.styleable.MyLoadingButton_circleColor, accentColor);
        // getDimension returns pixels, hence COMPLEX_UNIT_PX when applied below; the fallback is
        // 18sp converted for this display.
        textSize = attrValuesArray.getDimension(R.styleable.MyLoadingButton_buttonTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                defaultTextSize, getResources().getDisplayMetrics()));
        textColor = attrValuesArray.getColor(R.styleable.MyLoadingButton_buttonTextColor, whiteColor);
        errorBackground = attrValuesArray.getDrawable(R.styleable.MyLoadingButton_errorBackground);
        doneBackground = attrValuesArray.getDrawable(R.styleable.MyLoadingButton_doneBackground);
        animateEnabled = attrValuesArray.getBoolean(R.styleable.MyLoadingButton_showAnimation, true);

        if (defaultText != null)
            labelView.setText(defaultText);

        // The button layout's background must be a GradientDrawable; mutate() keeps the colour
        // change from reaching other drawables sharing its state.
        GradientDrawable background = (GradientDrawable) buttonLayout.getBackground().mutate();
        background.setColor(backgroundColor);

        // SRC_IN paints the spinner entirely in spinnerColor while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_IN);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        labelView.setTextColor(textColor);

        if (errorBackground != null) {
            errorLayout.setBackground(errorBackground);
        }
        if (doneBackground != null) {
            doneLayout.setBackground(doneBackground);
        }
        // Recycled only after every attribute has been read.
        attrValuesArray.recycle();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any tap hides the icon first.
        qrCodeView.setVisibility(GONE);
        if (id == R.id.button_layout) {
            // Idle goes to loading and loading back to idle; in state 3 the state stays, but the
            // listener below is still called.
            switch (state) {
                case 1:
                    showLoading();
                    state = 2;
                    break;
                case 2:
                    showIdle();
                    state = 1;
                    break;
            }

            if (this.clickListener != null) {
                // Listener exceptions are printed and swallowed, so a failing callback leaves the
                // button in its new state.
                try {
                    this.clickListener.onButtonClick();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner layout is the part that takes clicks, so it gets the same enabled flag.
        buttonLayout.setEnabled(enabled);
    }

    public void setMyButtonClickListener(OnButtonClickListener b) {
        this.clickListener = b;
    }

    public interface OnButtonClickListener {
        void onButtonClick();
    }

}
