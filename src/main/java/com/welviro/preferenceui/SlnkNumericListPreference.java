/*
 * List preference whose string entry values are stored as ints in a RemotePreferences data store,
 * with a summary that shows the entry label for the current value. setValue parses and persists
 * the string, and onSetInitialValue reads the persisted int back as a string.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferencesupport.AttributeReader;
import preferencesupport.Attrs;
import app.prefs.RemotePreferences;

public class SlnkNumericListPreference extends SlnkListPreference {

  private String value;
  private boolean valueSet;
  private Object defaultValue;
  private boolean remote;

  public SlnkNumericListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    setPreferenceDataStore(new RemotePreferences(getContext(), remote));
    setSummaryProvider(this::resolveSummary);
  }

  private void readAttributes(AttributeSet attrs) {
    AttributeReader reader = new AttributeReader(getContext(), attrs);
    this.defaultValue = reader.getRawValue(Attrs.PREFERENCE_DEFAULT, Attrs.PREFERENCE_DEFAULT_VALUE);
    remote = reader.getBoolean(Attrs.REMOTE_PREFERENCE, Attrs.REMOTE_PREFERENCE_ENABLED, false);
  }

  private CharSequence resolveSummary(Preference p) {
    SlnkNumericListPreference pref = (SlnkNumericListPreference) p;
    final int index = pref.findIndexOfValue(pref.getValue());
    // When the value matches no entry, the summary falls back to the XML default as text, or to an
    // empty string if there is no default.
    return index >= 0 ? pref.getEntries()[index] : defaultValue != null ? defaultValue.toString() : "";
  }

  @Override
  public void setValue(String value) {
    final boolean changed = !TextUtils.equals(this.value, value);
    // The first call always persists, even if the value is unchanged; later calls persist only
    // when the value differs, and only a change notifies listeners.
    if (changed || !valueSet) {
      this.value = value;
      valueSet = true;
      // Integer.parseInt throws NumberFormatException for a non-numeric or null value, so every
      // entry value must be an integer string.
      persistInt(Integer.parseInt( value ));
      if (changed) {
        notifyChanged();
      }
    }
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Example: with a default of "3" and nothing stored, getPersistedInt(3) returns 3 and
    // setValue("3") runs; the cast requires the default to be a String.
    String defaultString = defaultValue != null ? (String) defaultValue : "0";
    setValue(String.valueOf(getPersistedInt(Integer.parseInt(defaultString))));
  }

  @Override
  public String getValue() {
    return value;
  }
}
