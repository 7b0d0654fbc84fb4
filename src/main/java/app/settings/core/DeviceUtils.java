/*
 * Checks whether a phone number string can be dialled.
 */
package app.settings.core;

public class DeviceUtils {
  /**
   * A dialable number holds digits, '*' or '#', with an optional leading '+'; spaces, dashes, dots
   * and brackets between them are ignored. Null, blank and anything else is invalid.
   */
  public static boolean isInvalidNumber(String number) {
    // For example, "+1 (555) 010-99" strips to "+155501099" and is valid, while "" and "12a" are
    // invalid.
    return number == null || !number.replaceAll("[\\s.()-]", "").matches("\\+?[0-9*#]+");
  }
}
