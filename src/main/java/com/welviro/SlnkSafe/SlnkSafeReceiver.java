/*
 * Starts the safety service after boot, after a locked boot, and after this package is replaced.
 * It does so only when panic handling or safe monitoring is enabled in settings. Other actions are
 * logged as unhandled, and a null action is only logged.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;
import app.settings.core.SafeSettings;

import java.lang.invoke.MethodHandles;

/**
 * Receiver to start the SlnkSafe Service on boot or after a package update.
 */

public class SlnkSafeReceiver extends BroadcastReceiver
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private SafeSettings safeSettings;

    public SlnkSafeReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Logger.info("SlnkSafe", logTag,  "onReceive", action == null ? "No action defined" : action);
        safeSettings = SafeSettings.getInstance();

        if (action != null)
        {
            // compareTo returning zero matches exactly the same strings as equals, so all three
            // actions are exact matches.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED) || action.compareTo(Intent.ACTION_MY_PACKAGE_REPLACED) == 0)
            {
                if (safeSettings.isPanicEnabled() || safeSettings.isSafeEnabled())
                {
                    Intent serviceIntent = new Intent(context, SlnkSafeService.class);
                    serviceIntent.setAction("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE");
                    // A copy of the prepared intent is passed, carrying the service class and
                    // start action set above.
                    context.startService(new Intent(serviceIntent));
                }
            }
            else
            {
                Logger.warning("SlnkSafe", logTag,  "onReceive", "onReceive - Unhandled action:" + action);
            }
        }
    }
}
