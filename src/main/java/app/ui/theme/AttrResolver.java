/*
 * Reads theme attributes in three ways: through the context's theme into a TypedValue, by
 * attribute name under a chosen theme style, or through a view's context. Each TypedArray is
 * recycled in a finally block, so it is released even when getColor throws.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

public final class AttrResolver {

  private AttrResolver() {
  }

  /**
   * Returns the theme's value for the attribute, or null when the theme does not set it.
   */
  public static TypedValue resolveAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs set to true, references are followed, so the value holds the final resource
    // data.
    return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
  }

  /**
   * Looks the attribute up by name in the app's package, then reads it as a colour from the given
   * theme style. A missing attribute or value gives 0.
   */
  public static int resolveColorAttr(Context context, int theme, String attrName) {
    int attr = context.getResources().getIdentifier(attrName, "attr", context.getPackageName());
    // getIdentifier returns 0 for an unknown name, so in that case the theme is never queried.
    if (attr == 0) {
      return 0;
    }
    TypedArray array = new ContextThemeWrapper(context, theme).obtainStyledAttributes(new int[] {attr});
    try {
      return array.getColor(0, 0);
    } finally {
      array.recycle();
    }
  }

  /**
   * Reads the attribute as a colour from the view's theme; 0 when the theme does not set it.
   */
  public static int resolveViewColorAttr(View view, int attr) {
    TypedArray array = view.getContext().obtainStyledAttributes(new int[] {attr});
    try {
      return array.getColor(0, 0);
    } finally {
      array.recycle();
    }
  }
}
