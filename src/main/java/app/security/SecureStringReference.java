/*
 * Phantom reference that carries a character buffer; release removes it from the shared static
 * set, passes the buffer to SecureStringUtils.clear, then drops it.
 */
package app.security;

import java.lang.ref.PhantomReference;
import java.util.HashSet;
import java.util.Set;

class SecureStringReference extends PhantomReference<Object> {
  private static Set<SecureStringReference> references = new HashSet<SecureStringReference>();

  private char[] chars;

  void release() {
    references.remove(this);
    SecureStringUtils.clear(chars);
    chars = null;
  }

  protected SecureStringReference() {
    super(null, null);
  }
}
