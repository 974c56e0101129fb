package logging;

import android.util.Log;

/**
 * A logger named after its class, writing to the Android log.
 */
public class AppLogger {
    private final String tag;

    AppLogger(String tag) {
        this.tag = tag;
    }

    public void error(String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
