/*
 * Runs a VPN service whose state changes all pass through one shared serial task queue. Start,
 * update, stop and query requests come from a start intent, from messages on a bound Messenger, or
 * from public methods. Each is posted to the queue, builds a SessionInfo and VpnConfig, and hands
 * them to VpnManip, whose callbacks move status from Off to Connecting, On, Disconnecting and back
 * to Off. Every status change is broadcast within the package and reported to overridable onTunnel
 * hooks, and sessions are persisted through SessionSaver. Starts from an intent wait until the
 * fd-protector socket server begun in onCreate is listening.
 */
package cc.evrofen.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.proxy.DigestUtils;
import app.proxy.LocalSocketServer;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.common.Worker;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import util.BundleFormatter;
import util.TaskExecutor;

public abstract class VpnService extends VpnManip.VpnServiceWithBuilder {
    /**
     * Static, so every instance shares it. Methods that assert isInQueue rely on all status,
     * session and config writes running here one at a time, and callSync blocks the calling thread
     * until the task has run.
     */
    final public static TaskExecutor queue = new TaskExecutor("AgentQueue");
    /**
     * Set only by the static block below; stays false when the native library cannot be linked,
     * and no error is thrown.
     */
    public static Boolean libLoadSuccess = false;
    public static final NetworkListener networkListener = new NetworkListener(queue);
    Messenger messenger;
    final private boolean initialized = false;

    /**
     * Written only by changeStatus on the queue; volatile so a thread reading it off the queue
     * sees the latest write.
     */
    private volatile VpnStatus status = VpnStatus.Off;
    /**
     * The current session, replaced by applyConfig or startFromIntent; startVpnWhenReady compares
     * it by identity to detect a replacement.
     */
    private SessionInfo session;
    private VpnConfig config;
    /**
     * Null means no limit; updateRateLimit turns zero or negative input into null before it gets
     * here.
     */
    private Long rateLimit;
    /**
     * The first reason wins: stopSession and onStartResult only set it while it is null, and it is
     * reset to null when a new session begins.
     */
    private VpnStopReason stopReason;

    private Speed speed = Speed.ZERO;
    final private ClockOffset clock = new ClockOffset();
    /**
     * Built with the same ClockOffset that now() reads.
     */
    final private SessionSaver sessionCache = new SessionSaver(clock);

    /**
     * Set when a limit arrives during Connecting; the startVpnWhenReady callback applies rateLimit
     * once status reaches On.
     */
    private Boolean delayRateLimit = false;

    /**
     * The same path goes to VpnManip and to the fd-protector server; stopFdProtector deletes the
     * file.
     */
    final private File protectFile = new File(AppContext.dataDir(), "protect_path");
    private ProtectFdHandler fdProtector;
    /**
     * Non-null until the fd protector reports it is listening, then set to null for good; null
     * therefore means "already started", and addStartedListener posts listeners instead of storing
     * them.
     */
    private List pendingCallbacks = new ArrayList();
    final private VpnManip vpnManip;
    final CommandRegistry commands = new CommandRegistry(queue);
    /**
     * Counts onBind against onUnbind and is used only in log lines.
     */
    int bindCount = 0;

    static {
        // Runs once per class load; a missing native library is recorded in libLoadSuccess rather
        // than failing class initialization.
        try {
            System.loadLibrary("lansadex_sdk2");
            libLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            libLoadSuccess = false;
        }
    }

    public VpnService() {
        // The driver reports cumulative traffic into the current session and keeps only the most
        // recent speed sample.
        Driver.TrafficListener trafficListener = (traffic, speed) -> {
            session.setTraffic(traffic);
            this.speed = speed;
        };
        // A stop that VpnManip reports on its own ends the session with the given reason.
        VpnManip.Callback callback = reason -> stopSession(reason);
        vpnManip = new VpnManip(this, queue, protectFile, trafficListener, callback);
    }

    /**
     * With no session the bundle stays null, so the reply carries no data. Otherwise session
     * fields and the current speed are written into one shared bundle.
     */
    private void replyWithSessionInfo(int id, Messenger replyTo) {
        VpnSessionInfo sessionInfo = buildSessionInfo();
        Bundle bundle = sessionInfo != null ? new Bundle() : null;
        if (bundle != null) {
            sessionInfo.setupBundle(bundle);
            speed.setupBundle(bundle);
        }
        sendResponseMessage(id, replyTo, bundle);
    }

