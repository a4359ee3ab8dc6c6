package cc.lansadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.Handler;
import android.system.OsConstants;

import cc.evrofen.agent.ss.NativeProxyStandIn;
import cc.evrofen.agent.ss.SSDriver;
import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;

import com.sharedData.SharedDataManip;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.newsclub.net.unix.FileDescriptorCast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import shadows.AndroidSystem;
import shadows.ShadowAgentVpnService;
import shadows.ShadowVpnServiceBuilder;

import util.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private Application app;
    private ServerSocket server;
    private VpnService agent;
    private BlockingQueue<Message> replies;
    private Messenger replyTo;
    private Messenger messenger;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The activity is built before any service start.
        Robolectric.buildActivity(com.cocos.game.AppActivity.class).setup();
        // A null prepare result reports VPN consent as given; stopsByRevokeAndPrepareFailure
        // overrides it with an Intent.
        ShadowVpnService.setPrepareResult(null);
        ShadowAgentVpnService.protectedSockets.clear();
        // Same echo listener as in SdkTunnelTest; its loop returns once accept throws after
        // tearDown closes the socket.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        AndroidSystem.destroyAll();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 sleeps of 50 ms; the final assertTrue re-checks the condition, so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent intent(String action) {
        return new Intent(app, VpnService.class).setAction(action);
    }

    void start(String network, double timeout) {
        VpnConfig config = new VpnConfig();
        config.network = network;
        URI uri = URI.create(network);
        if (uri.getScheme().equals("ss")) {
            config.networkAddition = "ss://aes-256-gcm:pw@" + uri.getHost() + ":" + uri.getPort();
        }
        Bundle bundle = new Bundle();
        config.setupBundle(bundle);
        // The service reads the config bundle, the timeout and the device id from these extras.
        app.startForegroundService(intent("cc.evrofen.VpnService.START").putExtra("config", bundle)
                .putExtra("timeout", timeout).putExtra("deviceId", "d1"));
        AndroidSystem.deliverStarts();
        // Fetched right after the start is delivered, so the timers are cancelled before their
        // first tick.
        service();
    }

    /** The service Android created; the test runs its timers' ticks itself. */
    VpnService service() {
        // Cached in agent, so the timers are cancelled only once.
        if (agent == null) {
            agent = AndroidSystem.service(intent("x"));
            agent._trafficUpdateTimer.cancel();
            agent._updateRateLimitTimer.cancel();
        }
        return agent;
    }

    void startOn(String network) throws Exception {
        start(network, 5);
        await(() -> agent.vpnStatus() == VpnStatus.On);
    }

    String ss() {
        return "ss://127.0.0.1:" + server.getLocalPort();
    }

    /** Waits for a traced event holding every part. */
    static void awaitTraced(String... parts) throws InterruptedException {
        // True once any "Tracing" message contains every given part.
        await(() -> ShadowLog.getLogsForTag("Tracing").stream()
                .anyMatch(l -> Arrays.stream(parts).allMatch(l.msg::contains)));
    }

    /** The last status broadcast the service sent. */
    Intent lastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans backwards, so the newest match wins; the prefix covers both VPN_STATUS and
        // VPN_STATUS_INIT.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith("cc.evrofen.VpnService.VPN_STATUS")) {
                return sent.get(i);
            }
        }
        return null;
    }

    VpnStopReason offReason() throws Exception {
        await(() -> agent.vpnStatus() == VpnStatus.Off);
        assertEquals("Off", lastStatus().getStringExtra("state"));
        // The stop reason travels as a bundle in the last status broadcast.
        return VpnStopReason.fromBundle(lastStatus().getBundleExtra("stopReason"));
    }

    void assertTunnelRelays() throws Exception {
        // Bytes written at the tun's peer go through the tunnel to the echo server and come back,
        // so the session counts 4 bytes out and 4 in: 8 in total.
        ShadowVpnServiceBuilder.tunPeer.socket().getOutputStream().write("ping".getBytes());
        InputStream in = ShadowVpnServiceBuilder.tunPeer.socket().getInputStream();
        assertEquals("ping", new String(in.readNBytes(4)));
        await(() -> agent.sessionInfo().traffic.sum() == 8);
    }

    @Test
    public void ssServerComesOn() throws Exception {
        startOn(ss());
        Intent on = lastStatus();
        assertEquals("On", on.getStringExtra("state"));
        long httpPort = on.getBundleExtra("runtimeInfo").getLong("httpProxyPort");
        assertTrue(httpPort > 0);
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.last;
        // The interface settings the service uses for ss: a /30 address, one DNS server, MTU 1500,
        // and a host route to that DNS address.
        assertEquals(Arrays.asList("172.19.0.1/30"), builder.addresses);
        assertEquals(Arrays.asList("172.19.0.2"), builder.dnsServers);
        assertEquals(1500, builder.mtu);
        assertEquals(httpPort, builder.httpProxy.getPort());
        assertTrue(builder.routes.contains("172.19.0.2/32"));
        assertEquals(Arrays.asList(OsConstants.AF_INET, OsConstants.AF_INET6), builder.families);
        // Exactly one socket, the one to the server, is protected from the tunnel.
        assertEquals(1, ShadowAgentVpnService.protectedSockets.size());
        // The session is saved under files/sessions, in a file named after its session id.
        assertTrue(new File(app.getFilesDir(), "sessions/" + agent.sessionInfo().sessionId).exists());
        assertTunnelRelays();
        shadowOf(app).clearBroadcastIntents();
        // A QUERY broadcast is answered with a VPN_STATUS_INIT broadcast that holds the current
        // state.
        app.sendBroadcast(new Intent("cc.evrofen.VpnService.QUERY").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> lastStatus() != null);
        assertEquals("cc.evrofen.VpnService.VPN_STATUS_INIT", lastStatus().getAction());
        assertEquals("On", lastStatus().getStringExtra("state"));
        // A start without an action leaves the tunnel as it is.
        app.startForegroundService(new Intent(app, VpnService.class));
        AndroidSystem.deliverStarts();
        assertEquals(VpnStatus.On, agent.vpnStatus());
    }

    @Test
    public void ssStartPastItsDeadlineReportsOnlyTheTimeout() throws Exception {
        service();
        // Closing the server first leaves the proxy nothing to reach.
        server.close();
        URI uri = URI.create("ss://aes-256-gcm:pw@127.0.0.1:" + server.getLocalPort());
        VpnConfig config = new VpnConfig();
        config.network = uri.toString();
        TaskExecutor queue = new TaskExecutor("ss-driver");
        List<VpnStopReason> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The protect callback accepts every descriptor, and the other two callbacks ignore what
        // they receive.
        SSDriver driver = new SSDriver(queue, 1, config, uri, fd -> true, r -> {}, (t, s) -> {});
        // A bound, unconnected socket supplies a real descriptor to serve as the tun.
        Socket socket = new Socket();
        socket.bind(null);
        ParcelFileDescriptor tun = ParcelFileDescriptor.fromSocket(socket);
        // The deadline is already 1 ms in the past when start runs.
        queue.run(() -> driver.start(tun, new VpnRuntimeInfo(), null, results::add, Instant.now().plusMillis(-1)));
        // The proxy's own failure to reach the server follows, then the stop.
        Thread.sleep(1000);
        queue.run(() -> driver.stop(() -> {}));
        // Waits until the stop and everything queued before it have run.
        queue.call(() -> null);
        assertEquals(1, results.size());
        // Of the two possible failures, only the timeout is reported, and the driver logs nothing.
        assertEquals(results.get(0).msg, VpnStopReason.Type.Timeout, results.get(0).reason);
        assertTrue(ShadowLog.getLogsForTag("ss-driver").isEmpty());
    }

    @Test
    public void unreachableServerEndsOff() throws Exception {
        // With nothing listening, the start fails inside the local proxy's start and ends Off with
        // an Internal reason.
        server.close();
        start(ss(), 5);
        VpnStopReason reason = offReason();
        assertEquals(VpnStopReason.Type.Internal, reason.reason);
        assertTrue(reason.msg, reason.msg.startsWith("ssLocalStart: "));
    }

    @Test
    public void wgInterfaceSettingsReachTheBuilder() throws Exception {
        // The wg query parameters become the builder's address, DNS server and MTU, and routes
        // cover all of IPv4 and IPv6.
        startOn("wg://127.0.0.1:" + server.getLocalPort() + "?itf-addr=10.1.0.2/24&itf-dns=10.1.0.1&itf-mtu=1280");
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.last;
        assertEquals(Arrays.asList("10.1.0.2/24"), builder.addresses);
        assertEquals(Arrays.asList("10.1.0.1"), builder.dnsServers);
        assertEquals(1280, builder.mtu);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), builder.routes);
        // Waits for Off before the next start.
        agent.autoStop("next");
        await(() -> agent.vpnStatus() == VpnStatus.Off);

        start("wg://127.0.0.1:" + server.getLocalPort() + "?itf-dns=10.1.0.1&itf-mtu=1280", 5);
        // Without itf-addr the start ends Off with the establish error.
        assertEquals("establish: itf-addr not configured", offReason().msg);
    }

    @Test
    public void vlessComesOnThroughTun2socks() throws Exception {
        AndroidSystem.installTun2socks();
        startOn("vless://0b9f7c4e-4b2f-4a53-9c1e-2f5d8f0a1c33@127.0.0.1:" + server.getLocalPort() + "?encryption=none&type=tcp");
        assertTrue(lastStatus().getBundleExtra("runtimeInfo").getLong("httpProxyPort") > 0);
        // The core protects each connection it dials to the server; tun2socks may already have
        // opened one besides the reachability check.
        assertFalse(ShadowAgentVpnService.protectedSockets.isEmpty());
        assertTunnelRelays();
    }

    @Test
    public void serverHostResolvesOnTheTrackedNetwork() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback system = cc.evrofen.agent.VpnService.networkListener;
        system.onAvailable(cm.getActiveNetwork());
        // The system hands each callback its own Network object for the same network.
        system.onLost(ShadowNetwork.newInstance(shadowOf(cm.getActiveNetwork()).getNetId()));
        start("ss://localhost:" + server.getLocalPort(), 5);
        assertEquals("ssLocalStart: java.io.IOException: resolve: no underling network", offReason().msg);

        // Once a network is available again, the same start comes On.
        system.onAvailable(cm.getActiveNetwork());
        startOn("ss://localhost:" + server.getLocalPort());
    }

    @Test
    public void protectPathProtectsTheSentDescriptor() throws Exception {
        service();
        Socket socket = new Socket();
        socket.bind(null);
        FileDescriptor fd = ParcelFileDescriptor.fromSocket(socket).getFileDescriptor();
        // The local socket path the service listens on for descriptors to protect.
        String protectPath = new File(AppContext.dataDir(), "protect_path").getPath();
        // Two rounds: a message carrying a descriptor gets reply byte 0, and one without gets 1;
        // only the sent descriptor is protected.
        for (FileDescriptor sent : new FileDescriptor[]{fd, null}) {
            LocalSocket local = new LocalSocket();
            local.connect(new LocalSocketAddress(protectPath, LocalSocketAddress.Namespace.FILESYSTEM));
            if (sent != null) {
                local.setFileDescriptorsForSend(new FileDescriptor[]{sent});
            }
            local.getOutputStream().write(1);
            assertEquals(sent != null ? 0 : 1, local.getInputStream().read());
            local.close();
        }
        // FileDescriptorCast gives the integer descriptor, which socketOf maps back to its socket;
        // the list must hold exactly that one entry.
        assertEquals(Arrays.asList(ShadowAgentVpnService.socketOf(FileDescriptorCast.using(fd).as(Integer.class))),
                ShadowAgentVpnService.protectedSockets);
        socket.close();
    }

    /** Sends a request over the service's Messenger; the reply, or null after the wait. */
    Message request(int what, int id, Bundle data, long waitMs) throws Exception {
        // Created on the first call: a client thread whose handler collects replies, and a
        // Messenger over the binder returned for the BIND action.
        if (replies == null) {
            HandlerThread thread = new HandlerThread("client");
            thread.start();
            replies = new LinkedBlockingQueue<>();
            // A copy is queued, since the handled message can be reused once the handler returns.
            replyTo = new Messenger(new Handler(thread.getLooper(), m -> replies.add(Message.obtain(m))));
            messenger = new Messenger(AndroidSystem.bind(intent("cc.evrofen.VpnService.BIND")));
        }
        // arg1 carries the request id, and the reply echoes it back in its own arg1.
        Message m = Message.obtain(null, what, id, 0);
        m.setData(data);
        m.replyTo = replyTo;
        messenger.send(m);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.poll(waitMs, TimeUnit.MILLISECONDS);
    }

    static Bundle op(String op) {
        Bundle bundle = new Bundle();
        bundle.putString("op", op);
        return bundle;
    }

    @Test
    public void commandsOverTheMessenger() throws Exception {
        startOn(ss());
        agent.createCommand("echo", (op, args) -> args);
        String firstSession = agent.sessionInfo().sessionId;
        Bundle echo = op("echo");
        echo.putBundle("args", op("v"));
        VpnConfig update = new VpnConfig();
        update.network = ss();
        Bundle config = new Bundle();
        update.setupBundle(config);
        config.putLong("deadline", System.currentTimeMillis() + 5000);
        // Two commands (echo and an unknown op) sent as 254, a session query as 2, and an update
        // config with a deadline 5 s ahead as 3; each is answered with what 255 and its id.
        Bundle[] requests = {echo, op("nope"), null, config};
        int[] whats = {254, 254, 2, 3};
        for (int i = 0; i < requests.length; i++) {
            Message reply = request(whats[i], 10 + i, requests[i], 5000);
            assertEquals(255, reply.what);
            assertEquals(10 + i, reply.arg1);
            Bundle data = reply.getData();
            if (i == 0) assertEquals("v", data.getBundle("data").getString("op"));
            if (i == 1) assertFalse(data.containsKey("data"));
            if (i == 2) assertEquals(firstSession, data.getString("sessionId"));
            if (i == 3) assertNull(VpnStopReason.fromBundle(data));
        }
        // No reply to 7 comes within 300 ms, and the tunnel stays On under the session the update
        // started.
        assertNull(request(7, 14, null, 300));
        assertEquals(VpnStatus.On, agent.vpnStatus());
        assertNotEquals(firstSession, agent.sessionInfo().sessionId);
        // 4 stops the tunnel; no reply is waited for, and the stop reason is User.
        request(4, 15, null, 0);
        assertEquals(VpnStopReason.Type.User, offReason().reason);
    }

    @Test
    public void stopsByRevokeAndPrepareFailure() throws Exception {
        startOn(ss());
        agent.onRevoke();
        assertEquals(VpnStopReason.Type.Revoke, offReason().reason);
        // The revoke stop is also traced as a pro_action2 event with trigger=stop.
        awaitTraced("pro_action2", "trigger=stop");

        startOn(ss());
        // A non-null prepare result means consent is gone, so the next START ends Off with
        // "prepare failed".
        ShadowVpnService.setPrepareResult(new Intent());
        app.startForegroundService(intent("cc.evrofen.VpnService.START"));
        AndroidSystem.deliverStarts();
        assertEquals("prepare failed", offReason().msg);
    }

    @Test
    public void rateLimitSetWhileConnectingReachesTheDriverOnceOn() throws Exception {
        start(ss(), 5);
        // Set while still Connecting, the limit reaches the driver only after the tunnel is On.
        agent.updateRateLimit(8_000_000L);
        await(() -> agent.vpnStatus() == VpnStatus.On);
        await(() -> NativeProxyStandIn.rateLimit == 8_000_000L);
    }

    @Test
    public void speedLimitRulesMoveTheIndexUpAndBack() throws Exception {
        MMKV mmkv = SharedDataManip.mmkv();
        // With thresholds 2048 and 4096, a 1 MiB slice leaves the rule index at 0; with thresholds
        // 1 and 2 it moves to 1 and the limit becomes 50 * 1024 = 51200.
        mmkv.encode("trafficSpeedLimitRules", "[{\"traffic\":2048,\"speed\":100},{\"traffic\":4096,\"speed\":50}]");
        service().addTrafficSlice(1024 * 1024);
        assertEquals(0, agent.speedLimitRuleIndex());
        mmkv.encode("trafficSpeedLimitRules", "[{\"traffic\":1,\"speed\":100},{\"traffic\":2,\"speed\":50}]");
        agent.addTrafficSlice(1024 * 1024);
        assertEquals(1, agent.speedLimitRuleIndex());
        await(() -> Long.valueOf(50 * 1024).equals(agent.rateLimit()));
        // Reaching a limited step also sets the high-speed popup flag.
        assertTrue(mmkv.decodeBool("isShowGetHighSpeedPopup", false));
        // Recomputed before the next tick, the new window holds the step's slice.
        agent.updateRateLimit();
        assertEquals(1, agent.speedLimitRuleIndex());

        // An empty slice keeps the index where it is.
        agent.addTrafficSlice(0);
        assertEquals(1, agent.speedLimitRuleIndex());
        // With the limit duration at 0, the next recompute drops back to rule 0 and the limit
        // becomes 100 * 1024 = 102400.
        mmkv.encode("limitSpeedDurationSec", 0);
        agent.updateRateLimit();
        assertEquals(0, agent.speedLimitRuleIndex());
        await(() -> Long.valueOf(100 * 1024).equals(agent.rateLimit()));
    }

    @Test
    public void trafficTickUpdatesTheNotificationAndSavesTotals() throws Exception {
        startOn(ss());
        assertTunnelRelays();
        // Runs the tick the cancelled timer would have run: 4 bytes each way appear in the
        // notification and are saved as both total and last-session traffic.
        agent.onTrafficUpdated();
        Notification notification = shadowOf(agent).getLastForegroundNotification();
        assertEquals("4B\u2191 4B\u2193", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("{\"tx\":4,\"rx\":4}", SharedDataManip.mmkv().decodeString("totalTraffic", null));
        assertEquals("{\"tx\":4,\"rx\":4}", SharedDataManip.mmkv().decodeString("lastSessionTraffic", null));
    }

    @Test
    public void unclosedLastSessionIsReportedAtCreation() throws Exception {
        // A last status of 1 with traffic left over makes creation trace a restart with tx=5, then
        // reset the saved traffic to zero.
        SharedDataManip.setSharedDataInteger("lastConnectStatus", 1);
        SharedDataManip.mmkv().encode("lastSessionTraffic", "{\"tx\":5,\"rx\":6}");
        service();
        awaitTraced("pro_action2", "trigger=restart", "tx=5");
        assertEquals("{\"tx\":0,\"rx\":0}", SharedDataManip.mmkv().decodeString("lastSessionTraffic", null));
    }

    @Test
    public void idleCheckSchedulesAStopThatAutoStopBackCancels() throws Exception {
        startOn(ss());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // A zero-traffic check schedules an auto stop: _autoStopTime is set and one alarm is
        // scheduled; the autoStopBack command clears both.
        agent.checkIdleTraffic(Traffic.ZERO, 1000, 0);
        assertNotNull(agent._autoStopTime);
        assertEquals(1, alarms.getScheduledAlarms().size());
        request(254, 1, op("autoStopBack"), 5000);
        assertNull(agent._autoStopTime);
        assertEquals(0, alarms.getScheduledAlarms().size());

        agent.checkIdleTraffic(Traffic.ZERO, 1000, 0);
        // Moving the stop time 1 s into the past makes the next check stop the tunnel with "idle
        // check too slow".
        agent._autoStopTime = agent.now().plusSeconds(-1);
        agent.checkIdleTraffic(Traffic.ZERO, 1000, 0);
        assertEquals("idle check too slow", offReason().msg);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
