/*
 * Every getter returns the default when the attribute set is null. For booleans and ints it then
 * checks for a resource reference and reads that resource's value; otherwise it takes the literal
 * value from the XML. For example, app:flag="@bool/x" yields that resource's boolean, while
 * app:flag="true" yields true.
 */
package preferencesupport;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reads single attributes of an inflated XML element by namespace and name, the way
 * AttributeSet's getAttribute*Value methods do. Boolean and integer values may also be resource
 * references, which are resolved. A null attribute set gives the defaults.
 */
public class AttributeReader {
  private final Context context;
  private final AttributeSet attrs;

  public AttributeReader(Context context, AttributeSet attrs) {
    this.context = context;
    this.attrs = attrs;
  }

  /**
   * @return The attribute's text as written in the XML, or null when it is absent.
   */
  public Object getRawValue(String namespace, String name) {
    return attrs == null ? null : attrs.getAttributeValue(namespace, name);
  }

  public boolean getBoolean(String namespace, String name, boolean defaultValue) {
    if (attrs == null) {
      return defaultValue;
    }
    // Zero serves as the "no reference" marker because no valid resource id is 0. A literal value
    // also gives 0 here and so goes to the literal branch.
    int resId = attrs.getAttributeResourceValue(namespace, name, 0);
    return resId != 0 ? context.getResources().getBoolean(resId)
        : attrs.getAttributeBooleanValue(namespace, name, defaultValue);
  }

  public int getInt(String namespace, String name, int defaultValue) {
    if (attrs == null) {
      return defaultValue;
    }
    int resId = attrs.getAttributeResourceValue(namespace, name, 0);
    return resId != 0 ? context.getResources().getInteger(resId)
        : attrs.getAttributeIntValue(namespace, name, defaultValue);
  }

  public int getResourceId(String namespace, String name, int defaultValue) {
    // Unlike the other getters, this returns the reference itself without resolving it.
    return attrs == null ? defaultValue : attrs.getAttributeResourceValue(namespace, name, defaultValue);
  }
}
