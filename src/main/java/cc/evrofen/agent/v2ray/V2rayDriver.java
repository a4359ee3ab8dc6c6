/*
 * Drives one vless tunnel through the libv2ray core in steps taken in order. restart picks the
 * local socks and HTTP ports, and configureBuilder shapes the VPN interface. start then builds the
 * JSON config, runs the core on its own thread, and starts tun2socks toward the socks port. The
 * start outcome goes out through pendingResult at most once: success, a config or start error, the
 * deadline timer, or a stop. Once running, traffic is polled and summed until stop sets stopping,
 * and stop's callback fires when tun2socks reports its end.
 */
package cc.evrofen.agent.v2ray;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.proxy.PortGenerator;
import app.proxy.QueryParams;
import app.proxy.Tun2SocksProcess;

import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;
import cc.evrofen.agent.ss.DefaultConfigurator;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;

import java.net.URI;

import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;
import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.TaskExecutor;

/**
 * Runs a vless:// server through the xray core: the core serves local socks and HTTP inbounds,
 * and tun2socks carries the tun device into the socks one. State is touched on the executor.
 */
public class V2rayDriver implements Driver {
    private static final String TAG = "Acme.Agent.V2ray";
    private final TaskExecutor executor = cc.evrofen.agent.VpnService.queue;
    private final int instanceId;
    private final VpnConfig config;
    private final URI serverUri;
    private final FdProtector protector;
    private final StopListener stopListener;
    private final TrafficListener trafficListener;
    /**
     * Filled by restart and read by buildConfig and the tun2socks process, so start must follow
     * restart.
     */
    private long socksPort;
    private V2RayPoint point;
    private Tun2SocksProcess tun2socks;
    /**
     * Holds the start's listener until its single answer; complete clears it, so every later
     * answer is dropped.
     */
    private StopListener pendingResult;
    private Callback stopCallback;
    /**
     * Set by stop and never cleared; the traffic loop and the core-started step check it to wind
     * down.
     */
    private boolean stopping = false;
    private Traffic traffic = Traffic.ZERO;

    public V2rayDriver(int instanceId, VpnConfig config, URI serverUri, FdProtector protector,
                       StopListener stopListener, TrafficListener trafficListener) {
        this.instanceId = instanceId;
        this.config = config;
        this.serverUri = serverUri;
        this.protector = protector;
        this.stopListener = stopListener;
        this.trafficListener = trafficListener;
    }

    /**
     * Example: adjMtu 100 gives 1400; a null adjMtu leaves 1500.
     */
    private int mtu() {
        return 1500 - (config.adjMtu != null ? config.adjMtu.intValue() : 0);
    }

