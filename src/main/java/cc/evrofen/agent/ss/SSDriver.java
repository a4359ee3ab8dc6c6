/*
 * Drives a native local tunnel from one executor thread. restart allocates ports into
 * VpnRuntimeInfo and starts the DNS resolver; start builds the JSON config through a configurator
 * chosen by the server URI scheme and launches the native side. One pending StopListener is then
 * completed at most once: with null when the native side reports the tunnel established, or with a
 * reason on start error, deadline or stop. Native callbacks are reposted to the executor so
 * pending state is touched only on its thread, and update changes the rate limit through the
 * control port.
 */
package cc.evrofen.agent.ss;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;
import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

import util.TaskExecutor;

public class SSDriver implements Driver {
    private final cc.evrofen.agent.DnsResolver dnsResolver;
    private final VpnConfig config;
    private final URI serverUri;
    private final TaskExecutor executor;
    private final Driver.StopListener stopListener;
    private final Driver.TrafficListener trafficListener;
    private final FdProtector fdProtector;
    private final int instanceId;
    /**
     * Callback of the start in progress: set by start, cleared by completePending before it is
     * invoked, so later reports find it null and do nothing.
     */
    private Driver.StopListener pendingResult;
    /**
     * Set by stop so an establish deadline check that fires afterwards returns without acting.
     */
    private boolean stopping = false;
    private final TunnelConfigurator configurator;

    private static native void startSSLocal(
            String config,
            String aclPath,
            String resDir,
            String bypassCountries,
            short controlPort,
            Driver.DnsResolver dnsResolver,
            FdProtector fdProtector,
            CmdProcessor cmdProcessor,
            SSLocalStartCallback finishCallback);

    private static native void stopSSLocal(Driver.Callback callback);

    private static native void updateRateLimit(
            short controlPort, FdProtector fdProtector, long new_rate, Driver.Callback callback);

    interface SSLocalStartCallback {
        void onResult(String errStr);
    }

    interface CmdProcessor {
        void onCommand(int cmd, byte[] params);
    }

    public SSDriver(
            TaskExecutor executor,
            int uniqueId,
            VpnConfig config,
            URI serverUri,
            FdProtector fdProtector,
            Driver.StopListener stopListener,
            Driver.TrafficListener trafficListener) {
        this.executor = executor;
        this.instanceId = uniqueId;
        this.serverUri = serverUri;
        this.config = config;
        this.fdProtector = fdProtector;
        // Each driver gets its own resolver, started in restart and stopped in stop.
        this.dnsResolver = cc.evrofen.agent.DnsResolver.create();

        {
            String scheme = serverUri.getScheme();
            // A "wg" scheme selects SsVpnConfigurator; any other or missing scheme uses
            // DefaultConfigurator.
            if (scheme != null && scheme.equals("wg")) {
                this.configurator = new SsVpnConfigurator();
            } else {
                this.configurator = new DefaultConfigurator();
            }
        }


        this.stopListener = stopListener;
        this.trafficListener = trafficListener;
    }

    private String buildConfigJson(ParcelFileDescriptor vpnFd, VpnRuntimeInfo runtimeInfo,
                                   Long rateLimit) {
        assert executor.isCurrentThread();

        JSONObject obj = configurator.buildConfigJson(config, serverUri, vpnFd, runtimeInfo);
        // The limit is added only when non-null; a failed put is ignored so the config is still
        // produced.
        if (rateLimit != null) {
            try {
               obj.put("rate-limit", rateLimit);
            } catch (Exception ignored) {
            }
        }
        return obj.toString();
    }

    /**
     * Posted after startSSLocal threw; checks pendingResult because the deadline check in start or
     * stop may already have completed it.
     */
    private void onLocalStartFailed() {
        if (this.pendingResult != null) {
            completePending(VpnStopReason.internal("ssLocalStart exception"));
        }
    }

    private void processCmd(int cmdId, byte[] param) {
        assert executor.isCurrentThread();
        if (cmdId == 0x01) { // traffic stat: four little-endian u64 values
            // Any other length is logged and dropped; a shorter array would make the getLong reads
            // throw.
            if (param.length != 32) {
                Log.e("Sfox.Agent.SS",
                        "[" + instanceId + "]: processCmd: Unexpected traffic stat length "
                                + param.length);
                return;
            }

            ByteBuffer buf = ByteBuffer.wrap(param).order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 0–7 and 8–15 become the two Traffic values and bytes 16–23 and 24–31 the two
            // Speed values, in the constructors' argument order.
            Traffic traffic = new Traffic(buf.getLong(0), buf.getLong(8));
            Speed speed = new Speed(buf.getLong(16), buf.getLong(24));

            trafficListener.onTrafficUpdated(traffic, speed);
        } else if (cmdId == 0x03) { // tunnel established
            // A report arriving after a failure, deadline or stop finds no pending callback and is
            // only logged.
            if (this.pendingResult != null) {
                Log.i("Sfox.Agent.SS", "[" + instanceId + "]: onEstablished");
                completePending(null);
            } else {
                Log.e("Sfox.Agent.SS", "[" + instanceId + "]: onEstablished: no callback");
            }
        } else {
            Log.e("Sfox.Agent.SS", "[" + instanceId + "]: processCmd: Unexpected cmd " + cmdId);
        }
    }

    /**
     * Reports restart as done with a null reason; it is posted, so it runs after restart has
     * returned.
     */
    private void finishStart(StopListener finishCallback) {
        Log.i("Sfox.Agent.SS", "[" + instanceId + "]: start end");
        finishCallback.onResult(null);
    }

    /**
     * The field is cleared before cb runs, so a callback that calls back into the driver sees no
     * pending start and cannot complete it twice.
     */
    private void completePending(VpnStopReason reason) {
        assert executor.isCurrentThread();
        assert this.pendingResult != null;

        StopListener cb = this.pendingResult;
        this.pendingResult = null;
        cb.onResult(reason);
    }

