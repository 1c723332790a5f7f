/*
 * Runnable that calls connect on the given connection, printing and swallowing any exception so
 * that it does not escape whatever runs the task.
 */
package app.api;

public class ReconnectTask implements Runnable {
    public final RefreshablePortfolio connection;

    @Override
    public void run() {
        try {
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ReconnectTask(RefreshablePortfolio connectionRef) {
        this.connection = connectionRef;
    }
}
