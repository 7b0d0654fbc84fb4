package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import logging.Logger;

import java.lang.invoke.MethodHandles;

/**
 * Home Key Listener
 * Listens for the home key event by registering a receiver
 * for the close system dialogs broadcast.
 */
public class HomeKeyListener
{
    private       CloseDialogReceiver closeDialogReceiver;
    public interface HomeKeyCallback
    {
        void onHomeKeyPressed();
    }
    private       HomeKeyCallback callback;
    private final String logPrefix = MethodHandles.lookup().lookupClass().getSimpleName() + " ";
    private       Context context;
    private       IntentFilter filter;

    /**
     * Only the filter is set up here. Nothing is received until setCallback() creates the receiver
     * and register() is called.
     */
    HomeKeyListener()
    {
        context  = SAFE.getAppContext();
        filter   = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Set event handler for receiving the home key
     *
     * @param callback Method to execute on home key
     */
    void setCallback(HomeKeyCallback callback)
    {
        // Each call replaces the receiver reference. Call unregister() before setting a new
        // callback while registered.
        this.callback = callback;
        closeDialogReceiver = new CloseDialogReceiver();
    }

    /**
     * Method to register the broadcast receiver with android.
     */
    void register()
    {
        // Before setCallback(), register() and unregister() do nothing.
        if(closeDialogReceiver != null)
            context.registerReceiver(closeDialogReceiver, filter);
    }

    /**
     * Method to unregister the broadcast receiver with android.
     */
    void unregister()
    {
        // Must follow a matching register(), since Android throws for a receiver that is not
        // registered.
        if(closeDialogReceiver != null)
            context.unregisterReceiver(closeDialogReceiver);
    }

    /**
     * Inner class to implement the handler for the broadcast receiver
     */
    public final class CloseDialogReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        Logger.info("SlnkSafe", logPrefix, "onReceive", "action:" + action + ",reason:" + reason);
                        // Both the home key and the recent-apps key count as a home press. Any
                        // other reason, or a missing one, is ignored.
                        if (callback != null
                                && (reason.equals("homekey")
                                    || reason.equals("recentapps")))
                            callback.onHomeKeyPressed();
                    }
                }
            }
        }
    }
}