    private void runCommand(int id, Messenger replyTo, Bundle bundle) {
        queue.execute(() -> executeCommand(bundle, id, replyTo));
    }

    /**
     * A reply is always sent. If the command throws, the response is an empty bundle with no
     * "data" key.
     */
    private void executeCommand(Bundle bundle, int id, Messenger replyTo) {
        String op = bundle.getString("op");
        Bundle args = bundle.getBundle("args");
        Bundle response = new Bundle();
        try {
            Bundle data = commands.execute(op, args);
            response.putBundle("data", data);
        } catch (Exception e) {
            Log.e("Sfox.Agent", "command " + op + ": exception", e);
        }
        sendResponseMessage(id, replyTo, response);
    }

    /**
     * With no prior config the bundle is applied over defaults. Otherwise it is applied to a clone
     * of the current config, so keys missing from the bundle keep their previous values. The
     * "deadline" extra is read as a long and defaults to 0.
     */
    private void startFromBundle(Bundle b, VpnManip.StartVpnCallback callback, TracingSystem.Span span) {
        VpnConfig newConfig;
        VpnConfig oldConfig = config;
        if (oldConfig == null) {
            newConfig = new VpnConfig();
        } else {
            assert session != null;
            newConfig = null;
            try {
                newConfig = (VpnConfig) oldConfig.clone();
            } catch (Exception e) {
            }
        }
        newConfig.fromBundle(b);
        applyConfig(newConfig, callback, new Instant(b.getLong("deadline", 0)), span);
    }

    private void stopByUser(String reason) {
        stopSession(VpnStopReason.user(reason));
    }

    /**
     * Before the protector is listening, the listener waits in pendingCallbacks. Afterwards it is
     * posted rather than called inline, so it runs after the current queue task finishes.
     */
    private void addStartedListener(LocalSocketServer.StartListener listener) {
        assert queue.isInQueue();
        List callbacks = pendingCallbacks;
        if (callbacks != null) {
            callbacks.add(listener);
        } else {
            queue.post(() -> invokeStarted(listener));
        }
    }

    private static void invokeStarted(LocalSocketServer.StartListener listener) {
        listener.onStarted();
    }

    /**
     * Connecting and On first move to Disconnecting and then fall through into default.
     * Disconnecting also lands in default and asks the driver to stop again. Off does nothing, so
     * the callback is not invoked in that state.
     */
    private void stopVpn(Driver.Callback callback) {
        assert queue.isInQueue();
        switch (status) {
            case Connecting:
            case On:
                changeStatus(VpnStatus.Disconnecting);
            default:
                vpnManip.stopVpn(new Driver.Callback() {
                    @Override
                    public void onResult() {
                        assert queue.isInQueue();
                        try {
                            // The finally block ensures status reaches Off and the caller's
                            // callback runs even if resetting speed throws.
                            speed = Speed.ZERO;
                        } finally {
                            changeStatus(VpnStatus.Off);
                            callback.onResult();
                        }
                    }
                });
                break;
            case Off:
                break;
        }
    }

    /**
     * Used on the update path, which does not wait for the fd protector. The onTunnelUpdate hook's
     * exceptions are logged so they cannot abort the start, and the driver's result goes through
     * onStartResult.
     */
    private void startVpnNow(VpnManip.StartVpnCallback callback, Instant deadline, TracingSystem.Span span) {
        assert queue.isInQueue();
        try {
            onTunnelUpdate();
        } catch (Exception e) {
            Log.e("Sfox.Agent", "updateVpnConfig: onTunnelUpdate: exception " + e);
        }
        changeStatus(VpnStatus.Connecting);
        vpnManip.startVpn(
                config,
                rateLimit,
                reason -> onStartResult(span, callback, reason),
                deadline,
                span);
    }

