/*
 * The tagged log that ShareReceiverPlugin writes to, handed on to BridgeLog.
 */
package unnamed;

import android.util.Log;

/**
 * Passes the caller's tag straight through, while BridgeLog's own methods fix the tag to
 * Capacitor, except errorWithTag.
 */
public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String message) {
        BridgeLog.log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        BridgeLog.log(Log.WARN, tag, message, null);
    }

    public static void debug(String tag, String message) {
        BridgeLog.log(Log.DEBUG, tag, message, null);
    }

    /**
     * When e is non-null its stack trace is appended after a line break; with null, only the
     * message is logged.
     */
    public static void error(String tag, String message, Throwable e) {
        BridgeLog.log(Log.ERROR, tag, message, e);
    }
}
