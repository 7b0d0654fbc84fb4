/*
 * Read-only handle whose only state is the session id the service gave on activation.
 */
package session;

import java.util.UUID;

/** An activated Critical Alarm session of the identity service. */
public interface MdaSession {
    UUID getSessionId();
}
