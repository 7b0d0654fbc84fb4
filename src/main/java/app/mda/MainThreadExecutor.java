/*
 * Process-wide singleton that runs work on the main thread through one Handler bound to the main
 * Looper. It also tracks which IdentityServiceConnection is currently active. Each method that
 * takes a Runnable rejects a null one with InvalidParameterException.
 */
package app.mda;

import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;

public final class MainThreadExecutor {
    private Handler handler;
    private IdentityServiceConnection activeConnection;

    void clearConnection(IdentityServiceConnection connection){
        // Compares by identity, so a stale connection that disconnects cannot clear a newer one
        // that has since connected.
        if(this.activeConnection == connection) {
            this.activeConnection = null;
        }
    }

    private MainThreadExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void removeCallbacks(Runnable runnable) {
        if (runnable == null) {
            throw new InvalidParameterException("runnable parameter is null");
        }
        // Removes only pending posts of this exact Runnable instance, which is how
        // MdaClientOperation cancels its timeout.
        handler.removeCallbacks(runnable);
    }

    public void post(Runnable runnable) {
        if (runnable == null) {
            throw new InvalidParameterException("runnable parameter is null");
        }
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMS) {
        if (runnable == null) {
            throw new InvalidParameterException("runnable parameter is null");
        }
        handler.postDelayed(runnable, delayMS);
    }

    public static MainThreadExecutor getInstance() {
        return Holder.INSTANCE;
    }

    void setConnection(IdentityServiceConnection connection) {
        if (connection == null) return;
        this.activeConnection = connection;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization ensures it is built once.
     */
    private static class Holder {
        private final static MainThreadExecutor INSTANCE = new MainThreadExecutor();
    }
}
