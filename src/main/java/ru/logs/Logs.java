package ru.logs;

import android.util.Log;

/**
 * Debug log of the program. Callers check {@link #enabled} before building a costly message;
 * the messages go to android.util.Log.
 */
public final class Logs {

    public static boolean enabled = true;

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable e) {
        if (enabled) Log.d(tag, msg, e);
    }
}
