/*
 * Image view that reveals hidden preferences after a long press. Holding the view runs a
 * once-per-second tick, which counts down in toasts over the last seconds and then shows a
 * snackbar whose action marks the preferences exposed through PreferenceHelper. The touch listener
 * is attached only when the helper is not dismissed and the app's package is in the allowed list.
 * A Timer thread posts each tick to the Handler created with the view, so ticks run on that thread
 * rather than on the timer's. Releasing, cancelling or detaching the view stops the timer and
 * resets the count.
 */
package com.welviro.preferenceui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.views.SlnkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import preferencesupport.AttributeReader;
import preferencesupport.Attrs;
import preferencesupport.PrefStrings;

public class SlnkExposeSecretPrefsImageView extends SlnkImageView {
    /**
     * The expose message arrives with the tenth tick, about nine seconds after the press, because
     * the first tick fires at once.
     */
    private final int secretTickCount = 10;
    private final int revealThreshold = 5;
    /**
     * Id of the view that snackbars attach to, looked up in the hosting activity; it stays 0 when
     * the secret is not enabled or the attribute is absent.
     */
    int anchorViewId;
    private Timer timer;
    private Handler handler = new Handler();
    private Toast toast;
    private int tickCount = 0;
    private Activity activity;

    private Runnable tickRunnable = this::onTick;

    public SlnkExposeSecretPrefsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }
  
    /**
     * With secretTickCount 10 and revealThreshold 5, ticks 5 to 9 show countdowns 5 down to 1. Tick
     * 10 (remaining 0) shows the expose message, and tick 11 stops the timer and resets the count.
     */
    private void onTick() {
      tickCount++;
      int remainingCount = secretTickCount - tickCount;
      if (remainingCount < 0) {
        cancelCountdown();
      } 
      else if (remainingCount > 0 && remainingCount <= revealThreshold) {
        notifyRemainingSeconds(remainingCount);
      } 
      else if (remainingCount == 0) {
        notifyExposeSettings();
      }
    }
  
    private void readAttributes(AttributeSet attrs) {
      // Casting the context to Activity means this view must be inflated with an Activity context.
      activity = (Activity) getContext();
      AttributeReader reader = new AttributeReader(getContext(), attrs);
      // Without this check passing, no touch listener is installed and the view behaves as a plain
      // image.
      if (shouldShowSecret()) {
        anchorViewId = reader.getResourceId(Attrs.SECRET_PREFS_IMAGE_VIEW, Attrs.SECRET_PREFS_IMAGE_VIEW_ANCHOR, 0);
        setOnTouchListener(new ExposeTouchListener());
      }
    }
  
    private boolean shouldShowSecret() {
      PreferenceHelper helper = PreferenceHelper.getInstance(getContext());
      if (helper.isDismissed()) {
        return false;
      }
      return isAllowedPackage();
    }
  
    private void onExposeActionClick(PreferenceHelper helper, Context context, View view) {
        // Once marked exposed, later expose messages show the exposed text with no action button,
        // and countdown toasts stop.
        helper.setExposed(true);
        Snackbar.make(activity.findViewById(anchorViewId),
          context.getString(PrefStrings.SECRET_PREFS_REVEALED), Snackbar.LENGTH_LONG).show();
    }
  
    private void showToast(String text) {
      // A single Toast is reused and retitled, so each countdown step replaces the previous text
      // instead of queueing another toast.
      if (toast == null) {
        toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
      }
      toast.setText(text);
      toast.show();
    }
  
    private void notifyExposeSettings() {
      Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyExposeSettings: secret menu discovered!!");
  
      Context context = getContext();
      PreferenceHelper helper = PreferenceHelper.getInstance(context);
      boolean isExposed = helper.isExposed();
      String message = isExposed ? context.getString(PrefStrings.SECRET_PREFS_EXPOSED)
          : context.getString(PrefStrings.SECRET_PREFS_REMAINING);
  
      // With no anchor id, nothing is shown and the last countdown toast is not cancelled.
      if (anchorViewId != 0) {
        Snackbar snackbar = Snackbar.make(this.activity.findViewById(anchorViewId), message,
            Snackbar.LENGTH_LONG);
        if (!isExposed) {
          snackbar.setAction(context.getString(PrefStrings.SECRET_PREFS_EXPOSE_ACTION),
              view -> onExposeActionClick(helper, context, view));
        }
        snackbar.show();
        if (toast != null) {
          toast.cancel();
        }
      }
    }
  
    private void notifyRemainingSeconds(int remainingCount) {
      Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyRemainingSeconds: remainingCount: " + remainingCount);
      Context context = getContext();
      String text = context.getString(PrefStrings.SECRET_PREFS_COUNTDOWN, remainingCount);
      // Once the preferences are exposed, countdown toasts are suppressed, even though the text
      // was already built.
      if (PreferenceHelper.getInstance(context).isExposed()) {
        return;
      }
      this.activity.runOnUiThread(() -> showToast(text));
    }
  
    private void startCountdown() {
      // Cancelling first means a repeated ACTION_DOWN never leaves two timers posting ticks, and
      // it restarts the count from zero.
      cancelCountdown();
      timer = new Timer();
      // A delay of 0 and a period of 1000 ms make the first tick fire immediately and each later
      // tick one second apart.
      timer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          handler.post(tickRunnable);
        }
      }, 0, 1000);
    }
  
    private void cancelCountdown() {
      // Removing queued tick callbacks stops a tick the timer has already posted from running
      // after cancellation.
      this.handler.removeCallbacks(this.tickRunnable);
      if (this.timer != null) {
        this.timer.cancel();
        this.timer.purge();
      }
      this.tickCount = 0;
    }
  
    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Stops the timer when the view leaves the window, so it no longer posts ticks to a detached
      // view.
      cancelCountdown();
    }
  
    protected class ExposeTouchListener implements OnTouchListener {
  
      @Override
      public boolean onTouch(View v, MotionEvent me) {
        switch (me.getAction()) {
        case MotionEvent.ACTION_DOWN:
          startCountdown();
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          cancelCountdown();
          break;
        }
        // Consuming every event keeps ACTION_UP and ACTION_CANCEL coming to this listener; other
        // actions, such as ACTION_MOVE, are ignored.
        return true;
      }
    }
  
    private boolean isAllowedPackage() {
      return AllowedPackage.listPackageNames().contains(getContext().getPackageName());
    }
  
    /**
     * The app's own package name must match one of these names exactly for the secret to be
     * enabled.
     */
    private enum AllowedPackage {
  
      BIZPHONE("com.welviro.phone"), 
      PTT("com.welviro.slnkptt"), 
      AMIE("com.welviro.amieagent"), 
      SLNK_DEVICE_SETTINGS("com.welviro.slnkdevicesettings"), 
      CISCO_DEVICE_SETTINGS("com.cisco.customsettings"),
      VQO("com.welviro.slnkvqo");

      AllowedPackage(String pkgName) {
        packageName = pkgName;
      }
  
      private final String packageName;
  
      String getPackageName() {
        return packageName;
      }
  
      static List<String> listPackageNames() {
        List<String> packageNames = new ArrayList<>();
        for (AllowedPackage pkg : AllowedPackage.values()) {
          packageNames.add(pkg.getPackageName());
        }
        return packageNames;
      }
    }
  }
