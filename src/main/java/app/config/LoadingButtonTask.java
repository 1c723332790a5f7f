/*
 * Runnable that puts the given MyLoadingButton back into its idle state when it runs.
 */
package app.config;

import app.rocket.com.util.MyLoadingButton;

public class LoadingButtonTask implements Runnable
{
    public final MyLoadingButton button;

        public LoadingButtonTask(MyLoadingButton button)
        {
            this.button = button;
        }

        @Override
        public void run()
        {
            String simpleClassName = button.simpleClassName;
            button.showIdle();
        }
}
