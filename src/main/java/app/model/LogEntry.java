/*
 * Holds one log record decoded from a delimited string, with the epoch-millisecond time rendered
 * as dd/MM/yyyy, HH:mm:ss text in the default time zone and locale.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
    public String title;
    public String description;
    public String timestamp;
    public int count;

    // Parses "title<<>>description<<>>epochMillis[<<>>count]"
    public LogEntry(String encodedData) {
        // split drops trailing empty parts, so "a<<>>b<<>>" yields only two parts and reading
        // parts[2] throws ArrayIndexOutOfBoundsException.
        String parts[] = encodedData.split("<<>>");
        title = parts[0];
        description = parts[1];
        String timestampStr = parts[2];
        // A non-numeric time part throws NumberFormatException out of the constructor, unlike a
        // bad count below.
        timestamp = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss").format(new Date(Long.parseLong(timestampStr)));
        try {
            // count stays 0 when there is no fourth part or it is not an integer.
            if (parts.length > 3) {
                int c = 0;
                String countStr = parts[3];
                try {
                    c = Integer.parseInt(countStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count = c;
            }
        } catch (Exception e) {
        }
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
