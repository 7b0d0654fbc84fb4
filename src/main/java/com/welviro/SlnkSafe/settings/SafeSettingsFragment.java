/*
 * Root safe-settings screen that inflates the safe_settings preference XML and routes clicks on
 * four configuration entries to nested screens. onCreate attaches one shared click listener to
 * each entry. The listener maps the clicked key to a new fragment, swaps that fragment into the
 * activity's settings content container on the back stack, and copies the entry's title to the
 * toolbar. onResume puts the root title back when this screen returns.
 */
package com.welviro.SlnkSafe.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import base.BasePreferenceFragment;

import com.cisco.emergency.R;

import logging.Logger;

import app.settings.ui.EmergencyCallFragment;
import app.settings.ui.MotionSensorFragment;
import app.settings.ui.PanicButtonFragment;
import app.settings.ui.SafeToneFragment;

public class SafeSettingsFragment extends BasePreferenceFragment {
    private static final String TAG = SafeSettingsFragment.class.getSimpleName();

    /**
     * Resets the toolbar to the root title every time this screen resumes, including on return
     * from a nested screen; the cast requires the host to be SettingsActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.safe_settings));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.safe_settings);
        setHasOptionsMenu(false);

        // findPreference returns null when the XML lacks the key, so each of these four keys must
        // exist in safe_settings, or the listener call on the following line throws.
        Preference motionSensorPreference = findPreference(getResources().getString(R.string.key_motion_sensor_configuration));
        motionSensorPreference.setOnPreferenceClickListener(nestedPreferenceClickListener);

        Preference panicButtonPreference = findPreference(getResources().getString(R.string.key_panic_button_configuration));
        panicButtonPreference.setOnPreferenceClickListener(nestedPreferenceClickListener);

        Preference callPreference = findPreference(getResources().getString(R.string.key_emergency_call_configuration));
        callPreference.setOnPreferenceClickListener(nestedPreferenceClickListener);

        Preference safeTonePreference = findPreference(getResources().getString(R.string.key_safe_tone_configuration));
        safeTonePreference.setOnPreferenceClickListener(nestedPreferenceClickListener);
    }

    /**
     * One listener serves all four entries, so it tells them apart by key, comparing against the
     * same string resources that onCreate used to look them up.
     */
    Preference.OnPreferenceClickListener nestedPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          BasePreferenceFragment nestedFragment = null;

          if (preference.getKey().equals(getResources().getString(R.string.key_motion_sensor_configuration))) {
              nestedFragment = new MotionSensorFragment();
          } else if (preference.getKey().equals(getResources().getString(R.string.key_panic_button_configuration))) {
              nestedFragment = new PanicButtonFragment();
          } else if (preference.getKey().equals(getResources().getString(R.string.key_emergency_call_configuration))) {
              nestedFragment = new EmergencyCallFragment();
          }  else if (preference.getKey().equals(getResources().getString(R.string.key_safe_tone_configuration))) {
              nestedFragment = new SafeToneFragment();
          } else {
            Logger.logDebug("SlnkSafe", getLogTag(), "onNestedPreferenceClickListener", " Click on any key:"+preference.getKey());
          }

          if (nestedFragment != null) {
            SettingsActivity callingActivity = (SettingsActivity) getActivity();
            // Replacing inside settings_fragment_content and adding the transaction to the back
            // stack lets Back or Up pop the nested screen and bring this one back.
            callingActivity.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.settings_fragment_content, nestedFragment)
            .addToBackStack(null)
            .commit();

            callingActivity.setToolbarTitle(preference.getTitle().toString());
          }

          // Returning false reports the click as not handled, so the preference framework
          // continues its own click handling afterwards.
          return false;
        }
    };

    /**
     * Empty: this screen does not react to value changes itself.
     */
    @Override
    public void onPreferenceChanged(String preferenceKey, Object newValue) {

    }

    static String getLogTag() {
        return TAG;
    }
}
