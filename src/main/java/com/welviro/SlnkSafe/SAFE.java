/*
 * Application class that stores the application context for static use. Only in the main app
 * process does it go on to register a user-unlocked receiver, start SlnkSafeService when panic or
 * SAFE is enabled, start SafeMonitorService, and hand the legacy QR keys to PreferenceHelper.
 * Other processes stop after storing the context.
 */
package com.welviro.SlnkSafe;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.settings.core.ProcessUtils;
import app.settings.core.SafeSettings;
import logging.Logger;
import com.cisco.emergency.R;
import com.welviro.preferenceui.PreferenceHelper;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;

public class SAFE extends Application {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Static so code without a Context, such as NativeSafeSensors, can broadcast; null until
     * onCreate runs.
     */
    private static Context appContext;
    private SafeSettings settings;
    private ToneUriReceiver receiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("SlnkSafe", TAG, "onCreate", "SAFE starting");
        appContext = getApplicationContext();
        String currentProcess = ProcessUtils.getCurrentProcessName();
        // Compared against the app's main process name; secondary processes skip the receiver, the
        // services and the preference setup.
        if (!currentProcess.equals("com.cisco.emergency")) {
            Logger.debug("SlnkSafe", TAG, "onCreate", "Not initializing data for process: " + currentProcess);
            return;
        }
        IntentFilter toneUriFilter = new IntentFilter();
        // The receiver is registered for ACTION_USER_UNLOCKED only.
        toneUriFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        receiver = new ToneUriReceiver();
        registerReceiver(receiver, toneUriFilter);

        settings =  SafeSettings.getInstance();
        if (settings.isPanicEnabled() || settings.isSafeEnabled()) {
            Intent startSafeService = new Intent(this, SlnkSafeService.class);
            startSafeService.setAction("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE");
            startService(new Intent(startSafeService));
        }
        // The sticky monitor restarts SlnkSafeService whenever the system restarts it.
        startService(new Intent(this, SafeMonitorService.class));
        String[] oldKeys = getResources().getStringArray(R.array.oldQr2Keys);
        PreferenceHelper.getInstance(this).setLegacyKeys(Arrays.asList(oldKeys));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Null in non-main processes, where nothing was registered.
        if(receiver != null)
            unregisterReceiver(receiver);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
