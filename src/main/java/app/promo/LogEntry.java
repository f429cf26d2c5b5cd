/*
 * Holds one log record and formats it as the local date-time, then "ERROR:" for error-level
 * entries, then the message.
 */
package app.promo;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry {
    public int level;
    public String message;
    public long timestamp;

    public LogEntry(int level, String message, long timestamp) {
        this.level = level;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Non-error levels leave the middle slot empty, giving "date :  message" with two spaces.
        return String.format("%s : %s %s",
                DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString(),
                (level == Log.ERROR) ? "ERROR:" : "",
                message);


    }

}
