/*
 * Switch row built like SlnkListPreference: no icon space, a RemotePreferences store whose remote
 * flag comes from app:remotePreferenceEnabled, and the shared row style applied on every bind.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import app.prefs.RemotePreferences;
import preferencesupport.AttributeReader;
import preferencesupport.Attrs;

/**
 * On/off row whose value is stored through RemotePreferences, remotely when the XML asks for it.
 */
public class SlnkSwitchPreference extends SwitchPreferenceCompat {

  public SlnkSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setIconSpaceReserved(false);
    // The attribute may be a literal boolean or a bool resource reference. AttributeReader
    // resolves either, and a missing attribute gives false.
    boolean remote = new AttributeReader(context, attrs)
        .getBoolean(Attrs.REMOTE_PREFERENCE, Attrs.REMOTE_PREFERENCE_ENABLED, false);
    setPreferenceDataStore(new RemotePreferences(getContext(), remote));
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    PreferenceUiUtils.applyRowStyle(holder.itemView);
  }
}
