/*
 * Toolbar subclass that adds no behaviour and has only the two-argument constructor used by layout
 * inflation.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar of the settings screens; the hosting activity makes it its action bar.
 */
public class SlnkToolbar extends Toolbar {

  public SlnkToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
