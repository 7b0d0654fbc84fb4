/*
 * Hosts the settings screens. onCreate inflates the layout, keeps a reference to the toolbar and
 * places SafeSettingsFragment in the content container, which nested screens later replace. Back
 * and the toolbar's Up arrow pop one back-stack entry when there is one and otherwise fall through
 * to the default back behaviour. setToolbarTitle lets the fragments retitle the shared toolbar.
 */
package com.welviro.SlnkSafe.settings;

import android.os.Bundle;

import base.PreferenceListener;

import com.cisco.emergency.R;
import com.welviro.preferenceui.views.SlnkToolbar;

public class SettingsActivity extends PreferenceListener {

  private SlnkToolbar toolbar;

  @Override
  public boolean onSupportNavigateUp() {
    // The toolbar's Up arrow acts as back: a nested screen returns to the root screen.
    onBackPressed();
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public int getRootLayoutId() {
    return R.id.settings_root_layout;
  }

  @Override
  public void onBackPressed() {
    if(getFragmentManager().getBackStackEntryCount() > 0){
      getFragmentManager().popBackStack();
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.settings_activity);

    toolbar = findViewById(R.id.setting_activity_toolbar);

    getSupportFragmentManager()
    .beginTransaction()
    .replace(R.id.settings_fragment_content, new SafeSettingsFragment())
    .commit();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Requires onCreate to have run, because toolbar is assigned there.
   */
  protected void setToolbarTitle(String title) {
    toolbar.setTitle(title);
  }

}
