/*
 * Static color utilities on top of ColorUtils and the theme attribute resolver: scaling alpha,
 * blending a foreground over a background, resolving theme or view colors, and testing lightness.
 */
package app.ui.colors;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import app.ui.theme.AttrResolver;

public class ColorHelper {
  public static int withAlpha(int color, int alpha) {
    // Scales the existing alpha instead of replacing it: alpha 128 on an opaque color gives 128,
    // on alpha 128 gives 128*128/255 = 64.
    return ColorUtils.setAlphaComponent(color, alpha * Color.alpha(color) / 255);
  }

  public static int getThemeColor(Context context, int attr, int defaultColor) {
    TypedValue value = AttrResolver.resolveAttribute(context, attr);
    // Falls back only on a null result; otherwise the raw data field is taken as the color.
    return value != null ? value.data : defaultColor;
  }

  public static int blend(int backColor, int foreColor, float value) {
    // value scales foreground opacity before compositing: 0 leaves the background, 1 keeps the
    // foreground's alpha, 0.5 on opaque gives round(127.5) = 128.
    return compositeOver(backColor, ColorUtils.setAlphaComponent(foreColor, Math.round(Color.alpha(foreColor) * value)));
  }

  public static int blendViewColors(View view, int backAttr, int foreAttr, float value) {
    int backColor = resolveViewColor(view, backAttr);
    int foreColor = resolveViewColor(view, foreAttr);
    return blend(backColor, foreColor, value);
  }

  public static int getAttrColor(Context context, int theme, String attrName) {
    return AttrResolver.resolveColorAttr(context, theme, attrName);
  }

  public static int resolveViewColor(View view, int attr) {
    return AttrResolver.resolveViewColorAttr(view, attr);
  }

  public static int getViewColor(View view, int attr, int defaultColor) {
    return getThemeColor(view.getContext(), attr, defaultColor);
  }

  public static boolean isLight(int color) {
    // Only the exact value zero counts as transparent and returns false; otherwise luminance above
    // 0.5 means light.
    return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5;
  }

  public static int compositeOver(int background, int foreground) {
    // Swaps arguments into ColorUtils' foreground-first order.
    return ColorUtils.compositeColors(foreground, background);
  }
}
