package app.rocket.com.ui.main;

/**
 * The main screen's tablet form (landscape; its layout is layout-sw600dp/activity_main). It runs
 * MainActivity's code and keeps its own running flags for NotificationToMain.
 */
public class MainActivityTab extends MainActivity {

    /**
     * Set by the splash when R.bool.potrait is false.
     */
    public static boolean isTablet;
    public static boolean isRunning, isInBackground;

    @Override
    public void setRunning(boolean running, boolean background) {
        isRunning = running;
        isInBackground = background;
    }
}
