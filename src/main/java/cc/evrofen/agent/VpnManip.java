package cc.evrofen.agent;

import android.app.PendingIntent;
import android.os.ParcelFileDescriptor;

import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URI;

import util.TaskExecutor;

/**
 * Builds the VPN interface and runs one driver on it. Everything runs on the service queue; the
 * driver answers there too.
 */
public class VpnManip {
    /**
     * The android.net.VpnService the agent runs as; it names the activity the system's VPN
     * settings open.
     */
    public abstract static class VpnServiceWithBuilder extends android.net.VpnService {
        public abstract PendingIntent vpnConfigureIntent();

        Builder newBuilder() {
            Builder builder = new Builder();
            PendingIntent intent = vpnConfigureIntent();
            if (intent != null) {
                builder.setConfigureIntent(intent);
            }
            return builder;
        }
    }

    /**
     * Called once per start: null when the tunnel is established, the reason otherwise.
     */
    public interface StartVpnCallback {
        void onResult(VpnStopReason reason);
    }

    /**
     * A running driver stopped by itself.
     */
    public interface Callback {
        void onResult(VpnStopReason reason);
    }

    private final VpnServiceWithBuilder service;
    private final TaskExecutor queue;
    private final Driver.TrafficListener trafficListener;
    private final Callback stopCallback;
    private final FdProtector fdProtector;
    private Driver driver;
    private ParcelFileDescriptor tunnel;
    private int instanceCount = 0;
    private int startCount = 0;
    public VpnRuntimeInfo runtimeInfo;

    VpnManip(VpnServiceWithBuilder service, TaskExecutor queue, File protectFile,
             Driver.TrafficListener trafficListener, Callback stopCallback) {
        this.service = service;
        this.queue = queue;
        this.trafficListener = trafficListener;
        this.stopCallback = stopCallback;
        this.fdProtector = service::protect;
    }

    /**
     * A start while a driver runs is an update: the running driver is stopped first and the new
     * one takes its place. A start that a later one replaces reports nothing; the later start
     * reports the outcome.
     */
    void startVpn(VpnConfig config, Long rateLimit, StartVpnCallback callback, Instant deadline,
                  TracingSystem.Span span) {
        assert queue.isInQueue();
        int start = ++startCount;
        if (driver != null) {
            stopVpn(() -> startVpn(config, rateLimit, callback, deadline, span));
            return;
        }
        StartVpnCallback once = new StartVpnCallback() {
            private boolean called = false;

            @Override
            public void onResult(VpnStopReason reason) {
                if (!called && start == startCount) {
                    called = true;
                    callback.onResult(reason);
                }
            }
        };
        URI serverUri;
        try {
            serverUri = UriMerger.mergeUri(config.network, config.networkAddition);
        } catch (RuntimeException e) {
            once.onResult(VpnStopReason.internal("server uri: " + e.getMessage()));
            return;
        }
        int instanceId = ++instanceCount;
        VpnRuntimeInfo info = new VpnRuntimeInfo();
        Driver newDriver = DriverFactory.createDriver(instanceId, config, serverUri, fdProtector,
                reason -> onDriverStopped(instanceId, reason), trafficListener);
        driver = newDriver;
        runtimeInfo = info;
        Log.i("Sfox.Agent", "startVpn: driver " + instanceId + " for " + serverUri.getScheme());
        newDriver.restart(info, rateLimit, reason -> {
            if (reason != null || driver != newDriver || start != startCount) {
                once.onResult(reason != null ? reason : VpnStopReason.internal("start replaced"));
                return;
            }
            establish(newDriver, info, rateLimit, once, deadline);
        }, deadline);
    }

    private void establish(Driver newDriver, VpnRuntimeInfo info, Long rateLimit,
                           StartVpnCallback callback, Instant deadline) {
        ParcelFileDescriptor pfd;
        try {
            VpnServiceWithBuilder.Builder builder = service.newBuilder();
            newDriver.configureBuilder(builder, info);
            pfd = builder.establish();
        } catch (RuntimeException e) {
            Log.e("Sfox.Agent", "establish: exception", e);
            callback.onResult(VpnStopReason.internal("establish: " + e.getMessage()));
            return;
        }
        // establish answers null when the app is not (or no longer) prepared for VPN.
        if (pfd == null) {
            callback.onResult(VpnStopReason.internal("establish: no permission"));
            return;
        }
        tunnel = pfd;
        if (deadline.isBefore(Instant.now())) {
            callback.onResult(VpnStopReason.timeout("timeout before driver start"));
            return;
        }
        newDriver.start(pfd, info, rateLimit, callback::onResult, deadline);
    }

    private void onDriverStopped(int instanceId, VpnStopReason reason) {
        queue.execute(() -> {
            if (driver != null && instanceId == instanceCount) {
                stopCallback.onResult(reason != null ? reason : VpnStopReason.internal("driver stoped"));
            }
        });
    }

    /**
     * Stops the driver and closes the interface; the callback follows on the queue, also when
     * nothing runs.
     */
    void stopVpn(Driver.Callback callback) {
        assert queue.isInQueue();
        Driver running = driver;
        if (running == null) {
            queue.post(callback::onResult);
            return;
        }
        running.stop(() -> queue.execute(() -> {
            if (driver == running) {
                driver = null;
                runtimeInfo = null;
                closeTunnel();
            }
            callback.onResult();
        }));
    }

    private void closeTunnel() {
        ParcelFileDescriptor pfd = tunnel;
        tunnel = null;
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                Log.e("Sfox.Agent", "close tunnel: " + e);
            }
        }
    }

    void updateRateLimit(Long rateLimit) {
        assert queue.isInQueue();
        if (driver != null && runtimeInfo != null) {
            driver.update(runtimeInfo, rateLimit);
        }
    }

    /**
     * Protects a descriptor a client handed to the fd protector; runs on the protector's thread.
     */
    boolean protectFd(FileDescriptor fd) {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd)) {
            return service.protect(pfd.getFd());
        } catch (Exception e) {
            Log.e("Sfox.Agent", "protectFd: " + e);
            return false;
        }
    }
}
