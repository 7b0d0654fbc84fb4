/*
 * Styling helpers for preference rows and dialogs: title wrapping, icon tints from a color
 * resource or a theme attribute, and a dismiss that tolerates a detached window. themeColor
 * resolves theme colors, following a color resource when the attribute names one and otherwise
 * using the literal color.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;

/**
 * Shared look of the preference rows.
 */
public final class PreferenceUiUtils {

  private PreferenceUiUtils() {
  }

  /**
   * Lets long row titles wrap instead of being cut.
   */
  public static void applyRowStyle(View itemView) {
    TextView title = itemView.findViewById(android.R.id.title);
    if (title != null) {
      title.setSingleLine(false);
    }
  }

  /**
   * Tints the row's icon with a color resource or, without one, a color theme attribute; with
   * neither (both 0) the icon keeps its colors.
   */
  public static void applyIconTint(int tintAttr, int tintRes, View itemView) {
    ImageView icon = itemView.findViewById(android.R.id.icon);
    Context context = itemView.getContext();
    // Rows without an icon view are left as they are.
    if (icon == null) {
      return;
    }
    // The color resource wins when both are given.
    if (tintRes != 0) {
      icon.setImageTintList(ContextCompat.getColorStateList(context, tintRes));
    } else if (tintAttr != 0) {
      icon.setImageTintList(ColorStateList.valueOf(themeColor(context, tintAttr)));
    }
  }

  /**
   * Tints the dialog's icon with the theme's accent color.
   */
  public static void applyTintEnabled(DialogPreference preference, boolean enabled) {
    Drawable icon = preference.getDialogIcon();
    // With enabled set to false, or with no icon, the dialog icon is left unchanged.
    if (enabled && icon != null) {
      preference.setDialogIcon(tinted(preference.getContext(), icon, androidx.appcompat.R.attr.colorAccent));
    }
  }

  /**
   * Tints the row's icon with the theme's control color.
   */
  public static void applyIconTintEnabled(Preference preference, boolean enabled) {
    Drawable icon = preference.getIcon();
    if (enabled && icon != null) {
      preference.setIcon(tinted(preference.getContext(), icon, androidx.appcompat.R.attr.colorControlNormal));
    }
  }

  /**
   * Dismisses the dialog, ignoring one whose window is already gone.
   */
  public static void dismissQuietly(DialogInterface dialog) {
    if (dialog == null) {
      return;
    }
    try {
      dialog.dismiss();
    } catch (IllegalArgumentException ignored) {
      // The window was detached before the dialog was dismissed.
    }
  }

  private static Drawable tinted(Context context, Drawable icon, int colorAttr) {
    // mutate() gives this icon its own state, so the tint does not spread to other drawables
    // loaded from the same resource.
    Drawable wrapped = DrawableCompat.wrap(icon.mutate());
    DrawableCompat.setTint(wrapped, themeColor(context, colorAttr));
    return wrapped;
  }

  private static int themeColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    // A reference such as @color/x has a resourceId and is read through ContextCompat, which gives
    // a color state list's default color. A literal color has no resourceId, so its data is the
    // color, and an attribute the theme does not set gives 0.
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }
}
