/*
 * Replays the tab's stored open parameters and pending command on its feed when the tab is ready.
 * When no OPEN command went out, it refreshes the current watchlist page instead.
 */
package app.rocket.com.ui.main.handlers;

import app.rocket.com.ui.main.MainActivityTab;

public class SocketReconnectTask implements Runnable {
    public final MainActivityTab tab;

    public SocketReconnectTask(MainActivityTab tab) {

        this.tab = tab;
    }

    @Override
    public void run() {
        boolean openCommandSent = false;
        // Any queued entry in pendingOpens forces ready to true, and this task never sets it back.
        if (tab.pendingOpens.size()>0) {
            tab.ready = true;
        }
        if (tab.ready && tab.feed != null) {
            try {
                // pendingUrl is blanked while the OPEN commands go out and restored in finally,
                // even if sending throws, so its value is unchanged afterward.
                String originalPending = tab.pendingUrl;
                tab.pendingUrl = "";
                try {
                    if (!tab.openUrlParam.isEmpty()) {
                        tab.sendCommand("OPEN", tab.openUrlParam);
                        openCommandSent = true;
                    }
                    if (!tab.openFutParam.isEmpty()) tab.sendCommand("OPENFut", tab.openFutParam);
                } finally {
                    tab.pendingUrl = originalPending;
                }
                if (!tab.pendingCommand.isEmpty()) tab.sendCommand(tab.pendingCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a sent OPEN skips the refresh; OPENFut or pendingCommand alone still lead to
        // refreshCurrentPage.
        if (!openCommandSent) {
            if (tab.watchlistFragment != null) {
                tab.refreshPending = true;
                tab.watchlistFragment.refreshCurrentPage();
            }
        }
    }
}
