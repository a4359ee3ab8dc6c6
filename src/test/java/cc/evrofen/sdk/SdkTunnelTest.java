package cc.evrofen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cc.evrofen.agent.ss.NativeProxyStandIn;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;

import com.cocos.game.AppActivity;
import com.sharedData.SharedDataManip;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import shadows.AndroidSystem;
import shadows.ShadowAgentVpnService;

/**
 * The game's calls on the Sdk the app starts, against the agent service running here with an
 * ss:// server on a local echo listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTunnelTest {
    /**
     * Put into a queue in place of a null error, because a LinkedBlockingQueue refuses null
     * elements; a success can then be told apart from a failure.
     */
    static final Object OK = "ok";
    Application app;
    Activity activity;
    Sdk sdk;
    ServerSocket server;
    /**
     * Shared between setUp and agent(): AndroidSystem.service(bind) finds the service instance
     * that binds with this same intent created.
     */
    final Intent bind = new Intent();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, the backlog is 50, and the listener accepts only on loopback;
        // config() reads the chosen port back through getLocalPort.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when tearDown closes the server socket, because accept then throws
        // and the catch leaves the loop.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            // Echoes every byte back on its own connection until the client
                            // closes, so anything sent through the tunnel returns unchanged.
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        // The permission test reads, through this activity's shadow, the activities the Sdk starts
        // for a result.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Android creates the service on the first bind and hands each bind its binder.
        bind.setClass(app, cc.lansadex.agent.VpnService.class).setAction(VpnConnection.VpnServiceBindAction);
        // Binds that match this intent from now on reach the agent service, which exists from the
        // first such bind.
        AndroidSystem.serveBinds(bind);
        sdk = Sdk.instance();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        AndroidSystem.destroyAll();
    }

    /** Waits for an answer, running the main thread's messages (broadcasts, binds) meanwhile. */
    static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        // 500 rounds with polls of at least 20 ms each: roughly 10 seconds before the test fails
        // with "no answer".
        for (int i = 0; i < 500; i++) {
            // Runs pending main-thread messages first, so service connections and broadcasts
            // posted there can produce the answer being waited for.
            shadowOf(Looper.getMainLooper()).idle();
            T v = q.poll(20, TimeUnit.MILLISECONDS);
            if (v != null)
                return v;
        }
        throw new AssertionError("no answer");
    }

    static Sdk.ConnectCallback into(BlockingQueue<Object> q) {
        // A null error becomes OK; an error object goes into the queue as it is, and a test casts
        // it to Error to read its reason or message.
        return err -> q.add(err == null ? OK : err);
    }

    VpnConfig config() {
        VpnConfig config = new VpnConfig();
        config.network = "ss://127.0.0.1:" + server.getLocalPort();
        config.networkAddition = "ss://aes-256-gcm:pw@127.0.0.1:" + server.getLocalPort();
        return config;
    }

    void connectOn() throws Exception {
        // A null prepare result reports VPN consent as already given; without it, connect answers
        // NoPermisition, as connectFailsWithoutPermissionOrServiceClass shows.
        ShadowVpnService.setPrepareResult(null);
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        sdk.connect(config(), into(q), 5);
        // The status is already Connecting when connect returns, before the service has even
        // received its start.
        assertEquals(VpnStatus.Connecting, sdk.vpnStatus());
        // connect only queues the service start; the callback cannot fire until deliverStarts
        // hands that start to the service.
        AndroidSystem.deliverStarts();
        assertEquals(OK, take(q));
        assertEquals(VpnStatus.On, sdk.vpnStatus());
    }

    cc.lansadex.agent.VpnService agent() {
        return AndroidSystem.service(bind);
    }

    @Test
    public void setVpnServiceClassSynchronisesAndReleasesParkedQueries() throws Exception {
        connectOn();
        // The game's code starts again beside the running tunnel: status is not known until the
        // service answers the QUERY that setVpnServiceClass sends.
        Sdk.destory();
        Sdk.configure(app, 0);
        sdk = Sdk.instance();
        List<VpnStatus> seen = new CopyOnWriteArrayList<>();
        sdk.registVpnStatusMonitor(() -> seen.add(sdk.status));
        BlockingQueue<VpnStatus> q = new LinkedBlockingQueue<>();
        sdk.queryVpnStatus(q::add, 60);
        // The query stays parked: no answer comes within 300 ms while the service class is
        // unknown.
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        sdk.setVpnServiceClass(cc.lansadex.agent.VpnService.class);
        // Setting the class sends QUERY; the service's answer releases the parked query with On.
        assertEquals(VpnStatus.On, take(q));
        // Learning the status from that answer does not count as a change, so the registered
        // monitor is never called.
        assertTrue(seen.isEmpty());
        // Synched and bound again: the session can be asked for.
        BlockingQueue<VpnSessionInfo> sessions = new LinkedBlockingQueue<>();
        sdk.queryRuningSession((session, speed, error) -> sessions.add(session));
        assertEquals(agent().sessionInfo().sessionId, take(sessions).sessionId);
    }

    @Test
    public void requestPermisitionGrantedDeniedAndAlreadyGranted() throws Exception {
        BlockingQueue<Boolean> q = new LinkedBlockingQueue<>();
        // Consent is not preset here, so each request starts an activity for result and answers
        // only once the result arrives: true for RESULT_OK, false for RESULT_CANCELED.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            sdk.requestPermisition(q::add);
            assertNull(q.poll());
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, result, null);
            assertEquals(result == Activity.RESULT_OK, q.poll());
        }
        // With the prepare result null, the answer is true at once and no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null);
        sdk.requestPermisition(q::add);
        assertEquals(true, q.poll());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void connectComesOnDisconnectGoesOff() throws Exception {
        List<VpnStatus> seen = new CopyOnWriteArrayList<>();
        // Each monitor call records the status the Sdk holds at that moment.
        sdk.registVpnStatusMonitor(() -> seen.add(sdk.status));
        sdk.setDeviceId("device-1");
        connectOn();
        // The device id set before connect is handed on to the agent with the start.
        assertEquals("device-1", agent().deviceId());
        // The Sdk's runtime info carries the HTTP proxy port the agent reports.
        assertEquals(agent().runtimeInfo().httpProxyPort, sdk.vpnRuntimeInfo().httpProxyPort);

        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        sdk.connect(config(), into(q), 5);
        // A second connect while On is refused, and the message names the current state.
        assertEquals("can`t connect in state On", ((Error<?>) take(q)).message);

        sdk.disconnect();
        // Monitors run on the SDK's queue, so wait for the last one.
        for (int i = 0; i < 500 && seen.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(VpnStatus.Connecting, VpnStatus.On, VpnStatus.Disconnecting, VpnStatus.Off), seen);
        assertEquals(VpnStatus.Off, agent().vpnStatus());
    }

    @Test
    public void connectFailsWithoutPermissionOrServiceClass() throws Exception {
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        sdk.connect(config(), into(q), 5);
        // No prepare result has been set, so consent is missing and connect fails with
        // NoPermisition.
        assertEquals(Sdk.ConnectErrorReason.NoPermisition, ((Error<?>) take(q)).reason);

        ShadowVpnService.setPrepareResult(null);
        // A freshly configured Sdk has no service class: connect answers "Service not configured"
        // and starts no service.
        Sdk.configure(app, 0);
        Sdk.instance().connect(config(), into(q), 5);
        assertEquals("Service not configured", ((Error<?>) take(q)).message);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateWhileOnRefusedWhileOff() throws Exception {
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        // Refused while Off; the message names the state.
        sdk.update(config(), into(q), 5);
        assertEquals("can`t update in state Off", ((Error<?>) take(q)).message);
        connectOn();
        String first = agent().sessionInfo().sessionId;
        sdk.update(config(), into(q), 5);
        assertEquals(OK, take(q));
        assertEquals(VpnStatus.On, agent().vpnStatus());
        // While On, update starts a new session under a different session id, and the status stays
        // On.
        assertFalse(first.equals(agent().sessionInfo().sessionId));
    }

    @Test
    public void updateWhileConnectingIsAnswered() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // The connect answer is not checked; this test is about the update that follows.
        sdk.connect(config(), into(new LinkedBlockingQueue<>()), 5);
        assertEquals(VpnStatus.Connecting, sdk.vpnStatus());
        // Bound and started, but the service's status broadcasts wait on the main thread: the Sdk
        // is still Connecting.
        AndroidSystem.deliverStarts();
        VpnConfig second = config();
        second.appSessionId = "second";
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        // The update is answered while the Sdk still reports Connecting, and its appSessionId
        // reaches the agent's session.
        sdk.update(second, into(q), 20);
        assertEquals(OK, take(q));
        assertEquals("second", agent().sessionInfo().appSessionId);
    }

    @Test
    public void tunnelRequestPastItsTimeoutAnswersTimeoutAndFreesTheSlot() throws Exception {
        connectOn();
        // The agent's queue stays busy past the request's timeout.
        agent().createCommand("slow", (op, args) -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            return new Bundle();
        });
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        sdk.sendTunnelRequest("slow", null, 0.5, (response, error) -> q.add(new Object[]{response, error}));
        assertEquals(Sdk.TunnelRequestErrorReason.Timeout, ((Error<?>) take(q)[1]).reason);
        // After the timeout has released the request, a session query still gets its answer.
        sdk.queryRuningSession((session, speed, error) -> q.add(new Object[]{session, error}));
        assertEquals(agent().sessionInfo().sessionId, ((VpnSessionInfo) take(q)[0]).sessionId);
        // Nothing else arrived: the timed-out request leaves no second answer in the queue.
        assertTrue(q.isEmpty());
    }

    @Test
    public void endingTheBindingAnswersAStopInFlightAndReleasesAPendingBind() throws Exception {
        connectOn();
        // The Sdk's VpnConnection to the service, which the test uses directly.
        VpnConnection connection = sdk.tunnelSchedule;
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // Request 4 is the stop (VpnServiceTest's request 4 ends the tunnel with reason User); the
        // callback records both the result and the error.
        connection.sendRequest(4, null, 5, (result, error) -> q.add(new Object[]{result, error}), null);
        // The binding ends while the stop is in flight, before the service's reply.
        Sdk.queue.post(() -> connection.unbindVpnService("test"));
        // The stop still in flight is answered without an error when the binding ends.
        assertNull(take(q)[1]);

        // A bind still waiting for its connection is given up as well.
        Sdk.queue.call(() -> null);
        shadowOf(Looper.getMainLooper()).idle();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Bind and unbind run in one task, with no main-thread turn in between, so the connection
        // never arrives; afterwards the count of bound connections must be unchanged.
        Sdk.queue.call(() -> {
            connection.bindVpnService("test");
            connection.unbindVpnService("test");
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void sessionAndTunnelRequests() throws Exception {
        connectOn();
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        sdk.queryRuningSession((session, speed, error) -> q.add(new Object[]{session, speed, error}));
        Object[] answer = take(q);
        assertEquals(agent().sessionInfo().sessionId, ((VpnSessionInfo) answer[0]).sessionId);
        assertNotNull(((VpnSessionInfo) answer[0]).traffic);
        // Besides the session, the callback delivers a non-null speed.
        assertNotNull(answer[1]);

        // The game sets a debug speed and asks the service to apply it: it reaches the driver.
        SharedDataManip.mmkv().encode("debugSpeedKbit", 64L);
        sdk.sendTunnelRequest("updateRateLimit", null, 5, (response, error) -> q.add(new Object[]{response, error}));
        answer = take(q);
        // A known command's reply carries a "data" entry.
        assertTrue(((Bundle) answer[0]).containsKey("data"));
        // The command's reply leaves before the agent's queue applies the new limit.
        cc.lansadex.agent.VpnService.queue.call(() -> null);
        assertEquals(64 * 1024, NativeProxyStandIn.rateLimit);
        sdk.sendTunnelRequest("nope", null, 5, (response, error) -> q.add(new Object[]{response, error}));
        answer = take(q);
        // An unknown command is still answered without error, but its reply has no "data".
        assertFalse(((Bundle) answer[0]).containsKey("data"));
        assertNull(answer[1]);

        int id = sdk.sendTunnelRequest("updateRateLimit", null, 5, (response, error) -> q.add(new Object[]{response, error}));
        // The first cancel finds the request and fires its callback with Canceled; the second
        // returns false because the request has already gone.
        assertTrue(sdk.cancelTunnelRequest(id));
        assertEquals(Sdk.TunnelRequestErrorReason.Canceled, ((Error<?>) take(q)[1]).reason);
        assertFalse(sdk.cancelTunnelRequest(id));
    }

    @Test
    public void minerRequestProtectsItsSocket() throws Exception {
        // Creates the agent service before the requests; each request's socket then shows up in
        // ShadowAgentVpnService.protectedSockets.
        agent();
        for (Sdk.MinerRequestTransport transport : Sdk.MinerRequestTransport.values()) {
            // Cleared for each transport so the count below belongs to that one request.
            ShadowAgentVpnService.protectedSockets.clear();
            int port;
            if (transport == Sdk.MinerRequestTransport.Tcp) {
                port = server.getLocalPort();
            } else {
                // A one-shot UDP echo: it receives a single datagram of up to 100 bytes, sends it
                // back to the sender's address and closes.
                java.net.DatagramSocket udp = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());
                port = udp.getLocalPort();
                new Thread(() -> {
                    try (udp) {
                        java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[100], 100);
                        udp.receive(p);
                        udp.send(p);
                    } catch (Exception ignored) {
                    }
                }).start();
            }
            assertEquals("echo", sdk.minerRequestSync("127.0.0.1:" + port, "echo", transport, 5, true));
            // Exactly one protected socket per request; the transport name labels any failure.
            assertEquals(transport.toString(), 1, ShadowAgentVpnService.protectedSockets.size());
        }
    }

    @Test
    public void httpViaTunnelWhileOnRefusedWhileOff() throws Exception {
        // The handler answers with the request's path, so the body shows the request went through
        // unchanged.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = ("uri=" + ex.getRequestURI()).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Request request = new Request.Builder().url("http://127.0.0.1:" + http.getAddress().getPort() + "/t").build();
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        Sdk.SendHttpCallback cb = (time, response, error) -> {
            try {
                q.add(error != null ? error : response.body().string());
            } catch (java.io.IOException e) {
                q.add(e);
            }
        };
        sdk.sendHttpRequestViaTunnel(request, 5, cb);
        // Without a tunnel there is no HTTP proxy to use, so the request fails with HttpProxy.
        assertEquals(Sdk.HttpErrorReason.HttpProxy, ((Error<?>) take(q)).reason);

        connectOn();
        sdk.sendHttpRequestViaTunnel(request, 5, 2000, cb);
        assertEquals("uri=/t", take(q));
        // It went through the tunnel's proxy: the session counts its bytes.
        BlockingQueue<VpnSessionInfo> sessions = new LinkedBlockingQueue<>();
        long traffic = 0;
        // Traffic is counted asynchronously, so this asks again up to 50 times, 100 ms apart,
        // until the session reports bytes.
        for (int i = 0; i < 50 && traffic == 0; i++) {
            sdk.queryRuningSession((session, speed, error) -> sessions.add(session));
            traffic = take(sessions).traffic.sum();
            Thread.sleep(100);
        }
        assertTrue(traffic > 0);
        http.stop(0);
    }
}
