/*
 * Sticky service that logs device and build details when created. On each start command it starts
 * SlnkSafeService with the start action if SafeSettings has panic or SAFE enabled. Binding is not
 * supported.
 */
package com.welviro.SlnkSafe;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.settings.core.SafeSettings;
import logging.Logger;

import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SafeMonitorService extends Service {
    // Logging
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private SafeSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = SafeSettings.getInstance();
        // Logging that the app has started
        Logger.info("SlnkSafe", TAG, "onCreate", "Android version: " + Build.DISPLAY);
        // Formatted in GMT, so the logged build date reads the same on every device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Logger.info("SlnkSafe", TAG, "onCreate", "Build version: 25.0.88584-oem, built on: " + sdf.format(BuildInfo.buildDate) +" GMT");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is used only as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // restart the SlnkSafe service if panic or SAFE is enabled
        if (settings.isPanicEnabled() || settings.isSafeEnabled()) {
            Intent startSafeService = new Intent(getApplicationContext(), SlnkSafeService.class);
            startSafeService.setAction("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE");
            startService(new Intent(startSafeService));
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
