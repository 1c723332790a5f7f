/*
 * Maps raw sensor angles to one of four 60-degree sectors and tells the main activity's chart
 * fragment whether the device is now held landscape or portrait. The first usable reading works
 * out the device's natural orientation from the current rotation and configuration and caches it
 * in lockedOrientation. Later readings only map their sector against that value. The context must
 * be a MainActivity because it is cast to one.
 */
package app.config;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import app.chart.ui.ChartFragment;
import app.rocket.com.ui.main.MainActivity;

import java.util.concurrent.locks.ReentrantLock;

public abstract class RotationListener extends OrientationEventListener
{
    public volatile int lockedOrientation = 0; // natural orientation of the device: 0 = unknown, 1 = portrait, 2 = landscape
    public int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    public ReentrantLock lock = new ReentrantLock(true);
    public Context context;


    public RotationListener(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
        // Map the angle to one of four 60-degree sectors (0..3), -1 between sectors
        int currentOrientation = -1;

        if (orientation >= 330 || orientation < 30)
            currentOrientation = 0;

        else if (orientation >= 60 && orientation < 120)
            currentOrientation = 1;

        else if (orientation >= 150 && orientation < 210)
            currentOrientation = 2;

        else if (orientation >= 240 && orientation < 300)
            currentOrientation = 3;



        // Only a change of sector reaches the fragment; because the gap value -1 is also stored,
        // returning to the same sector after crossing a gap fires again (350 gives 0, 45 gives -1,
        // then 10 gives 0 again).
        if (lastOrientation == currentOrientation || orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;

        lastOrientation = currentOrientation;

        // Between two sectors
        if (currentOrientation == -1)
            return;

        // Determine once whether the device's natural orientation is landscape or portrait
        if (lockedOrientation == 0)
        {
            lock.lock();

            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Configuration currentConfig = context.getResources().getConfiguration();
            int rotation = window.getDefaultDisplay().getRotation();

            boolean isLandscape = currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isNaturallyLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);

            // Rotation 0 or 180 with a landscape configuration gives 2, and rotation 90 or 270
            // with a portrait configuration also gives 2; the other combinations give 1.
            lockedOrientation = (isNaturallyLandscape && isLandscape)
                    || (!isNaturallyLandscape && !isLandscape) ? 2 : 1;
            lock.unlock();
        }

        // Sectors 1 and 3 are turned by 90 degrees against the natural orientation
        int inverseLockedOrientation = (lockedOrientation == 2 ? 1 : 2);

        // Example: with lockedOrientation 1, sector 3 takes the inverse value 2, so
        // applyOrientation(true, 3) is called.
        int expectedOrientation = ((currentOrientation == 0 || currentOrientation == 2) ? lockedOrientation : inverseLockedOrientation);

        ChartFragment chartFragment = ((MainActivity) context).chartFragment;
        if (chartFragment != null)
        {
            if (expectedOrientation == 2)
                chartFragment.applyOrientation(true, currentOrientation);
            else if (expectedOrientation == 1)
                chartFragment.applyOrientation(false, currentOrientation);
        }
    }


}
