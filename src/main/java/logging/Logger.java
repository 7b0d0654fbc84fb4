/*
 * Static wrapper over android.util.Log that puts "ClassName.method: " in front of every message.
 * For example, debug("TAG", "Foo", "bar", "x") logs "Foo.bar: x" under tag TAG. Each level maps to
 * the matching Log call, and logDebug simply forwards to debug.
 */
package logging;

import android.util.Log;

/**
 * App log: each line names the class and method it comes from, under the given tag.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Plain string concatenation, so a null part prints as "null" instead of failing.
     */
    private static String format(String className, String method, String message) {
        return className + "." + method + ": " + message;
    }

    public static void verbose(String tag, String className, String method, String message) {
        Log.v(tag, format(className, method, message));
    }

    public static void debug(String tag, String className, String method, String message) {
        Log.d(tag, format(className, method, message));
    }

    public static void logDebug(String tag, String className, String method, String message) {
        debug(tag, className, method, message);
    }

    public static void info(String tag, String className, String method, String message) {
        Log.i(tag, format(className, method, message));
    }

    public static void warning(String tag, String className, String method, String message) {
        Log.w(tag, format(className, method, message));
    }

    public static void error(String tag, String className, String method, String message) {
        Log.e(tag, format(className, method, message));
    }
}
