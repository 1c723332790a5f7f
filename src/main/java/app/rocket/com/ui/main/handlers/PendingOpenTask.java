/*
 * Sends the requests the main activity queued before its feed was ready, then refreshes the
 * watchlist if no OPEN request went out.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivity;

public class PendingOpenTask implements Runnable {
    public final MainActivity activity;

    public PendingOpenTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean shouldRefresh = false;
        // A non-empty pendingOpens list marks the activity ready; nothing here sets ready back to
        // false.
        if (activity.pendingOpens.size() > 0) {
            activity.ready = true;
        }

        if (activity.ready && activity.feed != null) {
            String originalPending = activity.pendingUrl;
            // pendingUrl is blank while the OPEN and OPENFut commands are sent and is restored
            // afterwards. If either send throws, the restore is skipped and pendingUrl stays
            // empty.
            activity.pendingUrl = "";
            try {
                if (!activity.openUrlParam.isEmpty()) {
                    activity.sendCommand("OPEN", activity.openUrlParam);
                    shouldRefresh = true;
                }
                if (!activity.openFutParam.isEmpty()) {
                    activity.sendCommand("OPENFut", activity.openFutParam);
                }
                activity.pendingUrl = originalPending;
                if (!activity.pendingCommand.isEmpty()) {
                    activity.sendCommand(activity.pendingCommand);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reload the watchlist only when no OPEN request was sent
        if (!shouldRefresh && activity.watchlistFragment != null && activity.loadingState == 0) {
            activity.refreshPending = true;
            activity.watchlistFragment.refreshCurrentPage();
        }
    }
}
