/*
 * Static log helpers with the fixed tag "MdaClient". Every message passes through String.valueOf,
 * so a null message is logged as "null" instead of throwing. The Throwable variants attach the
 * stack trace.
 */
package logging;

import android.util.Log;

/** Log of the identity-service client (app.mda, app.security), written through android.util.Log. */
public final class MdaLogger {
    public static final String TAG = "MdaClient";

    private MdaLogger() {
    }

    public static void d(String message, Throwable cause) {
        Log.d(TAG, String.valueOf(message), cause);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void errorWithCause(String message, Throwable cause) {
        Log.e(TAG, String.valueOf(message), cause);
    }
}
