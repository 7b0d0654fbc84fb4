package app.mda;

import listeners.MdaClientListener;
import exceptions.MdaException;
import session.MdaSession;

import java.util.UUID;

/**
 * Public entry point to the identity service. Call connect and wait for the listener's onConnected
 * before openSession, createSession or closeSession. The real client throws MdaException from
 * these calls while it is not connected.
 */
public interface MdaClient {

    /**
     * Returns true if already connected to the <code>MdaIdentityService</code>
     *
     * @return true if connected, false if not
     */
    boolean isConnected();

    /**
     * Activates the given Critical Alarm session and creates a session object for it.
     *
     * @param activeSessionUuid session UUID
     * @return session associated with the active session
     * @throws MdaException if session can't be created
     */
    MdaSession createSession(UUID activeSessionUuid) throws MdaException;

    /**
     * @param mdaClientListener listener which will receive connectivity change events
     */
    void connect(MdaClientListener mdaClientListener);

    /**
     * Closes the session
     *
     * @param sessionUUID session UUID
     * @throws MdaException if session can't be closed
     */
    void closeSession(UUID sessionUUID) throws MdaException;

    /**
     * Opens a new session with MdaIdentityService, this session is to be used for associating with Critical Alarm commands
     *
     * @return UUID of new Session
     * @throws MdaException if session can't be opened
     */
    UUID openSession() throws MdaException;

    /**
     * Disconnects from MDA.
     */
    void disconnect();
}
