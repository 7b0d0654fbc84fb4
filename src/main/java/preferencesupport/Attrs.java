/*
 * Namespace and name pairs for AttributeReader calls: a group's namespace constant goes in as the
 * first argument and one of its name constants as the second. The android group names the
 * framework attribute defaultValue. The other groups use the res-auto namespace, so their names
 * must match the app's declared attrs.
 */
package preferencesupport;

/**
 * Namespaces and names of the XML attributes that the preference rows read through
 * AttributeReader. The app's own attributes are declared in res/values/attrs.xml.
 */
public final class Attrs {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";
  /**
   * res-auto is the namespace the build gives the app's own attributes, whatever the package name.
   */
  private static final String APP = "http://schemas.android.com/apk/res-auto";

  /** android:defaultValue */
  public static final String PREFERENCE_DEFAULT = ANDROID;
  public static final String PREFERENCE_DEFAULT_VALUE = "defaultValue";

  /** app:remotePreferenceEnabled: the row reads and writes through the hosting activity. */
  public static final String REMOTE_PREFERENCE = APP;
  public static final String REMOTE_PREFERENCE_ENABLED = "remotePreferenceEnabled";

  public static final String SLNK_PREFERENCE = APP;
  public static final String SLNK_PREFERENCE_ICON_TINT_RES = "iconTintRes";
  public static final String SLNK_PREFERENCE_ICON_TINT_ATTR = "iconTintAttr";
  public static final String SLNK_PREFERENCE_RINGTONE_TYPE = "ringtoneType";

  public static final String SLNK_DIALOG_PREFERENCE = APP;
  public static final String SLNK_DIALOG_PREFERENCE_TINT_ENABLED = "dialogTintEnabled";
  public static final String SLNK_DIALOG_PREFERENCE_ICON_TINT_ENABLED = "iconTintEnabled";

  public static final String SECRET_PREFS_IMAGE_VIEW = APP;
  public static final String SECRET_PREFS_IMAGE_VIEW_ANCHOR = "secretPrefsAnchor";

  private Attrs() {
  }
}
