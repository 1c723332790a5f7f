/*
 * Keeps a socket connection active. When the connection's socket is open, it sends "ping," plus
 * the welcome key, then posts the connection's welcomeTask to run 20 seconds later. If the send
 * throws, nothing is posted and the error is only printed.
 */
package app.api;

public class PingTask implements Runnable {
    public final RefreshablePortfolio connection;

    @Override
    public void run() {
        try {
            if (connection.socket != null && !connection.socket.isClosed()) {
                connection.socket.send("ping," + connection.welcomeKey);
                connection.handler.postDelayed(connection.welcomeTask, 20000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PingTask(RefreshablePortfolio connectionRef) {
        this.connection = connectionRef;
    }
}
