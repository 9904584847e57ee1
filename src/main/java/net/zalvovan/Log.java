/*
 * Each method hands its tag and message to the android.util.Log method of the same level, so SDK
 * callers import only this class.
 */
package net.zalvovan;

/**
 * The SDK's log, handed on to android.util.Log.
 */
public class Log {
    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
