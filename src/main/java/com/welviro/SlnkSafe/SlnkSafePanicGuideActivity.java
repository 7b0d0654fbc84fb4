/*
 * Shows the panic guide text from the intent's EXTRA_TEXT as a centred custom toast, turning the
 * screen on and showing over the lock screen, then finishes at once. If the intent or the text is
 * missing, the error is logged and the activity finishes without showing anything.
 */
package com.welviro.SlnkSafe;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import logging.Logger;
import com.cisco.emergency.R;

import java.lang.invoke.MethodHandles;

public class SlnkSafePanicGuideActivity extends Activity {
	// Logging
	private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    
	/**
	 * LENGTH_LONG is applied to the toast through setDuration below.
	 */
	int toastDuration = Toast.LENGTH_LONG;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent =  getIntent();
        if (intent == null) {
            Logger.error("SlnkSafe", TAG, "onCreate", " intent is null");
            finish();
            return;
        }
        String guideMsg = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (guideMsg == null) {
            Logger.error("SlnkSafe", TAG, "onCreate", "guideMsg is null");
            finish();
            return;
        }
        // Allows display over the lock screen and turns the screen on for as long as the activity
        // is alive.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With a null callback, the outcome of the dismissal request is not observed.
        km.requestDismissKeyguard(this, null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        LayoutInflater inflater = getLayoutInflater();
        // The inflated layout becomes the toast's view, with the guide text set on its textToShow
        // field.
        View layout = inflater.inflate(R.layout.panic_guide, findViewById(R.id.panic_guide_layout));
        
        TextView text = layout.findViewById(R.id.textToShow);
        text.setText(guideMsg);

        // Uses the application context; the shown toast stays on screen after this activity
        // finishes just below.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(toastDuration);
        toast.setView(layout);
        toast.show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
