/*
 * Receives panic button broadcasts and checks the action against a list that holds one accepted
 * action. When panic handling is enabled in settings, a short or long press becomes a start
 * request to the safety service, tagged with a matching action string. Other actions are logged as
 * warnings and dropped. With panic disabled, the key event is only logged.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;
import app.settings.core.SafeSettings;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;

/**
 * Broadcast Receiver for capturing panic button events.
 * Devices send a broadcast and this receiver will forward the events.
 * */
public class PanicButtonReceiver extends BroadcastReceiver
{
	/**
	 * Both lists are checked with contains, so adding an action or press name here widens what
	 * onReceive accepts.
	 */
	private static final List<String>                      panicActions = Arrays.asList("com.apollo.intent.action.PANIC_BUTTON");
    private static final List<String>                      pressEvents  = Arrays.asList("shortpress", "longpress", "keyrelease");
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

	private void startPanicService(Context context, String panicActionEvent)
	{
        Logger.info("SlnkSafe", logTag,  "performPanicEvent", "In a PANIC situation with action : !!!" + panicActionEvent);
        // intent that will start the panic behavior
        final Intent panicIntent = new Intent(context, SlnkSafeService.class);
        // The service tells a short press from a long press only by this action string.
        panicIntent.setAction(panicActionEvent);
        context.startService(panicIntent);
	}

	/**
	 * onReceive().
	 * Entry point for panic button broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        Logger.verbose("SlnkSafe", logTag,  "onReceive", "Entry with " + action);

        final SafeSettings settings = SafeSettings.getInstance();

        if( panicActions.contains(action) ) {
            String keystroke = intent.getStringExtra(Intent.EXTRA_TEXT);
            Logger.verbose("SlnkSafe", logTag,  "onReceive", "Safe Key Event: " + keystroke);
            if( settings.isPanicEnabled() ) {
                // keyrelease passes this check but matches neither branch below, so it starts
                // nothing. A missing extra arrives as null, contains returns false for it, and
                // neither branch runs.
                if( pressEvents.contains(keystroke) && null != keystroke ) {
                    if( keystroke.equalsIgnoreCase("shortpress") )
                        startPanicService(context, "com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED");
                    if( keystroke.equalsIgnoreCase("longpress") )
                        startPanicService(context, "com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED");
                }
            } else {
                Logger.verbose("SlnkSafe", logTag,  "onReceive", "Safe disabled, ignore Key Event: " + keystroke);
            }
        } else {
            Logger.warning("SlnkSafe", logTag,  "onReceive", "Ignoring unhandled event");
        }
	}
}
