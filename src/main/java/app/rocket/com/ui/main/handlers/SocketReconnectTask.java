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
        // Pending commands force ready, so the open commands are resent even when ready was false.
        if (tab.pendingCommands.size()>0) {
            tab.ready = true;
        }
        if (tab.ready && tab.sessionSocket != null) {
            try {
                // queuedCommand is blank while the open commands go out and is restored before
                // extraCommand.
                String str = tab.queuedCommand;
                tab.queuedCommand = "";
                if (!tab.openEqCommand.isEmpty()) {
                    tab.sendCommand("OPEN", tab.openEqCommand);
                    openCommandSent = true;
                }
                if (!tab.openFutCommand.isEmpty()) tab.sendCommand("OPENFut", tab.openFutCommand);
                tab.queuedCommand = str;
                if (!tab.extraCommand.isEmpty()) tab.sendRawCommand(tab.extraCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When no equity open was sent, the watchlist is marked dirty and its current page
        // reloaded instead.
        if (!openCommandSent) {
            if (tab.watchlistFragment != null) {
                tab.watchlistDirty = true;
                tab.watchlistFragment.refreshCurrentPage();
            }
        }
    }
}
