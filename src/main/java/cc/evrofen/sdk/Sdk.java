/*
 * Provides a single process-wide entry point that controls a VPN service and reports its status,
 * and also offers side tools: ping, miner requests, HTTP sending along three routes, geo-data
 * download and raw tunnel requests. configure creates the instance, and setVpnServiceClass must
 * follow. It registers the status receiver, builds the tunnel connection and HTTP schedules, and
 * broadcasts a query so the service reports its current state. VPN state (status, pending status
 * queries, pending connect callback, monitors) is changed through tasks posted or dispatched to
 * the one TaskExecutor queue. Connect, disconnect and update become a service intent or numbered
 * tunnel requests. Status broadcasts and connection drops come back through changeStatus, which
 * informs the tunnel HTTP schedule, monitors and the pending connect callback.
 */
package cc.evrofen.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.common.Worker;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;

import okhttp3.Request;
import okhttp3.Response;

import util.TaskExecutor;

public class Sdk {
    public static final String TAG = "Sfox.Sdk";

    /**
     * Set by the static initializer below; a load failure is logged instead of thrown, so the
     * class still loads and this stays false.
     */
    public static Boolean libLoadSuccess = false;

    /**
     * The single queue on which VPN state in this class is read and changed; the
     * queue.isCurrentThread() assertions depend on it, and PostedMinerRequestCallback posts its
     * results here as well.
     */
    final static TaskExecutor queue = new TaskExecutor("SdkQueue");

    static {
        try {
            System.loadLibrary("lansadex_sdk2");
            Sdk.libLoadSuccess = true;
        } catch (UnsatisfiedLinkError ex) {
            android.util.Log.e(TAG, "load library exception", ex);
            Sdk.libLoadSuccess = false;
        }
    }

    /**
     * Null until configure runs and again after destory; instance() hands out whatever is stored
     * here.
     */
    private static Sdk instance = null;

    private Sdk() {
    }

    /**
     * Sets up the shared app context and worker before creating the instance, with flags 0; each
     * call builds a fresh instance, and only destory unregisters a previous instance's receiver.
     */
    public static void configure(Context context, int wk) {
        AppContext.init(context, "LansadexSDK", wk, (short) 0);
        Worker.init(context);
        instance = new Sdk();
    }

    /**
     * Same as the two-argument form but passes the caller's flags to AppContext.init.
     */
    public static void configure(Context context, int wk, short flags) {
        AppContext.init(context, "LansadexSDK", wk, flags);
        Worker.init(context);
        instance = new Sdk();
    }

    /**
     * Clears the static reference before releasing, so instance() already returns null while the
     * receiver is being unregistered; a second call finds null and does nothing.
     */
    public static void destory() {
        Sdk tmp = instance;
        instance = null;
        if (tmp != null)
            tmp.releaseReceiver();
    }

    public static Sdk instance() {
        return instance;
    }

    //
    // 停止接收广播
    private void releaseReceiver() {
        Log.i(TAG, "Sdk stop begin");
        // The receiver is registered only by setVpnServiceClass.
        if (statusReceiver != null)
            AppContext.getContext().unregisterReceiver(statusReceiver);
        Log.i(TAG, "Sdk stop complete");
    }

    //
    // 手机u-id
    String deviceId = null;

