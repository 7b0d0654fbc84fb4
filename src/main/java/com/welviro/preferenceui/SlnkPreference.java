/*
 * Plain settings row that reserves no icon space and restyles its bound view through
 * PreferenceUiUtils.applyRowStyle after the base class has filled it.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Plain row of the settings screens, without reserved icon space.
 */
public class SlnkPreference extends Preference {

  public SlnkPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setIconSpaceReserved(false);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Runs after super, so the style is applied on top of the base binding each time a recycled
    // view is bound.
    PreferenceUiUtils.applyRowStyle(holder.itemView);
  }
}
