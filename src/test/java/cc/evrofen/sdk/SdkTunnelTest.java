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

import cc.evrofen.mode.Speed;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;

import com.cocos.game.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shadows.AndroidSystem;

/** J1-J8, J11, J15: the SDK as the game's activity sets it up, with the agent service running. */
@RunWith(RobolectricTestRunner.class)
public class SdkTunnelTest {
    Application app;
    Activity activity;
    Sdk sdk;
    ServerSocket server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        // The ss:// server the native proxy stand-in connects to: an echo server.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AndroidSystem.serveBinds(agentIntent("cc.evrofen.VpnService.BIND"));
        sdk = Sdk.instance();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        AndroidSystem.destroyAll();
    }

    Intent agentIntent(String action) {
        return new Intent(app, cc.lansadex.agent.VpnService.class).setAction(action);
    }

    cc.evrofen.agent.VpnService agent() {
        return AndroidSystem.service(agentIntent("x"));
    }

    /** Lets Android run (main looper, service starts) until the condition holds. */
    static void pump(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            AndroidSystem.deliverStarts();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        pump(() -> !q.isEmpty());
        return q.poll();
    }

    VpnConfig config() {
        VpnConfig config = new VpnConfig();
        config.network = "ss://127.0.0.1:" + server.getLocalPort();
        return config;
    }

    static Sdk.ConnectErrorReason reason(Optional<Error<Sdk.ConnectErrorReason>> result) {
        return result.map(e -> e.reason).orElse(null);
    }

    Optional<Error<Sdk.ConnectErrorReason>> connect(Sdk sdk) throws InterruptedException {
        BlockingQueue<Optional<Error<Sdk.ConnectErrorReason>>> q = new LinkedBlockingQueue<>();
        sdk.connect(config(), err -> q.add(Optional.ofNullable(err)), 5);
        return take(q);
    }

    void connectOn() throws InterruptedException {
        assertEquals(Optional.empty(), connect(sdk));
        assertEquals(VpnStatus.On, sdk.vpnStatus());
    }

    @Test
    public void setupSynchsStatusFromServiceAndReleasesParkedQuery() throws Exception {
        connectOn();
        // The app starts again while the tunnel runs: the status comes from the service's answer.
        Sdk.configure(app, 0);
        Sdk again = Sdk.instance();
        BlockingQueue<VpnStatus> q = new LinkedBlockingQueue<>();
        again.queryVpnStatus(q::add, 5);
        assertNull(q.poll(200, TimeUnit.MILLISECONDS));
        again.setVpnServiceClass(cc.lansadex.agent.VpnService.class);
        assertEquals(VpnStatus.On, take(q));
        // Synched and bound: requests reach the service.
        BlockingQueue<Object[]> sessions = new LinkedBlockingQueue<>();
        again.queryRuningSession((session, speed, error) -> sessions.add(new Object[]{session, error}));
        assertNotNull(take(sessions)[0]);
        Sdk.destory();
        assertNull(Sdk.instance());
    }

    @Test
    public void permissionAndConnectRefusals() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        assertFalse(sdk.hasPermisition());
        BlockingQueue<Boolean> q = new LinkedBlockingQueue<>();
        ShadowActivity screen = shadowOf(activity);
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            sdk.requestPermisition(q::add);
            screen.receiveResult(screen.getNextStartedActivityForResult().intent, result, null);
            assertEquals(result == Activity.RESULT_OK, q.poll());
        }
        assertEquals(Sdk.ConnectErrorReason.NoPermisition, reason(connect(sdk)));

        ShadowVpnService.setPrepareResult(null);
        sdk.requestPermisition(q::add);
        assertEquals(true, q.poll());
        assertNull(screen.getNextStartedActivityForResult());

        connectOn();
        Optional<Error<Sdk.ConnectErrorReason>> twice = connect(sdk);
        assertEquals(Sdk.ConnectErrorReason.Internal, reason(twice));
        assertEquals("can`t connect in state On", twice.get().message);
        Sdk.configure(app, 0);
        assertEquals("Service not configured", connect(Sdk.instance()).get().message);
    }

    @Test
    public void connectUpdateQueryAndDisconnect() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        sdk.registVpnStatusMonitor(changes::incrementAndGet);
        sdk.setDeviceId("dev1");
        connectOn();
        assertEquals("dev1", agent().deviceId());
        assertTrue(sdk.vpnRuntimeInfo().httpProxyPort > 0);

        BlockingQueue<Optional<Error<Sdk.ConnectErrorReason>>> updates = new LinkedBlockingQueue<>();
        sdk.update(config(), err -> updates.add(Optional.ofNullable(err)), 5);
        assertEquals(Optional.empty(), take(updates));

        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        sdk.queryRuningSession((session, speed, error) -> q.add(new Object[]{session, speed, error}));
        Object[] running = take(q);
        assertNull(running[2]);
        VpnSessionInfo session = (VpnSessionInfo) running[0];
        assertEquals(32, session.sessionId.length());
        assertNotNull(session.traffic);
        assertNotNull((Speed) running[1]);

        sdk.disconnect();
        pump(() -> sdk.vpnStatus() == VpnStatus.Off);
        pump(() -> changes.get() >= 3);
        sdk.update(config(), err -> updates.add(Optional.ofNullable(err)), 5);
        assertEquals("can`t update in state Off", take(updates).get().message);
    }

    @Test
    public void tunnelRequests() throws Exception {
        connectOn();
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        Sdk.TunnelRequestCallback cb = (response, error) -> q.add(new Object[]{response, error});
        sdk.sendTunnelRequest("updateRateLimit", null, 5, cb);
        Object[] known = take(q);
        assertNull(known[1]);
        assertTrue(((Bundle) known[0]).containsKey("data"));
        sdk.sendTunnelRequest("noSuchOp", new Bundle(), 5, cb);
        assertFalse(((Bundle) take(q)[0]).containsKey("data"));

        int id = sdk.sendTunnelRequest("updateRateLimit", null, 5, cb);
        assertTrue(sdk.cancelTunnelRequest(id));
        assertEquals(Sdk.TunnelRequestErrorReason.Canceled, ((Error<?>) take(q)[1]).reason);
        assertFalse(sdk.cancelTunnelRequest(id));
    }

    @Test
    public void httpViaTunnelOnlyWhileOn() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = ("via " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Request request = new Request.Builder().url("http://127.0.0.1:" + http.getAddress().getPort() + "/t").build();
        BlockingQueue<SdkNetTest.HttpResult> q = new LinkedBlockingQueue<>();
        sdk.sendHttpRequestViaTunnel(request, 5, SdkNetTest.into(q));
        assertEquals(Sdk.HttpErrorReason.HttpProxy, take(q).error.reason);

        connectOn();
        sdk.sendHttpRequestViaTunnel(request, 5, SdkNetTest.into(q));
        assertTrue(take(q).body.matches("200 via .*/t"));
        sdk.sendHttpRequestViaTunnel(request, 5, 2000, SdkNetTest.into(q));
        assertTrue(take(q).body.matches("200 via .*/t"));
        http.stop(0);
    }
}
