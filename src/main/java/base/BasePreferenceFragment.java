/*
 * Sets a RemotePreferences data store on the preference manager when the screen is created. Rows
 * without a store of their own read and write through it, and subclasses react to stored changes
 * in onPreferenceChanged.
 */
package base;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.prefs.RemotePreferences;

/**
 * Preference screen whose rows store their values in the app's settings store, unless a row sets
 * its own store. Subclasses add their rows in onCreate.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    getPreferenceManager().setPreferenceDataStore(new RemotePreferences(requireContext(), false));
  }

  /**
   * Called by the hosting PreferenceListener after a row of this screen stored a new value.
   */
  public abstract void onPreferenceChanged(String preferenceKey, Object newValue);
}
