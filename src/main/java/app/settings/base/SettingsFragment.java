/*
 * On each resume, including a return from a deeper screen, copies the preference screen's title to
 * the activity. A missing screen or title leaves the activity title unchanged.
 */
package app.settings.base;

import base.BasePreferenceFragment;

/**
 * A nested settings screen; while shown, the activity's title is the screen's title.
 */
public abstract class SettingsFragment extends BasePreferenceFragment {

  @Override
  public void onResume() {
    super.onResume();
    if (getPreferenceScreen() != null && getPreferenceScreen().getTitle() != null) {
      requireActivity().setTitle(getPreferenceScreen().getTitle());
    }
  }
}
