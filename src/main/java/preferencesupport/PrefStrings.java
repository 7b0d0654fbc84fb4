/*
 * String resource ids for the secret-preferences views, kept together here. They are plain ids, so
 * each text is looked up through a Context's resources when shown.
 */
package preferencesupport;

import com.cisco.emergency.R;

/**
 * Texts shown by the preference views.
 */
public final class PrefStrings {
  public static final int SECRET_PREFS_COUNTDOWN = R.string.secret_prefs_countdown;
  public static final int SECRET_PREFS_REMAINING = R.string.secret_prefs_remaining;
  public static final int SECRET_PREFS_EXPOSED = R.string.secret_prefs_exposed;
  public static final int SECRET_PREFS_EXPOSE_ACTION = R.string.secret_prefs_expose_action;
  public static final int SECRET_PREFS_REVEALED = R.string.secret_prefs_revealed;

  private PrefStrings() {
  }
}
