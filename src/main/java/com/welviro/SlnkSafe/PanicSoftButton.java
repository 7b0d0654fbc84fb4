/*
 * Panic button view that turns touches into single-tap, double-tap and long-press callbacks
 * through a GestureDetector, and swaps its background while a finger is down. When disabled it
 * consumes touches without detecting gestures. The owning screen sets the listener; without one,
 * gestures are only logged.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import logging.Logger;
import com.cisco.emergency.R;
import com.welviro.preferenceui.views.StyledButton;

import java.lang.invoke.MethodHandles;

public class PanicSoftButton extends StyledButton {
  private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
  private GestureDetector gestureDetector;
  private OnPanicSoftButtonTapListener listener;

  public PanicSoftButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    gestureDetector = new GestureDetector(context, new GestureListener());
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // Returning true consumes the touch, so a disabled button neither reacts nor passes the event
    // on.
    if (!isEnabled()) {
      return true;
    }

    // The pressed drawable shows only while the finger is down.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      setBackgroundResource(R.drawable.panic_button_bg_pressed);
    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
      setBackgroundResource(R.drawable.panic_button_bg_normal);
    }

    // The detector's result becomes the return value; because onDown returns true, the down is
    // consumed and the rest of the gesture keeps arriving.
    return gestureDetector.onTouchEvent(motionEvent);
  }

  public void setOnPanicSoftButtonTapListener(OnPanicSoftButtonTapListener onPanicSoftButtonTapListener) {
    listener = onPanicSoftButtonTapListener;
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private GestureListener() {}

    @Override
    public boolean onDown(MotionEvent motionEvent) {
      // Claiming the down event lets the detector see the whole gesture and report taps and long
      // presses.
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
      Logger.debug("SlnkSafe", TAG, "onDoubleTap", null);
      if (listener != null) {
        listener.onDoubleTap();
      }

      return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
      super.onLongPress(motionEvent);
      Logger.debug("SlnkSafe", TAG, "onLongPress", null);
      if (listener != null) {
        listener.onLongPress();
      }

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
      Logger.debug("SlnkSafe", TAG, "onSingleTapConfirmed", null);
      if (listener != null) {
        listener.onSingleTap();
      }

      return super.onSingleTapConfirmed(motionEvent);
    }
  }

  static String getLogTag() {
	  return TAG;
  }
  
  static OnPanicSoftButtonTapListener getListener(PanicSoftButton button) {
	  return button.listener;
  }
  
  /**
   * The callbacks carry no arguments, so the listener alone decides what each gesture means.
   */
  interface OnPanicSoftButtonTapListener {
    void onDoubleTap();

    void onLongPress();

    void onSingleTap();
  }
}
