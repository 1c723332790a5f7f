package app.rocket.com.ui.splash.tasks;

import android.os.Handler;

import app.rocket.com.ui.splash.SplashActivity;

/**
 * Shows the splash frames one after another, 150 ms apart, and stops on the last one; ten frames
 * started at 800 ms end before the 2300 ms hand-off.
 */
public class ImageFrameAnimator implements Runnable {
    public final SplashActivity activity;
    public final Handler handler;

    public ImageFrameAnimator(SplashActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        activity.splashImage.setImageResource(activity.animationFrames[activity.frameIndex]);
        activity.frameIndex++;
        if (activity.frameIndex < activity.animationFrames.length) {
            handler.postDelayed(this, 150);
        }
    }
}
