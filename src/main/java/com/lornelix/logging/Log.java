package com.lornelix.logging;

/**
 * The map library's logger, handed on to android.util.Log. Debug and info lines are written only
 * when the tag is loggable at that level, so the per-file and per-zoom-step lines stay off by
 * default.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }
}