    String buildConfig(VpnRuntimeInfo runtimeInfo) throws JSONException {
        QueryParams query = new QueryParams(serverUri.getRawQuery());
        JSONObject user = new JSONObject()
                .put("id", serverUri.getUserInfo())
                .put("encryption", query.getParam("encryption") != null ? query.getParam("encryption") : "none");
        if (query.getParam("flow") != null) {
            user.put("flow", query.getParam("flow"));
        }
        JSONObject server = new JSONObject()
                .put("address", serverUri.getHost())
                .put("port", serverUri.getPort())
                .put("users", new JSONArray().put(user));
        JSONObject stream = new JSONObject()
                .put("network", query.getParam("type") != null ? query.getParam("type") : "tcp")
                .put("security", query.getParam("security") != null ? query.getParam("security") : "none");
        if (query.getParam("sni") != null) {
            stream.put("tlsSettings", new JSONObject().put("serverName", query.getParam("sni")));
        }
        JSONObject outbound = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                .put("streamSettings", stream);
        JSONArray inbounds = new JSONArray()
                .put(new JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", socksPort)
                        .put("protocol", "socks").put("settings", new JSONObject().put("udp", true)))
                .put(new JSONObject().put("tag", "http").put("listen", "127.0.0.1")
                        .put("port", runtimeInfo.httpProxyPort).put("protocol", "http"));
        return new JSONObject()
                .put("stats", new JSONObject())
                .put("policy", new JSONObject().put("system", new JSONObject()
                        .put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
                .put("dns", new JSONObject().put("servers", new JSONArray()
                        .put(config.remoteDns != null ? config.remoteDns : "8.8.8.8")))
                .put("inbounds", inbounds)
                .put("outbounds", new JSONArray().put(outbound))
                .toString();
    }

    @Override
    public void restart(VpnRuntimeInfo runtimeInfo, Long rateLimit, StopListener finishCallback,
                        Instant deadline) {
        Log.i(TAG, "[" + instanceId + "]: prepare");
        PortGenerator generator = new PortGenerator();
        try {
            runtimeInfo.httpProxyPort = generator.generatePort(false);
            socksPort = generator.generatePort(true);
        } finally {
            // In finally, so the generator's sockets close even when a generatePort call throws.
            generator.closeSockets();
        }
        // Posted rather than called, so the caller's listener runs on the executor after restart
        // returns.
        executor.post(() -> finishCallback.onResult(null));
    }

    @Override
    public void configureBuilder(VpnService.Builder builder, VpnRuntimeInfo runtimeInfo) {
        // The same interface as the native proxy's tunnel: the xray core sits behind tun2socks.
        new DefaultConfigurator().applyVpnSettings(builder, config, serverUri, runtimeInfo);
    }

    @Override
    public void start(ParcelFileDescriptor tunnel, VpnRuntimeInfo runtimeInfo, Long rateLimit,
                      StopListener finishCallback, Instant deadline) {
        assert executor.isCurrentThread();
        pendingResult = finishCallback;
        try {
            point = Libv2ray.newV2RayPoint(new V2RayVPNServiceSupportsSet() {
                @Override
                public boolean protect(long fd) {
                    return protector.protect((int) fd);
                }

                @Override
                public long shutdown() {
                    // The core calls this from its own thread, so the reaction is posted to the
                    // executor while 0 is answered at once.
                    executor.post(() -> onCoreShutdown());
                    return 0;
                }
            }, false);
            point.setConfigureFileContent(buildConfig(runtimeInfo));
        } catch (JSONException e) {
            // A config that cannot be built answers the start before tun2socks exists, so a later
            // stop answers through its posted path.
            complete(VpnStopReason.internal("config: " + e.getMessage()));
            return;
        }
        tun2socks = new Tun2SocksProcess(executor, tunnel, "172.19.0.2", "255.255.255.252", null,
                mtu(), socksPort, 0, this::onTun2socksStopped);
        V2RayPoint core = point;
        // runLoop blocks while the core checks its server, so it runs off the queue.
        new Thread(() -> {
            try {
                core.runLoop(false);
                executor.post(this::onCoreStarted);
            } catch (Exception e) {
                Log.e(TAG, "[" + instanceId + "]: core start: " + e);
                executor.post(() -> complete(VpnStopReason.internal("core start: " + e.getMessage())));
            }
        }, "V2rayStart").start();
        // Example: a deadline 2500 ms away gives 2.5, and a passed deadline gives 0, so the
        // timeout fires at once. It is dropped if the start was already answered.
        double delay = Math.max(0, deadline.getMillis() - Instant.now().getMillis()) / 1000.0;
        executor.postDelayed(delay, () -> complete(VpnStopReason.timeout("wait established timeout")));
    }

    private void onCoreStarted() {
        // A stop that came while runLoop blocked may have found the core not yet running, so the
        // core is stopped here instead.
        if (stopping) {
            stopCore();
            return;
        }
        try {
            tun2socks.start();
        } catch (Exception e) {
            Log.e(TAG, "[" + instanceId + "]: tun2socks start: " + e);
            complete(VpnStopReason.internal("tun2socks start: " + e.getMessage()));
            return;
        }
        // Begins polling traffic, at a delay of 1 in the same unit as the timeout delay, before
        // answering success.
        executor.postDelayed(1, this::reportTraffic);
        complete(null);
    }

    /** Answers the start once; later answers are dropped. */
    private void complete(VpnStopReason reason) {
        // Cleared before calling, so a listener that triggers another complete sees null and
        // nothing repeats.
        StopListener cb = pendingResult;
        pendingResult = null;
        if (cb != null) {
            Log.i(TAG, "[" + instanceId + "]: start result " + reason);
            cb.onResult(reason);
        }
    }

    private void reportTraffic() {
        if (stopping) {
            return;
        }
        // Each poll reads the proxy outbound's uplink and downlink counters; the same pair is
        // added to the total and reported as the speed.
        long up = point.queryStats("proxy", "uplink");
        long down = point.queryStats("proxy", "downlink");
        traffic = traffic.add(new Traffic(up, down));
        trafficListener.onTrafficUpdated(traffic, new Speed(up, down));
        executor.postDelayed(1, this::reportTraffic);
    }

    private void onCoreShutdown() {
        // A shutdown after stop began is expected. Any other shutdown means the core ended by
        // itself, and stopListener is told.
        if (!stopping) {
            Log.e(TAG, "[" + instanceId + "]: core stoped");
            stopListener.onResult(VpnStopReason.internal("xray core stoped"));
        }
    }

    private void stopCore() {
        try {
            point.stopLoop();
        } catch (Exception e) {
            Log.e(TAG, "[" + instanceId + "]: stopLoop: " + e);
        }
    }

    private void onTun2socksStopped() {
        Log.i(TAG, "[" + instanceId + "]: stop end");
        // Taken and cleared so stop's callback runs once, even if tun2socks reports its end again.
        Callback cb = stopCallback;
        stopCallback = null;
        if (cb != null) {
            cb.onResult();
        }
    }

    @Override
    public void stop(Callback callback) {
        // Set first so the traffic poll and a late core start wind down instead of carrying on.
        stopping = true;
        stopCallback = callback;
        // A start still waiting is answered with a cancel reason; after success pendingResult is
        // already null and this does nothing.
        complete(VpnStopReason.internal("cancel in stop"));
        if (point != null && point.getIsRunning()) {
            stopCore();
        }
        if (tun2socks != null) {
            tun2socks.stop();
        } else {
            // With no tun2socks process nothing will report an end, so the stop answer is posted
            // here.
            executor.post(this::onTun2socksStopped);
        }
    }

    /**
     * The xray core has no rate limit to set; the limit only shows in the log.
     */
    @Override
    public void update(VpnRuntimeInfo runtimeInfo, Long rateLimit) {
        Log.i(TAG, "[" + instanceId + "]: rate limit " + rateLimit + " not applied by the xray core");
    }
}