    /**
     * Runs at the start deadline and fails a start that is still waiting with a timeout reason;
     * after stop it returns early, since stop has already completed any pending callback.
     */
    private void checkEstablishTimeout() {
        assert executor.isCurrentThread();
        if (stopping) {
            return;
        }

        if (this.pendingResult != null) {
            completePending(VpnStopReason.timeout("wait established timeout"));
        }
    }

    private void startLocal(
            ParcelFileDescriptor vpnFd,
            VpnRuntimeInfo runtimeInfo,
            Long uploadSpeedLimit) {
        assert executor.isCurrentThread();

        // Building the config detaches the tun descriptor from vpnFd, so this must run before the
        // native start receives the config.
        String confStr = buildConfigJson(vpnFd, runtimeInfo, uploadSpeedLimit);

        String bypassList = null;
        if (config.bypassCountries != null) {
            // Countries are joined with commas, e.g. [a, b] gives "a,b".
            bypassList = String.join(",", config.bypassCountries);
        }

        try {
            // The short cast keeps the low 16 bits, so a port above 32767 arrives as a negative
            // short with the same bits. Commands from the native side are reposted to the
            // executor, and a start error completes the pending callback there only if it is still
            // set.
            startSSLocal(
                    confStr,
                    config.aclPath,
                    AppContext.getResourceDir().getAbsolutePath(),
                    bypassList,
                    (short) runtimeInfo.controlPort,
                    dnsResolver,
                    fdProtector,
                    (cmd, param) -> executor.post(() -> processCmd(cmd, param)),
                    errStr -> {
                        // A null error means the native start succeeded; establishment is reported
                        // later as command 0x03.
                        if (errStr == null) {
                            Log.e("Sfox.Agent.SS", "[" + instanceId + "]: startSSLocal: started");
                        } else {
                            // A timeout or stop may already have completed the callback.
                            executor.post(() -> {
                                if (this.pendingResult != null) {
                                    completePending(VpnStopReason.internal("ssLocalStart: " + errStr));
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            Log.e("Sfox.Agent.SS", "ssLocalStart: exception: ", e);
            try {
                vpnFd.close();
            } catch (Exception ignored) {
            }
            // The failure is reported through the executor rather than thrown, so the caller of
            // start returns normally.
            executor.post(this::onLocalStartFailed);
        }
    }

    @Override
    public void configureBuilder(VpnService.Builder builder, VpnRuntimeInfo runtimeInfo) {
        configurator.applyVpnSettings(builder, config, serverUri, runtimeInfo);
    }

    @Override
    public void start(
            ParcelFileDescriptor vpnPfd,
            VpnRuntimeInfo runtimeInfo,
            Long uploadSpeedLimit,
            Driver.StopListener finishCallback,
            Instant vpnStartTimeout) {
        assert executor.isCurrentThread();
        // Set before startLocal so the failure and establish reports posted from it find the
        // pending callback.
        this.pendingResult = finishCallback;

        this.startLocal(vpnPfd, runtimeInfo, uploadSpeedLimit);

        // If the deadline has already passed after the local start, the start fails at once;
        // otherwise a check is scheduled for the deadline.
        if (vpnStartTimeout.isBefore(Instant.now())) {
            Log.e("Sfox.Agent.SS", "[" + instanceId + "]: tunnelCreated: timeout after local start");
            completePending(VpnStopReason.timeout("timeout after local start"));
            return;
        } else {
            Instant now = Instant.now();
            // Example: a deadline 3,500 ms from now gives a delay of 3.5 seconds.
            double delay = (vpnStartTimeout.getMillis() - now.getMillis()) / 1000.0;
            // check the establishment once the timeout is reached
            this.executor.postDelayed(delay, this::checkEstablishTimeout);
        }
    }

    @Override
    public void stop(final Driver.Callback stopCallback) {
        // Set first, so a deadline check queued before the stop does nothing once it runs.
        stopping = true;
        this.dnsResolver.stop();

        Log.i("Sfox.Agent.SS", "[" + instanceId + "]: stop begin");
        // A start still waiting is completed with an internal reason before the native stop
        // begins.
        if (this.pendingResult != null) {
            Log.i("Sfox.Agent.SS", "[" + instanceId + "]: cancel in stop");
            completePending(VpnStopReason.internal("cancel in stop"));
        }

        // The native completion is reposted so stopCallback runs on the executor thread.
        stopSSLocal(() -> executor.post(() -> {
            Log.i("Sfox.Agent.SS", "[" + instanceId + "]: stop end");
            stopCallback.onResult();
        }));
    }

    @Override
    public void restart(
            VpnRuntimeInfo runtimeInfo,
            Long uploadSpeedLimit,
            StopListener finishCallback,
            Instant vpnStartTimeout) {
        Log.i("Sfox.Agent.SS", "[" + instanceId + "]: start begin");

        // Ports are stored into runtimeInfo here; start reads them for the config and the control
        // port, and update reads the control port.
        this.configurator.allocatePorts(runtimeInfo);
        this.dnsResolver.start();
        // Completion is posted, so finishCallback never runs inside restart itself.
        executor.post(() -> this.finishStart(finishCallback));
    }

    @Override
    public void update(VpnRuntimeInfo  runtimeInfo, Long uploadSpeedLimit) {
        // A null limit is sent as 0; the native call goes through the control port, and its
        // callback only logs.
        updateRateLimit((short) runtimeInfo.controlPort, fdProtector,
                uploadSpeedLimit != null ? uploadSpeedLimit : 0L,
                () -> Log.i("Sfox.Agent.SS", "updateRateLimit: complete"));
    }

}
