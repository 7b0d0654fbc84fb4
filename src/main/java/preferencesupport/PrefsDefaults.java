/*
 * Resource ids for preference defaults: the androidx theme attribute that dialog preferences use
 * for their style, and the XML of the settings' shipped values.
 */
package preferencesupport;

import com.cisco.emergency.R;

/**
 * Default resources of the preferences.
 */
public final class PrefsDefaults {
  /** Default style attribute of the dialog preferences. */
  public static final int DIALOG_STYLE = androidx.preference.R.attr.dialogPreferenceStyle;

  /** The settings' shipped default values, read by PreferenceHelper at first use. */
  public static final int VALUES = R.xml.settings_defaults;

  private PrefsDefaults() {
  }
}
