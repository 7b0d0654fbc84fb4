/*
 * Settings screen that inflates the motion-sensor preference layout on creation; its
 * onPreferenceChanged is empty, so changes trigger nothing here.
 */
package app.settings.ui;

import android.os.Bundle;

import app.settings.base.SettingsFragment;

public class MotionSensorFragment extends SettingsFragment {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.addPreferencesFromResource(com.cisco.emergency.R.xml.motion_sensor_configuration);
  }

  @Override public void onPreferenceChanged(String key, Object value) {

  }
}
