/*
 * Places an emergency call to a given number, and reads the SIP setting on every call to choose
 * between two paths. With SIP on, it broadcasts an outgoing-call request to the phone package from
 * a new background thread. If the speaker is wanted, an audio-termination command follows. With
 * SIP off, it starts the platform's privileged call activity with a tel: URI built from the
 * number.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import logging.Logger;
import logging.SipCommand;
import app.settings.core.SafeSettings;

import java.lang.invoke.MethodHandles;

/**
 *  Responsible for setting up call initiated by Safe
 */
public class EmergencyCaller
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    public EmergencyCaller(CallCallback caller, String number)
    {
        this.callback = caller;
    }

    /**
     *  makeCall() - make the call or send a broadcast according to the SIP setting.
     */
    public void makeCall(final Context context, final String number, boolean speakerOn)
    {
        boolean sipEnabled = SafeSettings.getInstance().isSipEnabled();
        Logger.debug("SlnkSafe", logTag, "makeCall", "- dialNumber: " + number + ". speakerOn: " + speakerOn + ". sipEnabled: " + sipEnabled);
        if(sipEnabled) {
            // The work runs on a new thread so the sleep below never blocks the code that called
            // makeCall. makeCall may therefore return before either broadcast has been sent.
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Intent callIntent = new Intent("cisco.intent.action.NEW_OUTGOING_CALL");
                    callIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
                    callIntent.putExtra("cisco.intent.calltype", "cisco.extra.calltype.emergency");
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setPackage("com.cisco.phone");
                    context.sendBroadcastAsUser(callIntent, Process.myUserHandle(), "cisco.permission.CALL_CONTROL");

                    if (speakerOn) {
                        try {
                            // The audio command goes out only after this four-second pause
                            // following the call request. If the thread is interrupted, the stack
                            // trace is printed and the command is sent at once.
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent audioIntent = new Intent("cisco.intent.action.CALL_CONTROL");
                        audioIntent.putExtra("cisco.intent.extra.command", SipCommand.SIPCMD_SET_AUDIO_TERMINATION.name());
                        audioIntent.putExtra("cisco.intent.extra.soundTerminationRequest", 8);
                        audioIntent.setPackage("com.cisco.phone");

                        context.sendBroadcastAsUser(audioIntent, Process.myUserHandle(), "cisco.permission.CALL_CONTROL");
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();

        } else {
            // Without SIP, the call starts on the calling thread through a platform activity. The
            // new-task flag lets it start from a context that is not an activity, and the exclude
            // flag keeps it out of the recent-apps list.
            final Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
            intent.setData(Uri.fromParts("tel", number, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public interface CallCallback
    {
    }

    private CallCallback callback;
}
