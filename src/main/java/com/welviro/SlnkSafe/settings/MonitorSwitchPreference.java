/*
 * Shows a non-cancelable "please wait" progress dialog whenever the switch is clicked, lets the
 * inherited click toggle the setting, and then dismisses the dialog from a handler one second
 * later.
 */
package com.welviro.SlnkSafe.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.cisco.emergency.R;
import com.welviro.preferenceui.SlnkSwitchPreference;

public class MonitorSwitchPreference extends SlnkSwitchPreference {

    public MonitorSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait_applying_setting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        super.onClick();

        Handler handler = new Handler();
        handler.postDelayed(() -> {
        // The dialog is dismissed only if it is still showing, so one that already closed during
        // the one-second delay is left alone.
        if(progressDialog.isShowing()){
          progressDialog.dismiss();
        }
        }, 1000);
    }
}
