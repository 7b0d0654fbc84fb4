package app.settings.core;

public class DeviceUtils {
  /**
   * A dialable number holds digits, '*' or '#', with an optional leading '+'. Null, blank and
   * anything else is invalid.
   */
  public static boolean isInvalidNumber(String number) {
    return number == null || !number.trim().matches("\\+?[0-9*#]+");
  }
}
