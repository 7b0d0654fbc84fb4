/*
 * Wipes secret characters in place, so the array no longer holds them once the caller is done.
 */
package app.security;

import java.util.Arrays;

/** Helpers for secret character data. */
public final class SecureStringUtils {
  private SecureStringUtils() {
  }

  /** Overwrites the characters with zeros; a null array is ignored. */
  public static void clear(char[] chars) {
    if (chars != null) {
      Arrays.fill(chars, '\0');
    }
  }
}
