/*
 * List row that reserves no icon space and restyles its bound view with the shared row style. At
 * construction, app:remotePreferenceEnabled (false when absent) decides the remote flag of the
 * RemotePreferences store that holds its value.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import app.prefs.RemotePreferences;
import preferencesupport.AttributeReader;
import preferencesupport.Attrs;

/**
 * List row whose value is stored through RemotePreferences, remotely when the XML asks for it.
 */
public class SlnkListPreference extends ListPreference {

  public SlnkListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setIconSpaceReserved(false);
    boolean remote = new AttributeReader(context, attrs)
        .getBoolean(Attrs.REMOTE_PREFERENCE, Attrs.REMOTE_PREFERENCE_ENABLED, false);
    // The data store takes the place of SharedPreferences for this row, so every read and write of
    // its value goes through RemotePreferences.
    setPreferenceDataStore(new RemotePreferences(getContext(), remote));
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    PreferenceUiUtils.applyRowStyle(holder.itemView);
  }
}
