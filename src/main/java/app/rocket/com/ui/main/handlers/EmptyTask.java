/*
 * Runnable whose constructor and run do nothing, so posting it has no effect.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivityTab;

public class EmptyTask implements Runnable{
    public EmptyTask(MainActivityTab tab) {

    }

    @Override
    public void run() {

    }
}
