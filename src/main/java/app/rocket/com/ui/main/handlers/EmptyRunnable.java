/*
 * A Runnable whose run method does nothing when it is called or posted.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivity;

public class EmptyRunnable implements Runnable {
    public EmptyRunnable(MainActivity activity) {
    }

    @Override
    public void run() {

    }
}
