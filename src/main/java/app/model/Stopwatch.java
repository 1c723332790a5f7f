/*
 * Tracks whether a timer is running, recording the start in epoch milliseconds and as 12-hour text
 * with an AM/PM marker; stop leaves both start values in place.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Stopwatch {
    public boolean idle = true;
    public boolean running;
    public String startedAt;
    public long startMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
        startedAt = new SimpleDateFormat("dd/MM/yyyy, hh:mm:ss a").format(new Date(startMillis));
        idle = false;
        running = true;
    }

    public void stop() {
        running = false;
        idle = true;
    }
}
