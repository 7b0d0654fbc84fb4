/*
 * On every broadcast it receives, it posts two messages with code 1 to the settings handler. Each
 * carries a content URI built from the app package name and a tone preference key, first the alarm
 * tone and then the warning tone.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import logging.Logger;
import app.settings.core.SafeSettings;

import com.cisco.emergency.R;

import java.lang.invoke.MethodHandles;

/**
 * Receiver to update the app with the tones selected.
 */

public class ToneUriReceiver extends BroadcastReceiver
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    public ToneUriReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.info("SlnkSafe", logTag, "onReceive", "Action - " + intent.getAction());

        Handler handler = SafeSettings.getInstance().getHandler();
        Message message;

        // Both messages use code 1, so the handler can tell them apart only by the URI in obj.
        // They are queued in this order, alarm tone first.
        message = handler.obtainMessage(1);
        message.obj = Uri.parse("content://" + context.getApplicationContext().getPackageName() + "/string/preferences/"+ context.getString(R.string.safe_alarm_tone));
        handler.sendMessage(message);

        message = handler.obtainMessage(1);
        message.obj = Uri.parse("content://" + context.getApplicationContext().getPackageName() + "/string/preferences/"+ context.getString(R.string.safe_warning_tone));
        handler.sendMessage(message);
    }
}
