/*
 * Holds the divider row's layout resource id so preference code refers to it through one constant.
 */
package preferencesupport;

import com.cisco.emergency.R;

/**
 * Layouts of the preference rows.
 */
public final class Layouts {
  public static final int DIVIDER = R.layout.slnk_preference_divider;

  private Layouts() {
  }
}
