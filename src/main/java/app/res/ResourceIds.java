/*
 * Exposes one string resource identifier, copied from the generated resource class.
 */
package app.res;

public final class ResourceIds {
  public static final int resourceId;

  static {
    resourceId = com.cisco.emergency.R.string.action_settings;
  }
}