    /**
     * Runs the system ping once and reports on the calling thread, calling cb at most once. The
     * first line containing "time=" gives the round trip in milliseconds, converted to seconds. A
     * statistics line reached with no reply seen counts as packet loss, reported with the elapsed
     * wall time.
     */
    public static void pingSync(String host, PingCallback cb) {
        long tsStart = System.currentTimeMillis();
        // Guards the single callback; it stays true even if cb itself throws, so the catch below
        // does not report a second time.
        boolean completed = false;
        Process process = null;
        try {
            // "-c 1" sends one echo request and "-W 1" waits at most one second for its reply.
            process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-W", "1", host});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("time=")) {
                    String[] parts = line.split("time=");
                    // For a line such as "64 bytes from h: icmp_seq=1 ttl=57 time=23.4 ms", the
                    // last part after "time=" is "23.4 ms", its first token "23.4", reported as
                    // 23.4 / 1000 = 0.0234 seconds.
                    String timeStr = parts[parts.length - 1].split(" ")[0];
                    // Text that is not a number throws NumberFormatException here, which the catch
                    // turns into an Other error.
                    float ts = Float.valueOf(timeStr);
                    if (!completed) {
                        completed = true;
                        cb.onResult(ts / 1000.0, null);
                    }
                } else if (line.contains("ping statistics")) {
                    if (!completed) {
                        completed = true;
                        cb.onResult((System.currentTimeMillis() - tsStart) / 1000.0, new Error<PingErrorReason>(PingErrorReason.Other, "packet loss"));
                    }
                }
            }
            // Output ended with neither a reply nor a statistics summary.
            if (!completed) {
                cb.onResult((System.currentTimeMillis() - tsStart) / 1000.0, new Error<PingErrorReason>(PingErrorReason.Other, "ping response parse error"));
            }
        } catch (Exception ex) {
            Log.e(TAG, "ping " + host + ": exception: ", ex);
            if (!completed) {
                cb.onResult((System.currentTimeMillis() - tsStart) / 1000.0, new Error<PingErrorReason>(PingErrorReason.Other, ex.toString()));
            }
        } finally {
            // Ends the program if it still runs and closes its streams.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static enum PingErrorReason {
        Timeout,
        Other
    }

    public interface PingCallback {
        void onResult(double timeInSeconds, Error<PingErrorReason> error);
    }

    /**
     * 使用 ping 命令测试网络联通性
     *
     * @param host    host 可以是域名或ip
     * @param timeout 超时时间
     * @param cb      回调
     */
    public void ping(String host, double timeout, PingCallback cb) {
        // Runs pingSync on a new thread, so cb is called on that thread; the timeout argument is
        // not passed on. Only a failure to start the thread goes through the queue.
        try {
            Thread ping_thr = new Thread() {
                public void run() {
                    try {
                        pingSync(host, cb);
                    } catch (Exception ex) {
                        Log.e(TAG, "ping " + host + ": exception: ", ex);
                    }
                }
            };
            ping_thr.start();
        } catch (Throwable ex) {
            Log.e(TAG, "ping " + host + ": start thread exception: ", ex);
            queue.post(() -> notifyPingStartFailed(cb));
        }
    }

    /**
     * A start failure is reported with zero elapsed time.
     */
    private static void notifyPingStartFailed(PingCallback cb) {
        cb.onResult(0, new Error<PingErrorReason>(PingErrorReason.Other, "start thread exception"));
    }

    public static enum ConnectErrorReason {
        NoPermisition,
        Canceled,
        Timeout,
        Internal
    }

    /**
     * Immutable snapshot of geo-data download progress: sizes for the current phase and for the
     * whole download, plus the error once finished.
     */
    public static class GeoDownloadInfo {
        public final boolean isDone;
        public final String phase;
        public final long phaseSize;
        public final long phaseTotal;
        public final long allSize;
        public final long allTotal;
        public final Error<GeoDownloadErrorReason> error;

        public GeoDownloadInfo(boolean isDone, String phase, long phaseSize, long phaseTotal,
                               long allSize, long allTotal, Error<GeoDownloadErrorReason> err) {
            this.isDone = isDone;
            this.phase = phase;
            this.phaseSize = phaseSize;
            this.phaseTotal = phaseTotal;
            this.allSize = allSize;
            this.allTotal = allTotal;
            this.error = err;
        }

        /**
         * For example, an unfinished download in phase "p" with 10 of 100 and 10 of 300 overall
         * prints "GeoDownload[runing, p=[10/100], total=[10/300]]".
         */
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("GeoDownload[");
            // Not done means still running; once done, a null error means success.
            buf.append(isDone ? (error == null ? "success" : "error") : "runing");
            buf.append(", ");
            buf.append(phase);
            buf.append("=[");
            buf.append(phaseSize);
            buf.append("/");
            buf.append(phaseTotal);
            buf.append("], total=[");
            buf.append(allSize);
            buf.append("/");
            buf.append(allTotal);
            if (error != null) {
                buf.append(", ");
                buf.append(error);
            }
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * connect/update 回调接口
     */
    public static interface ConnectCallback {
        void onResult(Error<ConnectErrorReason> err);
    }

    /**
     * connect 方法:
     * 开始连接调用的接口：成功或者失败以后回调
     * <p>
     * config 服务配置
     * cb    连接结果的回调
     * timeout 连接超时时间
     */
    public void connect(VpnConfig config, ConnectCallback cb, double timeout) {
        // The checks run on the caller's thread, but every outcome reaches cb through the queue. A
        // missing service class or missing VPN permission fails at once. Otherwise a START intent
        // is built carrying the config bundle, the timeout and the device id as it is at this
        // moment.
        Runnable task;
        if (vpnServiceClass == null) {
            Log.i(TAG, "start device enale: no service");
            task = () -> notifyNotConfigured(cb);
        } else if (!hasPermisition()) {
            Log.i(TAG, "start device enale: no permisition");
            task = () -> notifyNoPermisition(cb);
        } else {
            Log.i(TAG, "start device enale: begin");
            Intent intent = new Intent(AppContext.getContext(), vpnServiceClass);
            intent.setAction("cc.evrofen.VpnService.START");
            Bundle args = new Bundle();
            config.setupBundle(args);
            intent.putExtra("config", args);
            intent.putExtra("timeout", timeout);
            intent.putExtra("deviceId", deviceId);
            // The intent is built now but the service is only started on the queue, after the
            // current status is checked.
            task = () -> startConnect(intent, cb);
        }
        queue.post(task);
    }

    private static void notifyNotConfigured(ConnectCallback cb) {
        cb.onResult(connectError("Service not configured"));
    }

    /**
     * Only Off starts a connection; every other state fails cb with the state name in the message.
     */
    private void startConnect(Intent intent, ConnectCallback cb) {
        switch (status) {
            case Off:
                // The service is started and cb stored first. Changing to Connecting then notifies
                // monitors, and the stored callback stays pending because notifyConnectResult
                // waits in Connecting. The bind follows.
                tunnelSchedule.startService(intent);
                setPendingConnectCallback(cb);
                changeStatus(VpnStatus.Connecting, true, "connect called", null, null);
                tunnelSchedule.bindVpnService("connect");
                break;
            case Connecting:
                cb.onResult(connectError("can`t connect in state " + status));
                break;
            case On:
                cb.onResult(connectError("can`t connect in state " + status));
                break;
            case Disconnecting:
                cb.onResult(connectError("can`t connect in state " + status));
                break;
        }
    }

    //
    // 设置连接结果的回调
    // 等价于connect传递的回调
    // 完成以后，status 只能是： Off, On
    private void setPendingConnectCallback(ConnectCallback cb) {
        // In On, cb is told of success at once and not stored. In the other states cb replaces
        // whatever was in connectCallback and is answered later by notifyConnectResult.
        assert queue.isCurrentThread();
        switch (status) {
            case Off:
                connectCallback = cb;
                break;
            case Connecting:
                connectCallback = cb;
                break;
            case On:
                cb.onResult(null);
                break;
            case Disconnecting:
                connectCallback = cb;
                break;
        }
    }

    /**
     * Unlike connect, a missing service class is thrown to the caller instead of being reported;
     * the stop itself happens later on the queue.
     */
    public void disconnect() {
        if (vpnServiceClass == null) {
            Log.e(TAG, "disconnect: no service");
            throw new RuntimeException("Service not configured");
        }
        queue.post(() -> disconnectInternal());
    }

    private void disconnectInternal() {
        // Only Connecting and On send a stop request; status is not changed here, but later
        // through a status broadcast or the disconnect listener.
        switch (status) {
            case Off:
                Log.e(TAG, "disconnect: state=" + status + ", ignore");
                break;
            case Connecting:
                stopTunnel("disconnect");
                break;
            case On:
                stopTunnel("disconnect");
                break;
            case Disconnecting:
                Log.e(TAG, "disconnect: state=" + status + ", ignore");
                break;
        }
    }

    private void stopTunnel(String reason) {
        // Request 4 with no arguments and a timeout of 5; the result is only logged, and the opId
        // returned by sendRequest goes into the log line.
        Log.i(TAG, "stop: begin: opId=" + tunnelSchedule.sendRequest(4, null, 5, new VpnConnection.ResultCallback() {
            @Override
            public void onResult(Bundle result, Error<TunnelRequestErrorReason> error) {
                Log.i(TAG, error != null ? "stop: error=" + error : "stop: success");
            }
        }, reason));
    }

    // 更新配置
    public void update(VpnConfig config, ConnectCallback cb, double timeout) {
        // All state checks happen on the queue, so cb is called from there.
        queue.post(() -> updateInState(cb, config, timeout));
    }

    /**
     * Only Connecting and On forward the new config; Off and Disconnecting fail cb immediately.
     */
    private void updateInState(ConnectCallback cb, VpnConfig config, double timeout) {
        switch (status) {
            case Off:
                cb.onResult(connectError("can`t update in state Off"));
                break;
            case Connecting:
                sendUpdate(config, cb, timeout);
                break;
            case On:
                sendUpdate(config, cb, timeout);
                break;
            case Disconnecting:
                cb.onResult(connectError("can`t update in state Disconnecting"));
                break;
        }
    }

    private void sendUpdate(VpnConfig config, ConnectCallback cb, double timeout) {
        assert queue.isCurrentThread();
        // The relative timeout in seconds becomes an absolute deadline; for example 2.5 becomes
        // now plus 2500 ms, sent as the deadline's millisecond value.
        final Instant deadline = Instant.now().plusMillis((long) (timeout * 1000));
        final Bundle args = new Bundle();
        config.setupBundle(args);
        args.putLong("deadline", deadline.getMillis());
        // Request 3 carries the config plus deadline, with a timeout of 5 and the config's
        // appSessionId as the last argument.
        int opId = tunnelSchedule.sendRequest(3, args, 5, new VpnConnection.ResultCallback() {
            @Override
            public void onResult(Bundle result, Error<TunnelRequestErrorReason> error) {
                // Transport errors map Timeout to Timeout, Canceled to Canceled and anything else
                // to Internal. A reply carrying a stop reason maps User and Revoke to Canceled
                // with the type as a prefix, Timeout to Timeout and the rest to Internal. For
                // example, User with message "x" gives Canceled "User(x)".
                Error<ConnectErrorReason> connError = null;
                if (error != null) {
                    Log.i(TAG, "update: req-error=" + error + ", args=" + args);
                    if (error.reason == TunnelRequestErrorReason.Timeout)
                        connError = timeoutError(error.message);
                    else if (error.reason == TunnelRequestErrorReason.Canceled)
                        connError = canceledError(error.message);
                    else
                        connError = connectError(error.message);
                } else {
                    assert result != null;
                    VpnStopReason reason = VpnStopReason.fromBundle(result);
                    // A reply with no stop reason counts as success and cb receives null.
                    if (reason != null) {
                        Log.i(TAG, "update: error=" + reason + ", args=" + args);
                        if (reason.reason == VpnStopReason.Type.User)
                            connError = canceledError("User(" + reason.msg + ")");
                        else if (reason.reason == VpnStopReason.Type.Revoke)
                            connError = canceledError("Revoke(" + reason.msg + ")");
                        else if (reason.reason == VpnStopReason.Type.Timeout)
                            connError = timeoutError(reason.msg);
                        else
                            connError = connectError(reason.msg);
                    } else {
                        Log.i(TAG, "update: success, args=" + args);
                    }
                }
                cb.onResult(connError);
            }
        }, config.appSessionId);
        // Logged after sendRequest returns; the result callback may run later.
        Log.i(TAG, "update: begin: opId=" + opId + ", state=" + status + ", args=" + args);
    }


    public static interface QueryVpnStatusCallback {
        public void onResult(VpnStatus status);
    }

    //
    // 同步查询隧道状态：返回即时状态
    // 或使用queryVpnStatus（异步方法）
    public VpnStatus vpnStatus() {
        // Blocks the caller until queue reads status. Before the first status-init
        // broadcast is handled, this is just the initial Off.
        return queue.call(() -> status);
    }

    //
    // 查询隧道状态，回调在queue上
    // 已同步时直接回调，否则加入等待队列，同步或超时后回调
    //
    // 异步查询：返回时，可能状态已经变化
    public void queryVpnStatus(QueryVpnStatusCallback cb, double timeout) {
        // The answer is delivered on the queue, so the state may already have moved on by the time
        // it is used.
        queue.post(() -> queryStatus(cb, timeout));
    }

    /**
     * Before the first status-init broadcast, queries wait in a list. Only the query that finds
     * the list empty arms a timer with its own timeout, so later queries share that deadline. For
     * example, a query with timeout 3 followed by one with 10 are both answered when the first
     * timer fires, unless the init broadcast arrives earlier.
     */
    private void queryStatus(QueryVpnStatusCallback cb, double timeout) {
        if (isStatusSynched()) {
            Log.e(TAG, "queryVpnStatus: process direct");
            try {
                cb.onResult(status);
            } catch (Exception ex) {
                Log.e(TAG, "queryVpnStatus: notify result exception", ex);
            }
        } else {
            Log.e(TAG, "queryVpnStatus: process delay");
            assert pendingStatusQueries != null;
            boolean needStart = pendingStatusQueries.isEmpty();
            pendingStatusQueries.add(cb);
            if (needStart) {
                queue.postDelayed(timeout, () -> onStatusQueryTimeout());
            }
        }
    }

    /**
     * If the init broadcast has already synced, the timer does nothing. Otherwise the waiting
     * queries are answered with the current status, possibly still the initial Off.
     */
    private void onStatusQueryTimeout() {
        if (!isStatusSynched()) {
            Log.i(TAG, "queryVpnStatus: timeout: set synched");
            flushStatusQueries();
        }
    }


    /**
     * Syncing is one-way: once pendingStatusQueries is null it is never recreated, so every later
     * query is answered directly.
     */
    private boolean isStatusSynched() {
        assert queue.isCurrentThread();
        return pendingStatusQueries == null;
    }

    /**
     * Starts as Off and changes only through changeStatus.
     */
    VpnStatus status = VpnStatus.Off;
    /**
     * Non-null only until the first sync; flushStatusQueries sets it to null.
     */
    private LinkedList<QueryVpnStatusCallback> pendingStatusQueries = new LinkedList<>();

    /**
     * Parses each broadcast on the receiving thread, then hands the state change to the queue. A
     * missing "state" extra drops the broadcast with a log.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cc.evrofen.VpnService.VPN_STATUS_CHANGED2")) {
                String vpnStatusName = intent.getStringExtra("state");
                if (vpnStatusName == null) {
                    Log.e(TAG, "onReceiver: intent " + intent + " no state");
                    return;
                }
                // Enum valueOf throws IllegalArgumentException for a name that is not a VpnStatus
                // constant.
                final VpnStatus vpnStatus = VpnStatus.valueOf(vpnStatusName);
                final VpnStopReason reason = VpnStopReason.fromBundle(intent.getBundleExtra("stopReason"));
                final VpnRuntimeInfo info = VpnRuntimeInfo.fromBundle(intent.getBundleExtra("runtimeInfo"));
                queue.dispatch(() -> this.onStatusChanged(vpnStatus, reason, info));
            } else if (intent.getAction().equals("cc.evrofen.VpnService.VPN_STATUS_INIT")) {
                String vpnStatusName = intent.getStringExtra("state");
                if (vpnStatusName == null) {
                    Log.e(TAG, "onReceiver: intent " + intent + " no state");
                    return;
                }
                final VpnStatus vpnStatus = VpnStatus.valueOf(vpnStatusName);
                final VpnStopReason reason = VpnStopReason.fromBundle(intent.getBundleExtra("stopReason"));
                final VpnRuntimeInfo info = VpnRuntimeInfo.fromBundle(intent.getBundleExtra("runtimeInfo"));
                queue.dispatch(() -> this.onStatusInit(vpnStatus, reason, info));
            } else {
                Log.e(TAG, "onReceiver: unknown intent " + intent);
            }
        }

        private void onStatusChanged(VpnStatus newValue, VpnStopReason reason, VpnRuntimeInfo runtimeInfo) {
            changeStatus(newValue, true, "status-changed", reason, runtimeInfo);
        }

        // Binds to the service only when it reports On or Connecting. The init is applied without
        // calling monitors, but a pending connect callback is still checked in changeStatus. A
        // reported state equal to the current one changes nothing.
        private void onStatusInit(VpnStatus newValue, VpnStopReason reason, VpnRuntimeInfo runtimeInfo) {
            if (newValue == VpnStatus.On || newValue == VpnStatus.Connecting) {
                tunnelSchedule.bindVpnService("status-init");
            }
            changeStatus(newValue, false, "status-init", reason, runtimeInfo);
            // Already synced happens when the query timer flushed first or a second init arrives.
            if (isStatusSynched()) {
                Log.e(TAG, "onReceiver: vpn state already synched");
            } else {
                Log.i(TAG, "onReceiver: vpn state synched");
                flushStatusQueries();
                assert isStatusSynched();
            }
        }
    };

    //
    // 进入sync状态：回调所有等待中的查询
    private void flushStatusQueries() {
        // The list is detached and the field nulled before any callback runs, so the state counts
        // as synced during the callbacks. An exception from one callback is logged and the rest
        // are still answered.
        assert queue.isCurrentThread();
        assert !isStatusSynched();
        LinkedList<QueryVpnStatusCallback> queries = pendingStatusQueries;
        pendingStatusQueries = null;
        assert queries != null;
        while (true) {
            QueryVpnStatusCallback cb = queries.poll();
            if (cb == null)
                break;
            try {
                cb.onResult(status);
            } catch (Exception ex) {
                Log.e(TAG, "queryVpnStatus: notify result exception", ex);
            }
        }
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it logs, stores the new state, informs
     * the tunnel HTTP schedule, unbinds on Off, optionally runs monitors, and finally settles a
     * pending connect callback.
     */
    private void changeStatus(VpnStatus newValue, final boolean callMonitor, String reason, VpnStopReason stopReason, VpnRuntimeInfo runtimeInfo) {
        if (status != newValue) {
            String msg = "VpnStatus " + status.toString() + " -> " + newValue.toString()
                    + " (" + reason + ")";
            if (stopReason != null)
                msg += ", stopReason=" + stopReason;
            if (runtimeInfo != null)
                msg += ", runtimeInfo=" + runtimeInfo;
            Log.i(TAG, msg);
            status = newValue;
            if (viaTunnelSchedule != null)
                viaTunnelSchedule.onVpnStatusChanged(status, runtimeInfo);
            if (status == VpnStatus.Off)
                tunnelSchedule.unbindVpnService(reason);
            if (callMonitor) {
                // Iterates over a copy, so a monitor added or removed while process runs cannot
                // disturb the loop; the registered check skips one removed meanwhile.
                for (Monitor mon : monitors.toArray(new Monitor[0])) {
                    if (isMonitorRegistered(mon)) {
                        try {
                            mon.process();
                        } catch (Exception ex) {
                            Log.e(TAG, "vpnStatus monitor: " + ex);
                        }
                    }
                }
            }
            // Runs last, after monitors, so they see the new state first. For example, Connecting
            // to On gives the pending callback null, and Connecting to Off gives "connect on
            // fail".
            if (connectCallback != null)
                notifyConnectResult();
        }
    }

    /**
     * Matches by identity, while unregistVpnStatusMonitor matches with equals.
     */
    private boolean isMonitorRegistered(Monitor mon) {
        for (Monitor elem : monitors) {
            if (elem == mon)
                return true;
        }
        return false;
    }

    //
    // monitors
    private final LinkedList<Monitor> monitors = new LinkedList<>();

    public static interface Monitor {
        void process();
    }

    public void registVpnStatusMonitor(Monitor mon) {
        // Registration is asynchronous and allows duplicates; a monitor added twice is listed
        // twice in the copy and has process called twice per change.
        queue.dispatch(() -> monitors.add(mon));
    }

    public void unregistVpnStatusMonitor(Monitor mon) {
        // LinkedList.remove takes out only the first element equal to mon.
        queue.dispatch(() -> monitors.remove(mon));
    }


    /**
     * The pending connect result; set by setPendingConnectCallback and cleared by
     * notifyConnectResult once the state reaches On or Off.
     */
    private ConnectCallback connectCallback;

    //
    // 在change状态时调用
    private void notifyConnectResult() {
        // Connecting and Disconnecting keep the callback pending. For On and Off the field is
        // cleared before the call, so a callback that starts another connect does not find itself
        // still pending.
        assert queue.isCurrentThread();
        assert connectCallback != null;
        switch (status) {
            case Off: {
                ConnectCallback cb = connectCallback;
                connectCallback = null;
                cb.onResult(connectError("connect on fail"));
                break;
            }
            case Connecting: {
                break;
            }
            case On: {
                ConnectCallback cb = connectCallback;
                connectCallback = null;
                cb.onResult(null);
                break;
            }
            case Disconnecting: {
                break;
            }
        }
    }


    //
    // 权限请求
    RequestPermisitionEnvLocator permisitionEnvLocator;

    public static interface RequestPermisitionEnvLocator {
        public static class Env {
            public final Activity activity;
            public final int code;

            public Env(Activity activity, int code) {
                this.activity = activity;
                this.code = code;
            }
        }

        public Env getEnv();
    }

    public void setRequestPermisitionEnvLocator(RequestPermisitionEnvLocator locator) {
        permisitionEnvLocator = locator;
    }

    /**
     * At most one permission request is outstanding; onRequestPermisitionResult consumes it.
     */
    VpnRequestPermisitionCallback permisitionCallback;

    public static interface VpnRequestPermisitionCallback {
        public void onResult(boolean granted);
    }

    //
    // 检查VPN权限，必要的话会唤起系统权限询问窗口
    // 唤起的情况下，回调在requestPermisition返回后回调
    public void requestPermisition(Activity context, int code, VpnRequestPermisitionCallback cb) {
        // A new request supersedes the outstanding one, which is answered false first.
        // VpnService.prepare returns null when permission is already granted, and cb is then
        // called synchronously with true. Otherwise the system dialog is started, and cb is
        // answered only when the host forwards the result to onRequestPermisitionResult.
        VpnRequestPermisitionCallback oldCb = permisitionCallback;
        permisitionCallback = cb;
        if (oldCb != null) {
            // 完备性，覆盖之前那次
            try {
                oldCb.onResult(false);
            } catch (Exception ex) {
                Log.e(TAG, "requestPermisition: notify old callback exception", ex);
                TracingSystem.logException("Sdk.requestPermisition.onResult(old)", null, ex);
            }
        }
        try {
            Intent intent = VpnService.prepare(context);
            if (intent == null) {
                onRequestPermisitionResult(true);
            } else {
                context.startActivityForResult(intent, code);
            }
        } catch (Exception ex) {
            Log.e(TAG, "requestPermisition: exception", ex);
            TracingSystem.logException("Sdk.requestPermisition", null, ex);
            // On failure the stored callback is dropped without being called and the exception
            // reaches the caller.
            permisitionCallback = null;
            throw ex;
        }
    }

    //
    // 检查VPN权限，必要的话会唤起系统权限询问窗口
    // 唤起的情况下，回调在requestPermisition返回后回调
    public void requestPermisition(VpnRequestPermisitionCallback cb) {
        // Throws when no locator was set; otherwise uses the activity and code it returns.
        RequestPermisitionEnvLocator locator = permisitionEnvLocator;
        if (locator == null) {
            Log.e(TAG, "requestPermisition: no default activity");
            throw new RuntimeException("no default activity");
        }
        RequestPermisitionEnvLocator.Env env = locator.getEnv();
        requestPermisition(env.activity, env.code, cb);
    }

    //
    // 权限回调
    public void onRequestPermisitionResult(boolean granted) {
        // The callback is taken and cleared first, so a second result for the same request finds
        // none and only logs.
        VpnRequestPermisitionCallback cb = permisitionCallback;
        permisitionCallback = null;
        if (cb == null) {
            Log.e(TAG, "onRequestPermisitionResult: no callback");
            return;
        }
        cb.onResult(granted);
    }

    //
    // 检查VPN权限，不会唤起权限询问窗口
    public boolean hasPermisition() {
        // Same prepare check as requestPermisition, but never opens the dialog.
        return VpnService.prepare(AppContext.getContext()) == null;
    }

    public static interface MinerRequestCallback {
        void onResult(double timeInSeconds, String text, Error<MinerRequestErrorReason> error);
    }

    public static enum MinerRequestErrorReason {
        Timeout,
        Other
    }

    public enum MinerRequestTransport {
        Tcp,
        Udp;
    }

    /**
     * Runs the request on a new thread and measures elapsed time whether it succeeds or fails. cb
     * is called on that thread, not the queue, and a thrown exception becomes an Other error
     * carrying its message. With protect set, the protect path is passed to the request; otherwise
     * null.
     */
    public void minerRequest(String hostAndPort, String text, MinerRequestTransport transport, double timeout, MinerRequestCallback cb, boolean protect) {
        try {
            Thread thr = new Thread() {
                public void run() {
                    long tsStart = System.currentTimeMillis();
                    String resp = null;
                    Error<MinerRequestErrorReason> error = null;
                    try {
                        resp = MinerManip.requestSync(hostAndPort, text, transport, timeout,
                                protect ? protectPath() : null);
                    } catch (Exception ex) {
                        error = new Error<>(MinerRequestErrorReason.Other, ex.getMessage());
                    }
                    // For example, starting at 1000 ms and finishing at 3500 ms reports 2.5
                    // seconds.
                    double runTime = (System.currentTimeMillis() - tsStart) / 1000.0;
                    try {
                        // An exception from cb is recorded by TracingSystem instead of ending the
                        // thread.
                        cb.onResult(runTime, resp, error);
                    } catch (Exception ex) {
                        TracingSystem.logException("Sdk.minerRequest", null, ex);
                    }
                }
            };
            thr.start();
        } catch (Exception ex) {
            Log.e(TAG, "minerRequest " + hostAndPort + ": start thread exception: ", ex);
            TracingSystem.logException("Sdk.minerRequest.startThread", null, ex);
            // Only a thread start failure goes through the queue, with zero elapsed time.
            queue.post(() -> notifyMinerStartFailed(cb));
        }
    }

    /**
     * Blocks the caller and lets any exception from the request propagate, unlike minerRequest,
     * which converts it into an error.
     */
    public String minerRequestSync(String hostAndPort, String text, MinerRequestTransport transport, double timeout, boolean protect) {
        return MinerManip.requestSync(hostAndPort, text, transport, timeout,
                protect ? protectPath() : null);
    }

    private static void notifyMinerStartFailed(MinerRequestCallback cb) {
        cb.onResult(0, null, new Error<>(MinerRequestErrorReason.Other, "start thread exception"));
    }

    /**
     * Builds the path under the app data directory; the file is not created here.
     */
    public String protectPath() {
        return new File(AppContext.dataDir(), "protect_path").getAbsolutePath();
    }

    /**
     * Null until setVpnServiceClass; connect reports "not configured" and disconnect throws while
     * it is null.
     */
    Class vpnServiceClass = null;

    /**
     * The receiver is registered before the query broadcast is sent, so a VPN_STATUS_INIT reply to
     * that query can be received. On Android 14 and later a runtime receiver must declare an
     * export flag, and not exported limits it to this app's broadcasts.
     */
    public void setVpnServiceClass(Class<? extends VpnService> service) {
        vpnServiceClass = service;

        IntentFilter filter = new IntentFilter();
        filter.addAction("cc.evrofen.VpnService.VPN_STATUS_INIT");
        filter.addAction("cc.evrofen.VpnService.VPN_STATUS_CHANGED2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            AppContext.getContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            AppContext.getContext().registerReceiver(statusReceiver, filter);

        // A dropped service connection is posted to the queue as a change to Off with monitors
        // called, which also unbinds and fails a pending connect.
        tunnelSchedule = new VpnConnection(this, new VpnConnection.DisconnectListener() {
            @Override
            public void onDisconnected(String reason) {
                queue.post(() -> changeStatus(VpnStatus.Off, true, reason, null, null));
            }
        });
        viaTunnelSchedule = new HttpViaTunnelSchedule(this);
        viaRouterSchedule = new HttpViaRouterSchedule(this);
        directSchedule = new HttpDirectSchedule(this);
        // setPackage restricts the query broadcast to this app's own package.
        Intent queryIntent = new Intent("cc.evrofen.VpnService.QUERY");
        queryIntent.setPackage(AppContext.packageName());
        AppContext.getContext().sendBroadcast(queryIntent);
    }

    //
    // send http request
    HttpViaTunnelSchedule viaTunnelSchedule;

    public static enum HttpErrorReason {
        NotSupport,
        Argument,
        Io,
        HttpProxy,
        HttpProxyServer,
        HttpRequest,
        HttpResponse,
        Timeout,
        Internal
    }

    public interface SendHttpCallback {
        void onResult(double timeInSeconds, Response response, Error<HttpErrorReason> error);
    }

    public void sendHttpRequestViaTunnel(Request request, double maxTimeInSeconds, long timeoutInMs, SendHttpCallback callback) {
        // Passes both the overall time limit in seconds and a timeout in milliseconds; no request
        // id is returned.
        viaTunnelSchedule.sendWithTimeout(request, maxTimeInSeconds, timeoutInMs, callback);
    }

    public int sendHttpRequestViaTunnel(Request request, double maxTimeInSeconds, SendHttpCallback callback) {
        if (viaTunnelSchedule == null) {
            Log.i(TAG, "sendHttpRequestViaTunnel: no schedule");
            throw new RuntimeException("Service not configured");
        }
        // The returned id is what cancelHttpRequestViaTunnel takes.
        return viaTunnelSchedule.send(request, maxTimeInSeconds, callback);
    }

    public boolean cancelHttpRequestViaTunnel(int id) {
        return viaTunnelSchedule.cancel(id, "User Canceled");
    }

    HttpViaRouterSchedule viaRouterSchedule;

    public int sendHttpRequestViaRouter(Request request, String routerHost, double maxTimeInSeconds, SendHttpCallback callback) {
        // The returned id is what cancelHttpRequestViaRouter takes.
        return viaRouterSchedule.send(request, routerHost, maxTimeInSeconds, callback);
    }

    public boolean cancelHttpRequestViaRouter(int id) {
        return viaRouterSchedule.cancel(id, "User Canceled");
    }

    HttpDirectSchedule directSchedule;

    public void sendHttpRequestDirect(Request request, double maxTimeInSeconds, SendHttpCallback callback) {
        if (directSchedule == null) {
            Log.i(TAG, "sendHttpRequestDirect: no schedule");
            throw new RuntimeException("Service not configured");
        }
        // A null host means the request's own host is used; the ToHost variant passes a
        // replacement.
        directSchedule.send(request, null, maxTimeInSeconds, callback);
    }

    public void sendHttpRequestDirectToHost(Request request, String hostToReplace, double maxTimeInSeconds, SendHttpCallback callback) {
        if (directSchedule == null) {
            Log.i(TAG, "sendHttpRequestDirect: no schedule");
            throw new RuntimeException("Service not configured");
        }
        directSchedule.send(request, hostToReplace, maxTimeInSeconds, callback);
    }

    //
    // geo-data downlaod
    public static interface GeoDownloadCallback {
        void onUpdate(GeoDownloadInfo info);
    }

    public boolean registGeoDownloadCallback(GeoDownloadCallback callback) {
        // Each geo-download call runs synchronously on the queue through call, blocking the caller
        // until it finishes.
        return queue.call(() -> geoDownloadSchedule.registCallback(callback));
    }

    public boolean unregistGeoDownloadCallback(GeoDownloadCallback callback) {
        return queue.call(() -> geoDownloadSchedule.unregistCallback(callback));
    }

    public boolean startGeoDownloadTask(GeoDownloadCallback callback) {
        return queue.call(() -> startGeoDownloadInternal(callback));
    }

    private Boolean startGeoDownloadInternal(GeoDownloadCallback callback) {
        // True when start returned a task, false when it returned null.
        if (geoDownloadSchedule.start(callback) != null)
            return true;
        return false;
    }

    public boolean cancelGeoDownloadTask() {
        return queue.call(() -> geoDownloadSchedule.cancel());
    }

    public GeoDownloadInfo currentGeoDownloadInfo() {
        return queue.call(() -> currentGeoDownloadInternal());
    }

    private GeoDownloadInfo currentGeoDownloadInternal() {
        // Null when no download task exists.
        GeoDownloadSchedule.Task task = geoDownloadSchedule.currentTask();
        if (task != null)
            return task.info();
        else
            return null;
    }

    private GeoDownloadSchedule geoDownloadSchedule = new GeoDownloadSchedule();

    public static interface QueryRuningSessionCallback {
        void onResult(VpnSessionInfo session, Speed speed, Error<TunnelRequestErrorReason> error);
    }

    /**
     * Sends request 2 with no arguments and a timeout of 5. A transport error is passed through
     * unchanged, and an empty reply becomes an Internal "empty response" error. Otherwise the
     * session and speed are both read from the same reply bundle, and the callback runs on the
     * queue.
     */
    public void queryRuningSession(QueryRuningSessionCallback callback) {
        if (tunnelSchedule == null) {
            Log.i(TAG, "queryRuningSession: no schedule");
            throw new RuntimeException("Service not configured");
        }
        tunnelSchedule.sendRequest(2,
                null, 5, new VpnConnection.ResultCallback() {
                    @Override
                    public void onResult(Bundle result, Error<TunnelRequestErrorReason> error) {
                        assert queue.isCurrentThread();
                        VpnSessionInfo session = null;
                        Speed speed = null;
                        if (error != null) {
                            // 错误直接回调
                        } else if (result.isEmpty()) {
                            error = new Error<TunnelRequestErrorReason>(TunnelRequestErrorReason.Internal, "empty response");
                        } else {
                            session = new VpnSessionInfo(result);
                            speed = new Speed(result);
                        }
                        callback.onResult(session, speed, error);
                    }
                }, null);
    }

    //
    // tunnel request
    VpnConnection tunnelSchedule;

    public static enum TunnelRequestErrorReason {
        Timeout,
        NotRunning,
        TunnelException,
        Canceled,
        Internal
    }

    public interface TunnelRequestCallback {
        void onResult(Bundle response, Error<TunnelRequestErrorReason> error);
    }

    /**
     * Wraps op under "op" and, when present, data under "args", then sends them as request 254
     * with the caller's timeout. The returned id is what cancelTunnelRequest takes; cb gets the
     * reply only on success and the error otherwise.
     */
    public int sendTunnelRequest(String op, Bundle data, double timeout, TunnelRequestCallback cb) {
        if (tunnelSchedule == null) {
            Log.i(TAG, "sendTunnelRequest: no schedule");
            throw new RuntimeException("Service not configured");
        }
        final Bundle sendData = new Bundle();
        sendData.putString("op", op);
        if (data != null)
            sendData.putBundle("args", data);
        return tunnelSchedule.sendRequest(254,
                sendData, timeout, new VpnConnection.ResultCallback() {
                    @Override
                    public void onResult(Bundle result, Error<TunnelRequestErrorReason> error) {
                        assert queue.isCurrentThread();
                        if (error != null) {
                            cb.onResult(null, error);
                        } else {
                            cb.onResult(result, null);
                        }
                    }
                }, null);
    }

    public boolean cancelTunnelRequest(int opId) {
        if (tunnelSchedule == null) {
            Log.i(TAG, "cancelTunnelRequest: no schedule");
            throw new RuntimeException("Service not configured");
        }
        return tunnelSchedule.cancelRequest(opId, "cancelTunnelRequest");
    }

    public VpnRuntimeInfo vpnRuntimeInfo() {
        // Read on the queue from the tunnel HTTP schedule, which receives runtime info on each
        // status change.
        return queue.call(() -> viaTunnelSchedule.runtimeInfo());
    }

    //
    // ids
    //
    public String deviceId() {
        return deviceId;
    }

    /**
     * connect reads the id when it builds its intent, so a change affects only later connects.
     */
    public void setDeviceId(String uid) {
        Log.i(TAG, "deviceId " + this.deviceId + " -> " + uid);
        this.deviceId = uid;
    }

    public long logicTimeMs() {
        // For example, if setLogicTimeMs(1000500) was called when the local clock read 1000000,
        // the offset is 500, and a local 1002000 later gives 1002500.
        return System.currentTimeMillis() + logicTimeOffsetMs;
    }

    public void setLogicTimeMs(long ms) {
        long adj = ms - System.currentTimeMillis();
        Log.i(TAG, "timeAdj " + logicTimeOffsetMs + " -> " + adj);
        logicTimeOffsetMs = adj;
    }

    /**
     * Zero means logical time equals the local clock.
     */
    long logicTimeOffsetMs = 0;

    private static void notifyNoPermisition(ConnectCallback cb) {
        cb.onResult(noPermisitionError("no permisition"));
    }

    /**
     * Generic connect failures map to Internal; the helpers below cover Canceled, NoPermisition
     * and Timeout.
     */
    private static Error<ConnectErrorReason> connectError(String text) {
        return new Error<ConnectErrorReason>(ConnectErrorReason.Internal, text);
    }

    private static Error<ConnectErrorReason> canceledError(String text) {
        return new Error<ConnectErrorReason>(ConnectErrorReason.Canceled, text);
    }

    private static Error<ConnectErrorReason> noPermisitionError(String text) {
        return new Error<ConnectErrorReason>(ConnectErrorReason.NoPermisition, text);
    }

    private static Error<ConnectErrorReason> timeoutError(String text) {
        return new Error<ConnectErrorReason>(ConnectErrorReason.Timeout, text);
    }
}