    /**
     * Used on the intent path. Status moves to Connecting at once, so a stopSession arriving while
     * the driver waits for the fd protector still takes effect.
     */
    private void startVpnWhenReady(Instant instant, TracingSystem.Span span) {
        assert queue.isInQueue();
        changeStatus(VpnStatus.Connecting);
        VpnManip.StartVpnCallback cb = new VpnManip.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason vpnStopReason) {
                assert queue.isInQueue();
                // A stop or replacement moved status away while the driver was starting, so the
                // result is dropped and only the span is closed.
                if (status != VpnStatus.Connecting) {
                    Log.e("Sfox.Agent", "startVpn complete in state " + status);
                    if (span != null) {
                        span.incrementMetric("IgnoreForState", 1);
                        span.setValue("Status", status.toString());
                        span.stop();
                        return;
                    }
                    return;
                }
                assert status == VpnStatus.Connecting;
                if (vpnStopReason == null) {
                    session.setConnectedTime(now());
                    saveSessionInfo();
                    changeStatus(VpnStatus.On);
                    try {
                        onTunnelStarted();
                    } catch (Exception e) {
                        Log.e("Sfox.Agent", "startVpn: onTunnelStarted: exception " + e);
                    }
                    if (span != null) {
                        span.incrementMetric("Success", 1);
                        span.stop();
                    }
                    // A rate limit that arrived during Connecting is pushed to the driver now that
                    // the tunnel is up, and the flag is cleared so it is applied only once.
                    if (delayRateLimit) {
                        delayRateLimit = false;
                        Log.i("Sfox.Agent", "updateRateLimit: delay processed");
                        vpnManip.updateRateLimit(rateLimit);
                        return;
                    }
                    return;
                }
                // The start failed: the session is stopped first, and the span then records the
                // reason as its metric name.
                stopSession(vpnStopReason);
                if (span != null) {
                    span.incrementMetric(vpnStopReason.toString(), 1);
                    span.stop();
                }
            }
        };
        // The driver is not started until the fd protector is listening, so sockets the driver
        // opens can already be protected. An update taken meanwhile has started its own session,
        // which answers it; this start is then dropped rather than replacing the update's.
        SessionInfo startSession = session;
        addStartedListener(new LocalSocketServer.StartListener() {
            @Override
            public void onStarted() {
                if (session == startSession) {
                    vpnManip.startVpn(config, rateLimit, cb, instant, span);
                }
            }
        });
    }

    /**
     * The deadline is fixed when updateVpnConfig is called. For example, a timeout of 2.5 gives
     * now plus 2500 ms; if the queue reaches this task later than that, the update is dropped and
     * the span is closed without starting anything.
     */
    private void updateConfigAsync(Instant deadline, TracingSystem.Span span, VpnConfig config) {
        if (deadline.isBefore(Instant.now())) {
            Log.e("Sfox.Agent", "updateVpnConfig: timeout in async");
            if (span != null) {
                span.incrementMetric("IgnoreForDadline", 1);
                span.stop();
                return;
            }
            return;
        }
        applyConfig(config, new VpnManip.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason reason) {
                assert queue.isInQueue();
                if (reason != null) {
                    Log.e("Sfox.Agent", "updateVpnConfig: from local: error, stopReason = " + reason);
                } else {
                    Log.i("Sfox.Agent", "updateVpnConfig: from local: success");
                }
            }
        }, deadline, span);
    }

    /**
     * Reuses the device id of the session being replaced, which is null when there is none. The
     * new session id hashes that id with the current time. The old session is saved before the
     * fields are swapped, then the new one is started without waiting for the fd protector.
     */
    private void applyConfig(VpnConfig newConfig, VpnManip.StartVpnCallback callback, Instant deadline, TracingSystem.Span span) {
        assert queue.isInQueue();
        String deviceId = deviceId();
        Instant now = now();
        SessionInfo newSession = new SessionInfo(VpnSessionInfo.TunnelStartSource.App, makeSessionId(deviceId, now), newConfig.appSessionId, deviceId, new Traffic(), now, newConfig.userData);
        // persists the previous session before it is replaced
        saveSessionInfo();
        this.config = newConfig;
        this.session = newSession;
        stopReason = null;
        speed = Speed.ZERO;
        startVpnNow(callback, deadline, span);
    }

    /**
     * Only a start from Off is accepted. In any other state the intent is ignored, and nothing
     * replies to its sender.
     */
    private void startFromIntent(VpnConfig vpnConfig, SessionInfo newSession, Instant instant, TracingSystem.Span span) {
        VpnStatus vpnStatus = status;
        if (vpnStatus != VpnStatus.Off) {
            Log.e("Sfox.Agent", "service onStartCommand: ignore start cmd in state " + vpnStatus);
            return;
        }
        config = vpnConfig;
        this.session = newSession;
        stopReason = null;
        speed = new Speed(0, 0);
        startVpnWhenReady(instant, span);
    }

    /**
     * A repeated status is a no-op, so listeners never get two broadcasts for one state. The
     * broadcast goes out before the hook runs, and hook exceptions are only logged.
     */
    private void changeStatus(VpnStatus vpnStatus) {
        assert queue.isInQueue();
        if (status == vpnStatus) {
            return;
        }
        Log.i("Sfox.Agent", "VpnStatus " + status.toString() + " -> " + vpnStatus.toString());
        status = vpnStatus;
        broadcastAction("cc.evrofen.VpnService.VPN_STATUS_CHANGED2");
        try {
            onTunnelStateChanged(vpnStatus);
        } catch (Exception e) {
            Log.e("Sfox.Agent", "onTunnelStateChanged: exception", e);
        }
    }

    /**
     * Three outcomes. If status is no longer Connecting, the caller always gets a non-null reason,
     * preferring any stopReason already recorded over the driver's, and a success is converted
     * into an internal "start cancel" reason. On a driver failure, the caller is told before the
     * session is stopped. On success, the connect time is stored and saved, status becomes On, and
     * the caller gets null.
     */
    private void onStartResult(TracingSystem.Span span, VpnManip.StartVpnCallback callback, VpnStopReason vpnStopReason) {
        assert queue.isInQueue();
        if (status != VpnStatus.Connecting) {
            Log.e("Sfox.Agent", "updateVpn: onResult: ignore in state " + status);
            if (span != null) {
                span.incrementMetric("IgnoreForState", 1);
                span.setValue("Status", status.toString());
                span.stop();
            }
            if (vpnStopReason == null) {
                vpnStopReason = VpnStopReason.internal("start cancel in state " + status);
            }
            if (stopReason == null) {
                stopReason = vpnStopReason;
            }
            callback.onResult(stopReason);
        } else if (vpnStopReason != null) {
            if (span != null) {
                span.incrementMetric(vpnStopReason.toString(), 1);
                span.stop();
            }
            callback.onResult(vpnStopReason);
            stopSession(vpnStopReason);
        } else {
            session.setConnectedTime(now());
            saveSessionInfo();
            changeStatus(VpnStatus.On);
            try {
                onTunnelStarted();
            } catch (Exception e) {
                Log.e("Sfox.Agent", "updateVpnConfig: onTunnelStarted: exception " + e);
            }
            if (span != null) {
                span.incrementMetric("Success", 1);
                span.stop();
            }
            callback.onResult(null);
        }
    }

    /**
     * Equal values, including two nulls, change nothing. The new value is stored in every state,
     * but it reaches the driver only in On; during Connecting it is deferred through
     * delayRateLimit.
     */
    private void applyRateLimit(Long newLimit) {
        if (Objects.equals(rateLimit, newLimit)) {
            return;
        }
        rateLimit = newLimit;
        switch (status) {
            case Off:
                Log.i("Sfox.Agent", "updateRateLimit: ignore in state " + status);
                break;
            case On:
                delayRateLimit = false;
                vpnManip.updateRateLimit(rateLimit);
                break;
            case Connecting:
                delayRateLimit = true;
                Log.i("Sfox.Agent", "updateRateLimit: delay process in state " + status);
                break;
            case Disconnecting:
                Log.i("Sfox.Agent", "updateRateLimit: ignore in state " + status);
                break;
            default:
                break;
        }
    }

    /**
     * The intent is limited to this package and always carries "state". It adds "stopReason" when
     * one is recorded, and "runtimeInfo" only while On and when VpnManip has it. Any exception is
     * logged, never thrown.
     */
    private void broadcastAction(String action) {
        assert queue.isInQueue();
        try {
            Intent intent = new Intent(action);
            intent.putExtra("state", status.toString());
            intent.setPackage(AppContext.packageName());
            if (stopReason != null) {
                Bundle bundle = new Bundle();
                stopReason.setupBundle(bundle);
                intent.putExtra("stopReason", bundle);
            }
            if (status == VpnStatus.On) {
                VpnRuntimeInfo vpnRuntimeInfo = vpnManip.runtimeInfo;
                if (vpnRuntimeInfo != null) {
                    intent.putExtra("runtimeInfo", vpnRuntimeInfo.toBundle());
                }
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Sfox.Agent", "broadcastVpnStatus: exception", e);
        }
    }

    private void registerCommand(String command, CommandCallback callback) {
        commands.register(command, callback);
    }

    private void removeCommandOnQueue(String command) {
        commands.unregister(command);
    }

    /**
     * Records an "unknown reason" when nothing else stopped the session and reports it to
     * onTunnelStoped after the driver stops. The null return suits callSync.
     */
    private Object stopOnDestroy() {
        if (stopReason == null) {
            stopReason = VpnStopReason.unknownReason("unknown reason destory");
        }
        stopVpn(new Driver.Callback() {
            @Override
            public void onResult() {
                assert queue.isInQueue();
                onTunnelStoped(stopReason);
            }
        });
        return null;
    }

    private void postSessionInfoReply(int id, Messenger replyTo) {
        queue.execute(() -> replyWithSessionInfo(id, replyTo));
    }

    private void stopPrepareFailed() {
        stopSession(VpnStopReason.internal("prepare failed"));
    }

    /**
     * Called through callSync, so this read runs on the queue.
     */
    private VpnSessionInfo querySessionInfo() {
        return buildSessionInfo();
    }

    private Speed querySpeed() {
        return speed;
    }

    private VpnStatus queryStatus() {
        return status;
    }
    /**
     * Answers a QUERY broadcast by rebroadcasting the current state under the INIT action; the
     * work is done on the queue, not on the receiver's thread.
     */
    private final BroadcastReceiver queryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cc.evrofen.VpnService.QUERY")) {
                queue.execute(() -> sendInitStatus());
                return;
            }
            Log.e("Sfox.Agent", "onReceiver: unknown intent " + intent);
        }

        private void sendInitStatus() {
            broadcastAction("cc.evrofen.VpnService.VPN_STATUS_INIT");
        }
    };

    /**
     * From Android 14, runtime-registered receivers must declare whether they are exported;
     * RECEIVER_NOT_EXPORTED keeps other apps from sending QUERY to it.
     */
    private void registerQueryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cc.evrofen.VpnService.QUERY");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(queryReceiver, intentFilter);
        } else {
            registerReceiver(queryReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterQueryReceiver() {
        unregisterReceiver(queryReceiver);
    }

    /**
     * The reply uses what 255 and echoes the request id in arg1, so the client can match it to its
     * request. A RemoteException, for example from a client that has died, is only logged.
     */
    private void sendResponseMessage(int id, Messenger messenger, Bundle bundle) {
        assert queue.isInQueue();
        TracingSystem.logEvent("CmdResponse", new HashMap<String, Object>() {{
            put("id", id);
            String s = BundleFormatter.format(bundle);
            if (s != null) put("response", s);
        }});
        try {
            Message message = Message.obtain(null, 255, id, 0, null);
            if (bundle != null) {
                message.setData(bundle);
            }
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("Sfox.Agent", "svr: ==> " + id + ": send exception " + e);
        }
    }

    /**
     * Persists the current session through SessionSaver; with no session it only logs.
     */
    private void saveSessionInfo() {
        if (session == null) {
            Log.i("Sfox.Agent", "saveSessionInfo: no session info");
        } else {
            sessionCache.saveSession(session);
        }
    }

    /**
     * Times are relative to the session's start and connect instants. For example, start 1000,
     * connected 1300 and now 5300 give startElapsedMs 300 and elapsedMs 4000. A session with no
     * end code reports On.
     */
    private VpnSessionInfo buildSessionInfo() {
        if (session == null) {
            return null;
        }
        VpnSessionInfo sessionInfo = new VpnSessionInfo(session.getSessionId(),
                session.getStartSource(),
                session.getStartTime().getMillis(),
                session.getTraffic(),
                session.getSessionTag());
        sessionInfo.appSessionId = session.getAppSessionId();
        if (session.getConnectedTime() != null) {
            long connectedMillis = session.getConnectedTime().getMillis();
            sessionInfo.startElapsedMs = connectedMillis - sessionInfo.startTimeMs;
            sessionInfo.elapsedMs = now().getMillis() - connectedMillis;
        }
        sessionInfo.endCode = session.getEndCode();
        if (sessionInfo.endCode == null) {
            sessionInfo.endCode = VpnSessionInfo.TunnelEndCode.On;
        }
        sessionInfo.endMsg = session.getEndMsg();
        return sessionInfo;
    }

    /**
     * The server's start notice arrives on its own thread and is posted to the queue. There,
     * pendingCallbacks is flushed once and set to null, and an exception from one listener does
     * not stop the others. When the server finishes, with or without an error, the session is
     * stopped.
     */
    private void startFdProtector() {
        assert fdProtector == null;
        Log.i("Sfox.Agent", "startVpnFdProtector: begin");
        LocalSocketServer.StartListener startListener = new LocalSocketServer.StartListener() {
            @Override
            public void onStarted() {
                queue.post(() -> notifyStarted());
            }

            private void notifyStarted() {
                Log.i("Sfox.Agent", "fd protector started");
                List callbacks = pendingCallbacks;
                pendingCallbacks = null;
                assert callbacks != null;
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    LocalSocketServer.StartListener listener = (LocalSocketServer.StartListener) it.next();
                    try {
                        listener.onStarted();
                    } catch (Exception e) {
                        Log.e("Sfox.Agent", "fd protector: call exception error", e);
                    }
                }
            }
        };
        fdProtector = new ProtectFdHandler("FdProtector", protectFile, startListener) {
            @Override
            public void onComplete(Exception exc) {
                queue.execute(() -> onFinished(exc));
            }

            @Override
            public boolean protectFd(FileDescriptor fileDescriptor) {
                return vpnManip.protectFd(fileDescriptor);
            }

            private void onFinished(Exception exc) {
                if (exc != null) {
                    Log.e("Sfox.Agent", "fd protect stoped with exception: " + exc);
                } else {
                    Log.i("Sfox.Agent", "dns resolver stoped");
                }
                // Cleared so stopFdProtector does not close a server that has already exited.
                fdProtector = null;
                stopSession(VpnStopReason.internal("FdProtect exit"));
            }
        };
    }

    /**
     * Closes the server if it is still running and removes its socket file. Deleting a file that
     * does not exist is harmless and only skips the log line.
     */
    private void stopFdProtector() {
        LocalSocketServer localSocketServer = fdProtector;
        if (localSocketServer != null) {
            localSocketServer.close();
            fdProtector = null;
        }
        if (protectFile.delete()) {
            Log.i("Sfox.Agent", protectFile.getAbsolutePath() + " removed");
        }
    }

    /**
     * This overload passes 0 for the short value and also initializes Worker; the overload below
     * does not.
     */
    public static void configure(Context context, int i) {
        AppContext.init(context, "LansadexAgent", i, (short) 0);
        Worker.init(context);
        DriverFactory.initV2Env();
    }

    public static void configure(Context context, int i, short s) {
        AppContext.init(context, "LansadexAgent", i, s);
        DriverFactory.initV2Env();
    }

    /**
     * Posted to the queue; ends the session with a user reason carrying the given text.
     */
    public void autoStop(final String reason) {
        queue.execute(() -> stopByUser(reason));
    }

    public void createCommand(String command, CommandCallback callback) {
        queue.execute(() -> registerCommand(command, callback));
    }

    /**
     * Reads the session without going through the queue, so it may see a session that is being
     * replaced.
     */
    public String deviceId() {
        SessionInfo session2 = session;
        if (session2 == null) {
            return null;
        }
        return session2.getDeviceId();
    }

    public Instant now() {
        return clock.currentInstant();
    }

    /**
     * bindCount is incremented for every bind, but only the BIND action gets the Messenger; other
     * actions fall back to the platform default. The Messenger is created on the first such bind
     * and reused after that.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Sfox.Agent", "service onBind: " + (intent == null ? "null" : intent.getAction()));
        bindCount++;
        if (!"cc.evrofen.VpnService.BIND".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        if (messenger == null) {
            // The no-argument Handler uses the looper of the thread calling onBind. Each case
            // below only hands work to the queue.
            messenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message message) {
                    int mId = message.arg1;
                    Bundle data = message.getData();
                    TracingSystem.logEvent("CmdRequest", new HashMap<String, Object>() {{
                        put("id", mId);
                        String s = BundleFormatter.format(data);
                        if (s != null) put("request", s);
                    }});
                    Messenger replyTo = message.replyTo;
                    // Requests without a replyTo are dropped, including stop requests.
                    if (replyTo == null) {
                        Log.e("Sfox.Agent", "svr: ==> request no response to");
                        return;
                    }
                    // 254 runs a registered command, 4 stops the session, 2 returns session info
                    // and 3 applies a config update.
                    switch (message.what) {
                        case 254:
                            runCommand(mId, replyTo, data);
                            return;
                        case 4:
                            queue.execute(() -> stopUser());
                            return;
                        case 2:
                            postSessionInfoReply(mId, replyTo);
                            return;
                        case 3:
                            handleRemoteUpdate(mId, replyTo, data);
                            return;
                        default:
                            Log.e("Sfox.Agent", "svr: ==> not support command " + message.what);
                            return;
                    }
                }

                private void stopUser() {
                    stopSession(VpnStopReason.user("user stoped"));
                }
            });
        }
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Sfox.Agent", "service create");
        TracingSystem.logEvent("SvrCreate", null);
        // The protector starts before any start command can arrive, so sockets the driver opens
        // can be protected.
        startFdProtector();
        registerQueryReceiver();
    }

    @Override
    public void onDestroy() {
        Log.i("Sfox.Agent", "service destory, bindCount=" + bindCount);
        TracingSystem.logEvent("SvrDestory", null);
        unregisterQueryReceiver();
        // Blocks until stopOnDestroy has run on the queue, and only then closes the fd protector.
        queue.callSync(() -> stopOnDestroy());
        stopFdProtector();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        Log.e("Sfox.Agent", "service revoke");
        // Posted rather than run inline because stopSession must run on the queue.
        queue.post(() -> stopOnRevoke());
    }

    private void stopOnRevoke() {
        stopSession(VpnStopReason.revoke("revoke"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Sfox.Agent", "service onStartCommand: " + (intent == null ? "null" : intent.getAction()));
        if (intent != null && "cc.evrofen.VpnService.START".equals(intent.getAction())) {
            // A non-null prepare intent means VPN permission has not been granted; the session is
            // stopped with an internal reason and the service is not restarted.
            if (android.net.VpnService.prepare(this) != null) {
                Log.e("Sfox.Agent", "service onStartCommand: prepare failed");
                queue.post(() -> stopPrepareFailed());
                return START_NOT_STICKY;
            }
            TracingSystem.logEvent("onStartCommand", null);
            // The timeout is in seconds as a double; 1.5 gives a deadline 1500 ms from now, and a
            // missing extra gives a deadline of now.
            double timeout = intent.getDoubleExtra("timeout", 0);
            Instant deadline = Instant.now().plusMillis((long) (timeout * 1000));
            Bundle bundle = intent.getBundleExtra("config");
            VpnConfig vpnConfig = new VpnConfig();
            vpnConfig.fromBundle(bundle);
            String deviceId = null;
            if (intent.hasExtra("deviceId")) {
                deviceId = intent.getStringExtra("deviceId");
            }
            Instant instant = now();
            // The session and its id are built on the calling thread; only the state change is
            // deferred to the queue.
            SessionInfo newSession = new SessionInfo(VpnSessionInfo.TunnelStartSource.App, makeSessionId(deviceId, instant), vpnConfig.appSessionId, deviceId, new Traffic(), instant, vpnConfig.userData);
            TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
            if (span != null) {
                span.start();
                span.setValue("Operation", "start");
            }
            queue.execute(() -> startFromIntent(vpnConfig, newSession, deadline, span));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null device id contributes nothing; for device "d" at 1700 ms, the MD5 of the text "d1700"
     * is hex-encoded.
     */
    String makeSessionId(String deviceId, Instant instant) {
        StringBuilder stringBuilder = new StringBuilder();
        if (deviceId != null) {
            stringBuilder.append(deviceId);
        }
        stringBuilder.append(instant.getMillis());
        return DigestUtils.toHex(DigestUtils.md5(stringBuilder.toString().getBytes()));
    }

    /**
     * Overridable hook run on the queue after status becomes On; its callers log any exception it
     * throws.
     */
    public void onTunnelStarted() {
        Log.i("Sfox.Agent", "onTunnelStarted");
    }

    /**
     * Overridable hook run on the queue after every real status change and its broadcast.
     */
    public void onTunnelStateChanged(VpnStatus vpnStatus) {
        Log.i("Sfox.Agent", "onTunnelStateChanged: " + vpnStatus);
    }

    /**
     * Overridable hook run on the queue once the driver has stopped; no caller wraps it in a try
     * block.
     */
    public void onTunnelStoped(VpnStopReason stopReason) {
        Log.i("Sfox.Agent", "onTunnelStoped reason=" + stopReason);
    }

    /**
     * Overridable hook run on the queue before an update restarts the driver.
     */
    public void onTunnelUpdate() {
        Log.i("Sfox.Agent", "onTunnelUpdate");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        Log.i("Sfox.Agent", "service onUnbind: count=" + bindCount);
        return super.onUnbind(intent);
    }

    /**
     * Read without going through the queue.
     */
    public Long rateLimit() {
        return rateLimit;
    }

    public void removeCommand(String command) {
        queue.execute(() -> removeCommandOnQueue(command));
    }

    public VpnRuntimeInfo runtimeInfo() {
        return vpnManip.runtimeInfo;
    }

    public Long sessionCacheDurationSec() {
        return sessionCache.getSessionTime();
    }

    /**
     * Blocks until the queue has built the snapshot; returns null when there is no session.
     */
    public VpnSessionInfo sessionInfo() {
        return (VpnSessionInfo) queue.callSync(() -> querySessionInfo());
    }

    public void setSessionCacheDurationSec(Long seconds) {
        sessionCache.setSessionTime(seconds);
    }

    public Speed speed() {
        return (Speed) queue.callSync(() -> querySpeed());
    }

    /**
     * Acts only in On or Connecting, so repeated stops during Disconnecting or Off are ignored and
     * the first stopReason is kept. After the driver stops, the session is saved, the hook runs,
     * and the service stops itself.
     */
    void stopSession(VpnStopReason reason) {
        assert queue.isInQueue();
        if (status == VpnStatus.On || status == VpnStatus.Connecting) {
            if (stopReason == null) {
                stopReason = reason;
            }
            Log.i("Sfox.Agent", "stop reason=" + reason);
            TracingSystem.logEvent("StopSession", new HashMap<String, Object>() {{
                put("reason", reason.reason.toString());
                String msg = reason.msg;
                put("msg", msg == null ? "" : msg);
            }});
            stopVpn(new Driver.Callback() {
                @Override
                public void onResult() {
                    assert queue.isInQueue();
                    saveSessionInfo();
                    onTunnelStoped(stopReason);
                    Log.i("Sfox.Agent", "stopSelf");
                    stopSelf();
                }
            });
        }
    }

    public void updateRateLimit(Long rateLimit) {
        // Zero or negative means no limit: 0 and -5 both become null.
        if (rateLimit != null && rateLimit <= 0) {
            rateLimit = null;
        }
        final Long newLimit = rateLimit;
        queue.post(() -> applyRateLimit(newLimit));
    }

    /**
     * Read without going through the queue.
     */
    public VpnConfig vpnConfig() {
        return config;
    }

    public VpnStatus vpnStatus() {
        return (VpnStatus) queue.callSync(() -> queryStatus());
    }

    /**
     * Returns at once; the outcome of the update is only logged, by updateConfigAsync's callback.
     */
    public void updateVpnConfig(VpnConfig vpnConfig, double timeout) {
        Log.i("Sfox.Agent", "updateVpnConfig: from service: begin, timeout=" + timeout + ", config=" + vpnConfig);
        TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
        if (span != null) {
            span.start();
            span.setValue("Operation", "update");
            span.setValue("Source", "in-service");
        }
        Instant deadline = Instant.now().plusMillis((long) (timeout * 1000));
        queue.post(() -> updateConfigAsync(deadline, span, vpnConfig));
    }

    /**
     * The reply bundle is empty on success and carries the stop reason's fields on failure.
     */
    private void handleRemoteUpdate(int id, Messenger replyTo, Bundle bundle) {
        Log.i("Sfox.Agent", "updateVpnConfig: from remote: begin");
        TracingSystem.logEvent("updateSession", null);
        TracingSystem.Span span = TracingSystem.createSpan("AgentStart");
        if (span != null) {
            span.setValue("Operation", "update");
            span.setValue("Source", "command");
            span.start();
        }
        VpnManip.StartVpnCallback callback = new VpnManip.StartVpnCallback() {
            @Override
            public void onResult(VpnStopReason reason) {
                assert queue.isInQueue();
                Bundle response = new Bundle();
                if (reason != null) {
                    Log.e("Sfox.Agent", "updateVpnConfig: from remote: error, stopReason = " + reason);
                    reason.setupBundle(response);
                } else {
                    Log.i("Sfox.Agent", "updateVpnConfig: from remote: success");
                }
                sendResponseMessage(id, replyTo, response);
            }
        };
        queue.execute(() -> startFromBundle(bundle, callback, span));
    }

    /**
     * Commands registered through createCommand are run through the registry for what-254
     * messages, keyed by their "op" string.
     */
    public interface CommandCallback {
        Bundle process(String command, Bundle bundle);
    }
}
