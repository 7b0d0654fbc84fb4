/*
 * Checks the MDA client end to end against IdentityHost. It covers binding through the factory,
 * opening, activating and closing sessions as seen by the service, and operations that wait for a
 * connection and are then run by the manager. It also covers reconnecting after the service dies,
 * the stub client when nothing is installed, the API version gate, malformed session ids,
 * operation timeouts and replacing the listener. Each test builds its own host, which also resets
 * the manager's fields. idle follows each connect because connection callbacks are delivered
 * through the main looper.
 */
package app.mda;

import static app.mda.IdentityHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import exceptions.MdaException;
import types.MdaErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MdaClientTest {

    /**
     * Runs the call and returns the error code of the MdaException it throws; when nothing is
     * thrown, fail raises an AssertionError, so the null return is never reached.
     */
    private static MdaErrorCode failureOf(Call call) {
        try {
            call.run();
        } catch (MdaException e) {
            return e.getErrorCode();
        }
        fail("no MdaException");
        return null;
    }

    private interface Call {
        void run() throws MdaException;
    }

    /**
     * Creates a client through the factory, connects it and idles so the binding completes, then
     * requires exactly one "connected" entry before handing the client back.
     */
    private MdaClient connected(IdentityHost host) {
        MdaClient client = MdaClientFactory.create(host.app);
        IdentityHost.Recorder recorder = new IdentityHost.Recorder();
        client.connect(recorder);
        idle();
        assertEquals(Arrays.asList("connected"), recorder.log);
        return client;
    }

    @Test
    public void sessionsOpenActivateAndCloseAtTheService() throws Exception {
        IdentityHost host = new IdentityHost(true);
        MdaClient client = connected(host);
        assertTrue(client instanceof MdaClientImpl);

        // openSession only opens the session at the service; createSession with the same id is
        // what makes it active.
        UUID id = client.openSession();
        assertTrue(host.service.isOpen(id));
        assertFalse(host.service.isActive(id));
        assertEquals(id, client.createSession(id).getSessionId());
        assertTrue(host.service.isActive(id));
        client.closeSession(id);
        assertFalse(host.service.isOpen(id));
        // The service's own answer for a session it does not know.
        assertEquals(MdaErrorCode.failure, failureOf(() -> client.createSession(id)));
    }

    @Test
    public void operationRunsOnConnectAndReconnectsAfterServiceDies() throws Exception {
        IdentityHost host = new IdentityHost(true);
        List<UUID> opened = new ArrayList<>();
        // The operation is executed before any connection exists; it runs once idle delivers the
        // connection, so exactly one session is opened.
        host.manager.createOperation(c -> opened.add(c.openSession())).execute();
        idle();
        assertEquals(1, opened.size());
        assertTrue(host.service.isOpen(opened.get(0)));

        // With the package still installed, the lost connection is followed by a reconnect, so the
        // client reports connected again.
        host.killService();
        assertTrue(host.manager.getClient().isConnected());

        // After the package is removed, the same disconnect leaves the client unconnected.
        host.uninstall();
        host.killService();
        assertFalse(host.manager.getClient().isConnected());
    }

    @Test
    public void noServiceGivesStubClientThatFails() throws Exception {
        IdentityHost host = new IdentityHost(false);
        MdaClient client = MdaClientFactory.create(host.app);
        // No installed package makes the factory return the StubMdaClient. Its connect reports
        // noServiceProviderInstalled, and its calls fail with the generic failure code.
        assertTrue(client instanceof StubMdaClient);
        IdentityHost.Recorder recorder = new IdentityHost.Recorder();
        client.connect(recorder);
        idle();
        assertEquals(Arrays.asList("failed:noServiceProviderInstalled"), recorder.log);
        assertEquals(MdaErrorCode.failure, failureOf(client::openSession));

        List<MdaErrorCode> failures = new ArrayList<>();
        // The manager reports mdaIsNotInstalled without running the block and before any idle, so
        // the failure callback is called during execute itself.
        host.manager.createOperation(c -> fail("ran")).setFailureCallback(failures::add).execute();
        assertEquals(Arrays.asList(MdaErrorCode.mdaIsNotInstalled), failures);
    }

    @Test
    public void apiVersionBelowFourIsNotAvailable() throws Exception {
        IdentityHost host = new IdentityHost(true);
        // Version 3 is below 4, so both session calls fail with apiNotAvailable even though the
        // connection itself succeeded.
        host.service.setApiVersion(3);
        MdaClient client = connected(host);
        assertEquals(MdaErrorCode.apiNotAvailable, failureOf(client::openSession));
        assertEquals(MdaErrorCode.apiNotAvailable, failureOf(() -> client.createSession(UUID.randomUUID())));
    }

    @Test
    public void badSessionIdFromServiceIsInconsistent() throws Exception {
        IdentityHost host = new IdentityHost(true);
        MdaClient client = connected(host);
        // replaceNextSessionId affects one reply only, so it is set again for each case; null,
        // empty and non-UUID ids all map to inconsistentServiceResponse.
        for (String bad : new String[] {null, "", "not-a-uuid"}) {
            host.service.replaceNextSessionId(bad);
            assertEquals(MdaErrorCode.inconsistentServiceResponse, failureOf(client::openSession));
        }
    }

    @Test
    public void operationTimesOutWhenNoConnectionComes() throws Exception {
        IdentityHost host = new IdentityHost(true);
        List<MdaErrorCode> failures = new ArrayList<>();
        // A zero timeout fires before the service's connection arrives.
        host.manager.createOperation(c -> fail("ran")).setTimeout(0).setFailureCallback(failures::add).execute();
        idle();
        assertEquals(Arrays.asList(MdaErrorCode.timeout), failures);
    }

    @Test
    public void repeatedConnectReportsToNewestListener() throws Exception {
        IdentityHost host = new IdentityHost(true);
        MdaClient client = MdaClientFactory.create(host.app);
        IdentityHost.Recorder first = new IdentityHost.Recorder();
        IdentityHost.Recorder second = new IdentityHost.Recorder();
        client.connect(first);
        idle();
        // The second connect takes over the listener, so the later disconnect reaches only the
        // second recorder, while the first keeps just its own "connected".
        client.connect(second);
        idle();
        host.killService();
        assertEquals(Arrays.asList("connected"), first.log);
        assertEquals(Arrays.asList("connected", "disconnected"), second.log);
    }
}
