/*
 * Holds a FutOptFragment and implements RefreshablePortfolio.Listener, without declaring any
 * methods of its own.
 */
package app.order.ui;

import app.api.RefreshablePortfolio;

public class TouchActionListener implements RefreshablePortfolio.Listener {

    public final FutOptFragment fragment;

    public TouchActionListener(FutOptFragment fragment) {
        this.fragment = fragment;
    }
}
