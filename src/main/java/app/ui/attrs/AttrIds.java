/*
 * Holds three theme attribute identifiers, assigned once in the static initializer from the
 * generated resource class.
 */
package app.ui.attrs;

public final class AttrIds {
  public static final int panelAttr;
  public static final int dividerAttr;
  public static final int iconAttr;

  static {
    panelAttr = com.cisco.emergency.R.attr.desktop_panel;
    dividerAttr = com.cisco.emergency.R.attr.postit_separator;
    iconAttr = com.cisco.emergency.R.attr.alert_ic;
  }
}
