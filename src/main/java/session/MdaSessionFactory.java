/*
 * Builds each session as an anonymous MdaSession that captures the id. equals is not overridden,
 * so two sessions with the same id are still different objects.
 */
package session;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.UUID;

/** Creates the session object for a Critical Alarm session that the service has activated. */
public final class MdaSessionFactory {
    private MdaSessionFactory() {
    }

    public static MdaSession create(final UUID sessionId, Context context) {
        if (sessionId == null) {
            // Both checks throw java.security.InvalidParameterException, which is unchecked, so
            // callers are not forced to catch it.
            throw new InvalidParameterException("sessionId parameter is null");
        }
        if (context == null) {
            throw new InvalidParameterException("context parameter is null");
        }
        return new MdaSession() {
            @Override
            public UUID getSessionId() {
                return sessionId;
            }

            @Override
            public String toString() {
                return "MdaSession{" + sessionId + "}";
            }
        };
    }
}
