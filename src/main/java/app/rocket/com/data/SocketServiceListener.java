package app.rocket.com.data;

import app.api.SocketClient;

/**
 * The SocketClient callback of a SocketService. The client reaches the service through it and
 * reports a lost connection with onDisconnected.
 */
public abstract class SocketServiceListener implements SocketClient.Callback {
    public final SocketService service;

    public SocketServiceListener(SocketService service) {
        this.service = service;
    }

    public abstract void onDisconnected();
}
