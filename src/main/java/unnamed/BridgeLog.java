/*
 * The bridge's log, written to android.util.Log under the tag Capacitor unless one is given.
 * Logger hands its tagged lines on to log.
 */
package unnamed;

import android.util.Log;

public final class BridgeLog {

    private static final String TAG = "Capacitor";

    private BridgeLog() {
    }

    public static void debug(String message) {
        log(Log.DEBUG, TAG, message, null);
    }

    public static void warn(String message) {
        log(Log.WARN, TAG, message, null);
    }

    public static void error(String message, Throwable e) {
        log(Log.ERROR, TAG, message, e);
    }

    public static void errorWithTag(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
    }

    static void log(int priority, String tag, String message, Throwable e) {
        Log.println(priority, tag, e == null ? message : message + '\n' + Log.getStackTraceString(e));
    }
}
