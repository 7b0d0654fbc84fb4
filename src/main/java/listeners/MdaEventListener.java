/*
 * Single-method callback that receives each event already mapped to an MdaEventType.
 */
package listeners;

import types.MdaEventType;

/** Receives identity-service events on the main thread. */
public interface MdaEventListener {
    void onEvent(MdaEventType eventType);
}
