/*
 * Runs the VPN service's traffic accounting, foreground notification, tiered speed limiting and
 * idle auto-stop on top of the base agent service. The constructor loads settings from shared
 * data, registers the "updateRateLimit" and "autoStopBack" commands, applies the stored rate
 * limit, arms the idle check and reports a previous session that ended without reaching
 * onTunnelStoped. onCreate then starts two timers. A one-second timer feeds onTrafficUpdated,
 * which refreshes the notification, adds the byte delta to the persisted traffic slices and calls
 * updateRateLimit to move between speed tiers. A one-minute timer runs checkIdleTraffic. Traffic
 * totals, slices, the tier index and the rate limit are kept in MMKV so they survive service
 * restarts.
 */
package cc.lansadex.agent;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import com.cocos.game.AppActivity;
import com.cocos.game.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnoZo.LocalPushManip;
import com.manager.SDKManager;
import com.sharedData.SharedDataManip;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VpnService extends cc.evrofen.agent.VpnService {
    /**
     * Fires onTrafficUpdated every second on its own thread; created in onCreate and cancelled in
     * onDestroy.
     */
    Timer _trafficUpdateTimer = null;
    /**
     * Earliest time for the next MMKV save of the traffic totals; null until the first tick, so
     * the first tick always saves.
     */
    Instant _trafficNextSaveTime = null;
    /**
     * Traffic summed across all sessions, loaded from the "totalTraffic" key in the constructor
     * and grown by each tick's delta.
     */
    Traffic _totalTraffic = Traffic.ZERO;
    /**
     * When true, checkIdleTraffic returns at once; read once from shared data in the constructor.
     */
    boolean canStartFromSystem = false;
    boolean DEBUG = false;
    /**
     * Reset in the constructor; logTraffic derives connectTime in whole seconds from it.
     */
    long startConnectTimeMs = System.currentTimeMillis();
    /**
     * Runs checkIdleTraffic once a minute, the first time one minute after onCreate.
     */
    Timer _updateRateLimitTimer = null;

    /**
     * Set by initCheckTraffic to now plus trafficCheckMins minutes; both checkIdleTraffic phases
     * wait for it before comparing step traffic.
     */
    Instant _checkStepTrafficTime = null; // 流量检查间隔 超时
    /**
     * Session byte count captured by every initCheckTraffic call; step traffic is measured from
     * this baseline.
     */
    long _lastStepLaunchTraffic = 0; // 上次流量check max
    /**
     * Copied from the step baseline only on a full reset, so useTrafficKB in checkIdleTraffic
     * counts the bytes moved since the last full reset.
     */
    long _lastLaunchTraffic = 0; // 上次流量check max
    /**
     * Until this time, set on a full reset, the pending phase starts no countdown unless the
     * forced KB limit is hit.
     */
    Instant _trafficCheckIdleTime = null; // 流量检查间隔 预判
    /**
     * Usage since the last full reset must reach this many KB before the step-traffic test can
     * start a countdown.
     */
    int _trafficCheckTotalPreKB = 0; // 流量检查间隔 此条件下最高流量
    /**
     * Non-null means a five-minute countdown is running; a full reset clears it.
     */
    Instant _autoStopTime = null; // 流量检查间隔 真正断开

    /**
     * Id of the ongoing foreground notification, also cancelled in onTunnelStoped.
     */
    int notificationId = 999999999;
    int notificationIdSpeedLimitWarning = 999999998; // 速度限制警告
    int notificationIdCheckIdleTraffic = 999999997; // 超时proxy消息
    int locationId = 0;
    int groupId = 0;
    String host = "";
    int retryCount = 0;
    String protocol = "";
    String deviceId = "";

    /**
     * Set to the service at the end of the constructor and cleared in onTunnelStoped; while it is
     * null, getContext falls back to the application.
     */
    private static Context sContext; // Android Context

    static final String TAG = "VpnService-cool";
    /**
     * Span started in the constructor and stopped the first time sendVpnTrafficNotification runs,
     * so it covers startup until the first notification.
     */
    TracingSystem.Span _startSpan;

    /**
     * Picks the largest unit the value reaches, with 1024 per step and two decimals; for example
     * 1536 gives 1536 / 1024.0 = 1.5, shown as "1.50KB", while 1023 gives "1023B".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("0.00");
            String kbRatio = df.format(bytes / 1024.0);
            return kbRatio + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("0.00");
            String mbRatio = df.format(bytes / (1024.0 * 1024.0));
            return mbRatio + "MB";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            String gbRatio = df.format(bytes / (1024.0 * 1024.0 * 1024.0));
            return gbRatio + "GB";
        }
    }

    /**
     * Prefers the service itself once the constructor has finished; otherwise it uses the
     * application from SDKManager, which may be null and is then only logged.
     */
    private static Context getContext() {
        if (sContext != null) {
            return sContext;
        }
        Application app = SDKManager.getInstance().getApplication();
        if (app == null) {
            Log.i(TAG, "getContext: null");
        }
        return app;
    }

    /**
     * Resets the idle-check baselines from the current session's traffic. With checkStep true,
     * only the step window restarts: the step baseline and step deadline. With false, it also
     * clears any countdown, moves the usage baseline, rearms the pre-check deadline and threshold,
     * and removes the idle notification. A missing session or an exception from sessionInfo leaves
     * the step baseline at 0.
     */
    private void initCheckTraffic(boolean checkStep) {

        _lastStepLaunchTraffic = 0;
        try {
            VpnSessionInfo sessionInfo = sessionInfo();
            if (sessionInfo != null) {
                Log.i(TAG, "initCheckTraffic sessionInfo != null");
                _lastStepLaunchTraffic = sessionInfo.traffic.sum();
            } else {
                Log.i(TAG, "initCheckTraffic sessionInfo == null");
            }
        } catch (Exception e) {
            Log.i(TAG, "sessionInfo e:" + e);
        }

        int trafficCheckMins = SharedDataManip.getSharedDataInteger("trafficCheckMins");
        Instant now = now();

        // For example, trafficCheckMins = 10 puts the step deadline 600 seconds from now.
        _checkStepTrafficTime = now.plusSeconds(trafficCheckMins * 60L);
        Log.i(TAG, "initCheckTraffic trafficCheckMins=" + trafficCheckMins +
                " _checkStepTrafficTime=" + _checkStepTrafficTime);

        // Returning here keeps the countdown and the usage baseline; the pending phase of
        // checkIdleTraffic relies on this when it restarts only the step window.
        if (checkStep) {
            return;
        }

        _autoStopTime = null;
        _lastLaunchTraffic = _lastStepLaunchTraffic;
        Log.i(TAG, "initCheckTraffic lastLaunchTrafficKB:" + _lastLaunchTraffic / 1024);

        int trafficCheckMinsPre = SharedDataManip.getSharedDataInteger("trafficCheckMinsPre");
        _trafficCheckIdleTime = now().plusSeconds(trafficCheckMinsPre * 60L);
        Log.i(TAG, "initCheckTraffic trafficCheckMinsPre=" + trafficCheckMinsPre +
                " _trafficCheckIdleTime=" + _trafficCheckIdleTime);

        _trafficCheckTotalPreKB = SharedDataManip.getSharedDataInteger("trafficCheckTotalPreKB");
        Log.i(TAG, "initCheckTraffic _trafficCheckTotalPreKB=" + _trafficCheckTotalPreKB);

        // Full resets remove the idle warning or disconnect notice posted by checkIdleTraffic.
        LocalPushManip.cancelNotify(getContext(), notificationIdCheckIdleTraffic);
    }

    /**
     * Restores the cross-session total so onTrafficUpdated keeps adding to it.
     */
    private void loadPersistentData()
    {
        _totalTraffic = readTraffic("totalTraffic");
    }

    /**
     * Session traffic seen at the previous tick. It starts at zero, so the first tick counts
     * everything the session has moved so far as its delta.
     */
    private Traffic _lastProcessedTotalTraffic = Traffic.ZERO;

    /**
     * Tracing exceptions are logged and swallowed so that reporting does not interrupt the
     * callers.
     */
    private void logEvent(String eventName, Map<String,Object> value) {
        try {
            TracingSystem.logEvent(eventName, value);
        } catch (Exception ex) {
            Log.e(TAG, "logEvent: exception", ex);
        }
    }

    /**
     * Reports a finished session as a "pro_action" event and stores the last session id, location
     * and protocol for setLastConnectData on a later start. It dereferences sessionInfo() without
     * a check, so callers must make sure a session exists; onTunnelStoped checks this first.
     */
    private void logTraffic(Traffic traffic, boolean isConnectClose) {
        VpnSessionInfo sessionInfo = sessionInfo();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("txTotal", traffic.tx);
        map.put("rxTotal", traffic.rx);
        if (sessionInfo.appSessionId != null) {
            map.put("sessionId", sessionInfo.appSessionId);
            SharedDataManip.setSharedDataString("lastSessionId", sessionInfo.appSessionId);
        }
        map.put("location", host);
        map.put("groupId", groupId);
        map.put("deviceId", deviceId);
        map.put("locationId", locationId);
        map.put("retryCount", retryCount);
        map.put("protocol", protocol);

        SharedDataManip.setSharedDataInteger("lastLocationId", locationId);
        SharedDataManip.setSharedDataString("lastProtocol", protocol);

        // Whole seconds since the constructor ran; for example, 125400 ms gives 125.
        long connectTime = (System.currentTimeMillis() - startConnectTimeMs) / 1000;
        SharedDataManip.setSharedDataLong("connectTime", connectTime);

        map.put("trafficTotal", _totalTraffic.sum());
        map.put("action", "Closed");
        map.put("connectTime", connectTime);

        // A clean close sets lastConnectStatus to 2, so the next setLastConnectData does not
        // report this session again, and zeroes the saved session traffic.
        if (isConnectClose) {
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 2);
            HashMap<String, Object> closeMap = new HashMap<String, Object>();
            closeMap.put("tx", traffic.tx);
            closeMap.put("rx", traffic.rx);
            closeMap.put("action", "connect_closed");
            closeMap.put("session_id", SharedDataManip.getSharedDataString("lastSessionId"));
            closeMap.put("device_id", deviceId);
            closeMap.put("connect_time_ms", connectTime);
            closeMap.put("location_id", locationId);
            closeMap.put("group_id", groupId);
            closeMap.put("protocol", protocol);
            closeMap.put("trigger", "stop");
            logEvent("pro_action2", closeMap);
            saveTraffic("lastSessionTraffic", Traffic.ZERO);
        }
        logEvent("pro_action", map);
    }

    /**
     * Every persisted key here goes through the shared MMKV instance from SharedDataManip.
     */
    private static MMKV mmkv() {
        return SharedDataManip.mmkv();
    }

    /**
     * Runs every second. It takes the session's cumulative traffic and turns it into a delta
     * against the previous tick, then adds the delta to the cross-session total and the
     * speed-limit slices and refreshes the notification. Persisting is throttled to once per
     * minute, so after a crash the stored session and total figures can trail by up to about a
     * minute.
     */
    void onTrafficUpdated() {
        VpnSessionInfo sessionInfo = sessionInfo();
        Traffic totalTraffic = Traffic.ZERO;
        if (sessionInfo != null) {
            totalTraffic = sessionInfo.traffic;
        }
        Speed speed = speed();

        Traffic deltaTraffic = totalTraffic.protectSub(_lastProcessedTotalTraffic);
        // Must come after the delta so the next tick measures only newer traffic.
        _lastProcessedTotalTraffic = totalTraffic;
        _totalTraffic = _totalTraffic.add(deltaTraffic);
        addTrafficSlice(deltaTraffic.sum());

        updateNotification(totalTraffic, speed);

        Instant now = Instant.now();
        // Skips saving until the stored time has passed; null means no save has happened yet.
        if (_trafficNextSaveTime != null && !now.isAfter(_trafficNextSaveTime)) {
            return;
        }
        // 每隔一分钟存储一下
        _trafficNextSaveTime = now.plusSeconds(60);
        saveTraffic("lastSessionTraffic", totalTraffic);
        saveTraffic("totalTraffic", _totalTraffic);
    }

    /**
     * Loads a Traffic value stored by saveTraffic as JSON with tx and rx fields; a missing key
     * parses the default string, giving zero traffic.
     */
    private Traffic readTraffic(String key) {
        String jsonStr = mmkv().decodeString(key, "{\"tx\":0, \"rx\":0}");
        Log.i(TAG, "readTraffic key:" + key + " jsonStr:" + jsonStr);

        Type type = new TypeToken<Traffic>(){}.getType();
        Traffic traffic = new Gson().fromJson(jsonStr, type);

        if (DEBUG) {
            Log.i(TAG, "readTraffic key:" + key + " jsonStr: " + jsonStr + " traffic:" + traffic);
        }
        return traffic;
    }

    /**
     * Writes tx and rx as a small JSON object under the key, the format readTraffic parses back.
     */
    private void saveTraffic(String key, Traffic traffic) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tx", traffic.tx);
        map.put("rx", traffic.rx);

        String jsonStr = new Gson().toJson(map);
        mmkv().encode(key, jsonStr);

        if (DEBUG) {
            Log.i(TAG, "saveTraffic: key:" + key + " jsonStr:" + jsonStr);
        }
    }

    /**
     * Treats lastConnectStatus as a marker. 0 (no record) and 2 (clean close by logTraffic) just
     * become 1, meaning a session is running. Any other value means the previous run never reached
     * onTunnelStoped, so its last saved traffic and stored session data are reported as closed
     * with trigger "restart", and the saved traffic is zeroed.
     */
    private void setLastConnectData() {
        Log.i(TAG, "----------setLastConnectData start");
        if (SharedDataManip.getSharedDataInteger("lastConnectStatus") == 0) {
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 1);
        } else if (SharedDataManip.getSharedDataInteger("lastConnectStatus") == 2) {
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 1);
        } else {
            Traffic traffic = readTraffic("lastSessionTraffic");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("txTotal", traffic.tx);
            map.put("rxTotal", traffic.rx);
            map.put("deviceId", deviceId);
            map.put("locationId", SharedDataManip.getSharedDataInteger("lastLocationId"));
            map.put("sessionId", SharedDataManip.getSharedDataString("lastSessionId"));
            map.put("connectTime", SharedDataManip.getSharedDataLong("connectTime"));
            map.put("action", "Closed");
            logEvent("pro_action", map);

            HashMap<String, Object> lastMap = new HashMap<String, Object>();
            lastMap.put("tx", traffic.tx);
            lastMap.put("rx", traffic.rx);
            lastMap.put("action", "connect_closed");
            lastMap.put("session_id", SharedDataManip.getSharedDataString("lastSessionId"));
            lastMap.put("device_id", deviceId);
            lastMap.put("connect_time_ms", SharedDataManip.getSharedDataLong("connectTime"));
            lastMap.put("location_id", SharedDataManip.getSharedDataInteger("lastLocationId"));
            lastMap.put("group_id", groupId);
            lastMap.put("protocol", SharedDataManip.getSharedDataString("lastProtocol"));
            lastMap.put("trigger", "restart");
            logEvent("pro_action2", lastMap);
            saveTraffic("lastSessionTraffic", Traffic.ZERO);
        }
    }

    /**
     * Hands the limit to the base service's updateRateLimit(long) and stores it under "rateLimit",
     * which updateRateLimit() reads back as the previous limit.
     */
    private void setRateLimit(long rateLimit) {
        updateRateLimit(rateLimit);
        mmkv().encode("rateLimit", (int)rateLimit);
    }

    /**
     * The sub text shows cumulative session bytes and the content shows per-second speed; for
     * example, tx 2048 and rx 500 give "2.00KB↑ 500B↓".
     */
    private void updateNotification(Traffic traffic, Speed speed) {
        String connectTitle = SharedDataManip.getSharedDataString("connectTitle");
        String fmtTxt = String.format(Locale.US, "%s↑ %s↓", formatBytes(traffic.tx), formatBytes(traffic.rx));
        String txRx = String.format(Locale.US, "%s/s↑ %s/s↓", formatBytes(speed.tx), formatBytes(speed.rx));
        sendVpnTrafficNotification(fmtTxt, connectTitle, txRx);
    }

    @Override
	public void onCreate() {
	    super.onCreate();

        // Shows the foreground notification with zero traffic and speed before the timers start.
        updateNotification(Traffic.ZERO, Speed.ZERO);

	    _trafficUpdateTimer = new Timer();
	    // The first tick runs after 600 ms and then every second, on the timer's own thread.
	    _trafficUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTrafficUpdated();
            }
        }, 600, 1000);
        // Both limits are read once here and captured by the task, so changes to
        // "trafficCheckTotal" or "forcedDisconnectKB" take effect only when the service is created
        // again.
        long limitTraffic = SharedDataManip.getSharedDataInteger("trafficCheckTotal");
        long limitTrafficKB = SharedDataManip.getSharedDataInteger("forcedDisconnectKB");
        Log.i(TAG, "init limitTraffic=" + limitTraffic);
        _updateRateLimitTimer = new Timer();
        _updateRateLimitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                VpnSessionInfo sessionInfo = sessionInfo();
                if (sessionInfo != null) {
                    checkIdleTraffic(sessionInfo.traffic, limitTraffic, limitTrafficKB);
                }
            }
        }, 60 * 1000, 60 * 1000);
    }

    @Override
	public void onDestroy() {
	    // Cancelling the timers stops further ticks and idle checks once the service is destroyed.
	    super.onDestroy();
        if (_trafficUpdateTimer != null) {
            _trafficUpdateTimer.cancel();
            _trafficUpdateTimer = null;
        }
        if (_updateRateLimitTimer != null) {
            _updateRateLimitTimer.cancel();
            _updateRateLimitTimer = null;
        }
	}

	/**
	 * Runs before onCreate. sContext is assigned last, so any getContext call made earlier falls
	 * back to the application.
	 */
	public VpnService()
	{
        TracingSystem.Span span = TracingSystem.createSpan("SvrStart");
        if (span != null) {
            span.start();
        }
        // Lets the app ask the service to re-evaluate the speed tier at any time; the bundle is
        // ignored and no result is returned.
        createCommand("updateRateLimit", new CommandCallback() {
            @Override
            public Bundle process(final String s, final Bundle bundle) {
                Log.i(TAG, "updateRateLimit begin");
                updateRateLimit();
                return null;
            }
        });
        // Cancels a pending auto-stop with a full reset, but only while a countdown is running;
        // otherwise it does nothing.
        createCommand("autoStopBack", new CommandCallback() {
            @Override
            public Bundle process(final String s, final Bundle bundle) {
                if (_autoStopTime != null) {
                    Log.i(TAG, "autoStopBack.............");
                    initCheckTraffic(false);
                }
                return null;
            }
        });

        TracingSystem.Span serviceInitSpan = TracingSystem.createSpan("SvrStart");
        _startSpan = serviceInitSpan;
        if (serviceInitSpan != null) {
            serviceInitSpan.start();
        }
        // The stored limit is reapplied first, and then updateRateLimit recomputes it from the
        // current tier and slices.
        int rateLimit = SharedDataManip.getSharedDataInteger("rateLimit");
        setRateLimit(rateLimit);
        updateRateLimit();

        canStartFromSystem = SharedDataManip.getSharedDataBool("canStartFromSystem");
        DEBUG = SharedDataManip.getSharedDataBool("debugMode");
        Log.i(TAG, "init rateLimit:" + rateLimit + " canStartFromSystem:" + canStartFromSystem + " debugMode:"+ DEBUG);
        loadPersistentData();
        locationId = SharedDataManip.getSharedDataInteger("locationId");
        groupId = SharedDataManip.getSharedDataInteger("groupId");
        host = SharedDataManip.getSharedDataString("host");
        retryCount = SharedDataManip.getSharedDataInteger("retryCount");
        protocol = SharedDataManip.getSharedDataString("protocol");
        deviceId = SharedDataManip.getSharedDataString("deviceId");
        startConnectTimeMs = System.currentTimeMillis();
        Log.i(TAG, "init startConnectTimeMs=" + startConnectTimeMs);

        // Arms the idle check against the traffic at this moment; the usage baseline and all
        // deadlines start here.
        initCheckTraffic(false);
        // Runs after deviceId is loaded because the restart report includes it.
        setLastConnectData();
        sContext = this;
	}

    @Override
	public PendingIntent vpnConfigureIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, AppActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
	public void onTunnelStarted() {
        Log.i(TAG, "onTunnelStarted");
	}

    @Override
	public void onTunnelStateChanged(final VpnStatus state) {
        Log.i(TAG, "onTunnelStateChanged: state=" + state);
	}

    /**
     * Reports the session's traffic as a clean close, re-evaluates the speed tier, removes the
     * ongoing notification and drops the service context.
     */
    @Override
	public void onTunnelStoped(final VpnStopReason stopReason) {
        Log.i(TAG, "onTunnelStoped reason=" + stopReason);

        VpnSessionInfo sessionInfo = sessionInfo();
        if (sessionInfo == null) {
            Log.e(TAG, "onTunnelStoped sessionInfo == null");
        } else {
            logTraffic(sessionInfo.traffic, true);
        }
        updateRateLimit();

	    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        sContext = null;
    }

    /**
     * Posts the slow-down message stored under "speedLimitWarning" with the stored connection
     * title; exceptions are only logged.
     */
    public void sendSpeedLimitWarningNotification() {
        try {
            String title = SharedDataManip.getSharedDataString("connectTitle");
            String warning = SharedDataManip.getSharedDataString("speedLimitWarning");
            LocalPushManip.addNoticfy(getContext(), title, warning, 1, notificationIdSpeedLimitWarning, 0);
        } catch (Exception e) {
            Log.e(TAG, "sendSpeedLimitWarningNotification: exception", e);
        }
    }

    /**
     * Stage 0 stamps a new start time in seconds. Every stage report carries deviceId followed by
     * that stamp as its session, so all reports from one climb through the tiers share it; for
     * example, deviceId "abc" and stamp 1000 give "abc1000".
     */
    public void sendStatistics_speed_limit(int stage) {
        try {
            if (stage == 0) {
                int time = (int) (System.currentTimeMillis() / 1000);
                mmkv().encode("speedLimitRuleStartTimeSec", time);
            }
            int speedLimitRuleStartTimeSec = mmkv().decodeInt("speedLimitRuleStartTimeSec", 0);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("stage", stage);
            map.put("session", deviceId + String.valueOf(speedLimitRuleStartTimeSec));
            logEvent("speed_limit", map);
        } catch (Exception e) {
            Log.e(TAG, "sendStatistics_speed_limit e:" + e);
        }
    }

    /**
     * Builds or refreshes the ongoing notification and keeps the service in the foreground with
     * it; onTrafficUpdated calls this every second. Below Android O nothing is shown, but the
     * start span is still stopped.
     */
    public void sendVpnTrafficNotification(String subText, String title, String contentText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = null;
            try {
                resources = getResources();
            } catch (Exception ex) {
                Log.e(TAG, "sendVpnTrafficNotification e:" + ex);
            }
            // Without resources the notification is still posted, only without the large icon.
            if (resources == null) {
                Log.e(TAG, "resources is nil");
            }

            Context context = getContext();
            Intent intent = new Intent(context, SDKManager.getInstance().getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            String channelId = context.getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.vpn_connected_96)
                    .setContentTitle(title)
                    .setSubText(subText)
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(false)
                    .setSound(null)
                    .setContentIntent(activity)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            if (resources != null) {
                builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.vpn_connected_192));
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists adds no new channel, so calling this
            // every second keeps one minimum-importance channel with no sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setSound(null, null);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
            try {
                // Android Q and later take a foreground service type; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else {
                    startForeground(notificationId, builder.build());
                }
            } catch (java.lang.Exception ex) {
                Log.e(TAG, "sendSpeedLimitWarningNotification: exception", ex);
            }
        }

        // Nulling the span after stopping it means only the first notification after startup ends
        // it.
        if (_startSpan != null) {
            _startSpan.stop();
            _startSpan = null;
        }
    }

    /**
     * When the MMKV flag "canStartFromSystem" is true, the tier index is kept under a separate
     * key, so the two modes keep independent progress. The flag is read from MMKV on each call,
     * not from the field.
     */
    public void setSpeedLimitRuleIndex(int index) {
        String key = "speedLimitRuleIndex";
        if (mmkv().decodeBool("canStartFromSystem", false)) {
            key = "speedLimitRuleIndexVip";
        }
        mmkv().encode(key, index);
    }

    /**
     * Returns 0, the first tier, when nothing is stored.
     */
    public int speedLimitRuleIndex() {
        String key = "speedLimitRuleIndex";
        if (mmkv().decodeBool("canStartFromSystem", false)) {
            key = "speedLimitRuleIndexVip";
        }
        return mmkv().decodeInt(key, 0);
    }

    /**
     * Length in seconds of the usage window: slices older than this are dropped, and a higher tier
     * falls back after this long; the default is 43200.
     */
    public int trafficSliceIntervalTimeSec() {
        return mmkv().decodeInt("limitSpeedDurationSec", 43200);
    }

    /**
     * Width in seconds of each first-tier slice, default 1800; a value of 0 makes addTrafficSlice
     * return early on that tier without saving.
     */
    public int limitSpeedSliceTimeSec() {
        return mmkv().decodeInt("limitSpeedSliceTimeSec", 1800);
    }

    /**
     * Reads the slice list for the current mode, where each slice maps "timeSec" (epoch seconds)
     * and "trafficByte"; an absent key gives an empty list. Gson parses the numbers as Long, which
     * the casts in the callers rely on.
     */
    public List<Object> trafficSlices() {
        String key = "trafficSlices";
        if (mmkv().decodeBool("canStartFromSystem", false)) {
            key = "trafficSlicesVip";
        }
        String jsonStr = mmkv().decodeString(key, "[]");

        Type type = new TypeToken<List<Map<String, Long>>>(){}.getType();
        List<Object> traffic = new Gson().fromJson(jsonStr, type);

        if (DEBUG) {
            Log.i(TAG, "trafficSlices jsonArray:" + jsonStr + " slices:"+traffic);
        }
        return traffic;
    }

    /**
     * Stores the list as JSON under the same key that trafficSlices reads.
     */
    public void trafficSlicesSave(List<Object> trafficList) {
        String key = "trafficSlices";
        if (mmkv().decodeBool("canStartFromSystem", false)) {
            key = "trafficSlicesVip";
        }
        String jsonStr = new Gson().toJson(trafficList);

        if (DEBUG) {
            Log.i(TAG, "trafficSlicesSave: key:"+key +" value:"+jsonStr);
        }
        mmkv().encode(key, jsonStr);
    }

    /**
     * Reads the tier rules for the current mode in tier order, index 0 first. Each rule is read
     * for "traffic" (in MB) and "speed" (multiplied by 1024 for the rate limit), both parsed as
     * Integer.
     */
    public List<Object> trafficSpeedLimitRules() {

        String key = "trafficSpeedLimitRules";
        if (mmkv().decodeBool("canStartFromSystem", false)) {
            key = "trafficSpeedLimitRulesVip";
        }
        String jsonStr = mmkv().decodeString(key, "[]");
        Type type = new TypeToken<List<Map<String, Integer>>>(){}.getType();
        List<Object> jsonObjects = new Gson().fromJson(jsonStr, type);

        if (DEBUG) {
            Log.i(TAG, "trafficSpeedLimitRules jsonArray:" + jsonStr + " rules:" + jsonObjects);
        }
        return jsonObjects;
    }

    /**
     * Adds one tick's byte delta to the slice list, then saves the list and re-evaluates the tier;
     * this runs every second.
     */
    public void addTrafficSlice(long trafficByte) {
        List<Object> trafficSlices = trafficSlices();
        long timeSec = System.currentTimeMillis() / 1000;
        int addIntervalTimeSec = limitSpeedSliceTimeSec();
        int speedLimitRuleIndex = speedLimitRuleIndex();

        // On the first tier, traffic is bucketed into slices of limitSpeedSliceTimeSec seconds so
        // that old usage can expire from the window.
        if (speedLimitRuleIndex == 0) {
            if (trafficSlices.size() == 0) {
                Map<String, Object> slice = new HashMap<String, Object>();
                slice.put("timeSec", timeSec);
                slice.put("trafficByte", 0L);
                trafficSlices.add(slice);

                // An empty list on the first tier means a new usage period is starting, which is
                // reported as stage 0.
                sendStatistics_speed_limit(0);
            } else {
                // Returning here skips saving and updateRateLimit for this tick; the division
                // below needs a nonzero width.
                if (addIntervalTimeSec == 0) {
                    return;
                }

                Map<String, Long> slice = (Map<String, Long>)trafficSlices.get(trafficSlices.size() - 1);
                // Counts the slice widths between the newest slice and now, rounded up. Example:
                // newest slice at 1000, now 4700, width 1800: 3700 / 1800 = 2.06, which becomes 3.
                int spaceNum = (int)Math.ceil((double)(timeSec - slice.get("timeSec")) / addIntervalTimeSec);

                // Spreads the bytes over the newest slice and new slices that fill the gap. With
                // 1000 bytes over 3 widths, each gets floor(1000 / 3) = 333. The slice at 1000
                // gains 333, new slices at 2800 and 4600 get 333 each, and the leftover 1 byte is
                // added below to the slice at 4600. Zero traffic still creates the empty filler
                // slices.
                if (spaceNum > 1) {
                    long sliceTrafficByte = (long)Math.floor((double)trafficByte / spaceNum);

                    for (int i = 0; i < spaceNum; i++) {
                        trafficByte = trafficByte - sliceTrafficByte;
                        if (i == 0) {
                            slice.put("trafficByte", slice.get("trafficByte") + sliceTrafficByte);
                            trafficSlices.set(trafficSlices.size() - 1, slice);
                        } else {
                            Map<String,Long> newSlice = new HashMap<String, Long>();
                            newSlice.put("timeSec", slice.get("timeSec") + i * addIntervalTimeSec);
                            newSlice.put("trafficByte", sliceTrafficByte);
                            trafficSlices.add(newSlice);

                            if (DEBUG) {
                                Log.i(TAG, "addTrafficSlice new slice addIntervalTimeSec: " + addIntervalTimeSec + " timeSec: " + newSlice.get("timeSec") + " sliceTrafficByte: " + sliceTrafficByte);
                            }
                        }
                    }
                }
            }
        } else {
            // On later tiers no new slices are made; everything goes into the single slice started
            // when the tier was entered.
            if (trafficSlices.size() == 0) {
                HashMap<String, Object> slice = new HashMap<String, Object>();
                slice.put("timeSec", timeSec);
                slice.put("trafficByte", 0L);
                trafficSlices.add(slice);
            }
        }

        Map<String, Long> slice = (Map<String, Long>)trafficSlices.get(trafficSlices.size() - 1);
        if (DEBUG) {
            Log.i(TAG, "addTrafficSlice start sliceCount:" + trafficSlices.size() + "lastSlice:" + slice.toString() + "trafficByte:" + trafficByte);
        }
        // Adds the leftover bytes, or the whole delta when no split happened, to the newest slice.
        if (trafficByte > 0) {
            slice.put("trafficByte", slice.get("trafficByte") + trafficByte);
            trafficSlices.set(trafficSlices.size() - 1, slice);
        }

        if (DEBUG) {
            Log.i(TAG, "addTrafficSlice end sliceCount:" + trafficSlices.size() + "lastSlice:" + slice.toString() + "trafficByte:" + trafficByte);
        }

        trafficSlicesSave(trafficSlices);

        // Re-evaluated every tick, so a tier threshold takes effect within about a second.
        updateRateLimit();
    }

    /**
     * Sums the bytes of slices younger than trafficSliceIntervalTimeSec and removes older ones,
     * saving only if something was removed. The last remaining slice is never removed, so it
     * counts even when old. Example: window 43200, now 50000, slices at 1000 with 200 bytes and at
     * 30000 with 300: the first is 49000 s old and dropped, and the second adds 300.
     */
    public long calcUseTrafficSliceByte() {
        long timeSec = System.currentTimeMillis() / 1000;
        List<Object> trafficSlices = trafficSlices();
        boolean needSave = false;
        long useTrafficByte = 0;

        for (int i = 0; i < trafficSlices.size(); i++) {
            Map<String, Long> slice = (Map<String, Long>)trafficSlices.get(i);

            if (timeSec - slice.get("timeSec") >= trafficSliceIntervalTimeSec() && trafficSlices.size() > 1) {
                if (DEBUG) {
                    Log.i(TAG, "calcUseTrafficSliceByte diffTimeSec" + (timeSec - slice.get("timeSec")) + ">=" + trafficSliceIntervalTimeSec() + " delete");
                }

                trafficSlices.remove(i);
                needSave = true;
                // stay on the same index, the next slice has moved into it
                i--;
            } else {
                useTrafficByte = useTrafficByte + slice.get("trafficByte");
            }
        }

        if (needSave) {
            trafficSlicesSave(trafficSlices);
        }

        if (DEBUG) {
            Log.i(TAG,"calcUseTrafficSliceByte useTrafficMB:" + useTrafficByte / 1024 / 1024);
        }

        return useTrafficByte;
    }

    /**
     * Auto-stops idle sessions in two phases, driven by the one-minute timer. With no countdown
     * running, it starts a five-minute countdown in two cases. The first is usage since the last
     * full reset reaching a nonzero limitTrafficKB. The second is, after the pre-check deadline
     * and once usage reaches _trafficCheckTotalPreKB, a finished step window that moved fewer than
     * limitTraffic bytes. When the countdown ends, it stops the VPN unless the checks below cancel
     * it.
     */
    void checkIdleTraffic(Traffic traffic, long limitTraffic, long limitTrafficKB) {
        if (canStartFromSystem) {
            Log.i(TAG, "checkIdleTraffic: skip for vip");
            return;
        }

        Instant now = now();
        // Example: 3,145,728 bytes now against a baseline of 1,048,576 gives 2,097,152 / 1024 =
        // 2048 KB.
        long useTrafficKB = (traffic.sum() - _lastLaunchTraffic) / 1024;

        if (_autoStopTime != null) {
            if (now.isBefore(_autoStopTime)) {
                Log.i(TAG, "checkIdleTraffic: now=" + now + " < autoStopTime=" + _autoStopTime);
                return;
            }
            // 开启超时判断
            if (limitTrafficKB != 0 && useTrafficKB >= limitTrafficKB) {
                // Reaching the forced limit skips the activity checks, so the stop goes ahead
                // however busy the session is.
                Log.i(TAG, "checkIdleTraffic: auto stop" + ", useTrafficKB=" + useTrafficKB + " >= forcedDisconnectKB=" + limitTrafficKB);
            }
            else {
                // 还没有超时
                if (now.isBefore(_checkStepTrafficTime)) {
                    // The step window restarted when the countdown began; if it is longer than the
                    // five-minute countdown, it is still open here, and a full reset cancels the
                    // stop.
                    Log.i(TAG, "checkIdleTraffic: auto stop skip, now=" + now + ", checkStepTrafficTime=" + _checkStepTrafficTime);
                    initCheckTraffic(false);
                    return;
                }

                // Counts the bytes moved since the countdown began, because starting it reset the
                // step baseline; enough traffic cancels the stop with a full reset.
                long stepTraffic = traffic.sum() - _lastStepLaunchTraffic;
                if (stepTraffic >= limitTraffic) {
                    Log.i(TAG, "checkIdleTraffic: auto stop skip, useStepTraffic=" + stepTraffic + ", >= limitTraffic=" + limitTraffic);
                    initCheckTraffic(false);
                    return;
                }
                Log.i(TAG, "checkIdleTraffic: auto stop, useStepTraffic=" + stepTraffic + " < limitTraffic=" + limitTraffic);
            }
            // 超时消息
            initCheckTraffic(false);
            // The full reset comes first so that later checks start from fresh baselines.
            autoStop("idle check too slow");
            // Records the stop time in epoch seconds.
            SharedDataManip.setSharedDataInteger("notUsedLongTimeStopTimeSec", (int) (System.currentTimeMillis() / 1000));

            LocalPushManip.addNoticfy(getContext(), "VPN disconnected", "Do you want to reconnect?", 1, notificationIdCheckIdleTraffic, 0);
            logEvent("AutoDisconnect", null);
        }
        else {
            // In the pending phase, the forced limit starts the countdown at once, skipping the
            // timing and step checks.
            if (limitTrafficKB != 0 && useTrafficKB >= limitTrafficKB) {
                Log.i(TAG, "checkIdleTraffic: auto stop start" + ", useTrafficKB=" + useTrafficKB + " >= forcedDisconnectKB=" + limitTrafficKB);
            }
            else {
                // The gates run in order: the pre-check deadline, the usage threshold, then the
                // step deadline; an unmet gate leaves all state unchanged until the next minute.
                if (now.isBefore(_trafficCheckIdleTime)) {
                    Log.i(TAG, "checkIdleTraffic: not limit, now=" + now + ", trafficCheckIdleTime=" + _trafficCheckIdleTime);
                    return;
                }

                if (useTrafficKB < _trafficCheckTotalPreKB) {
                    Log.i(TAG, "checkIdleTraffic: not limit, useTrafficKB:" + useTrafficKB + " < trafficCheckTotalPreKB:" + _trafficCheckTotalPreKB);
                    return;
                }

                if (now.isBefore(_checkStepTrafficTime)) {
                    // 还没有超时
                    Log.i(TAG, "checkIdleTraffic: not limit, now=" + now + ", checkStepTrafficTime=" + _checkStepTrafficTime);
                    return;
                }
                // Example: with limitTraffic 102400, 50000 bytes in the finished step window start
                // a countdown, while 200000 bytes only restart the step window.
                long stepTraffic = traffic.sum() - _lastStepLaunchTraffic;
                if (stepTraffic >= limitTraffic) {
                    Log.i(TAG, "checkIdleTraffic: not limit, useStepTraffic=" + stepTraffic + ", >= limitTraffic=" + limitTraffic);
                    initCheckTraffic(true);
                    return;
                }
                // Starting the countdown also restarts the step window but keeps the usage
                // baseline; the countdown phase then measures step traffic from this new baseline.
                Log.i(TAG, "checkIdleTraffic: auto stop start, useStepTraffic=" + stepTraffic + " < limitTraffic=" + limitTraffic);
                // 开始超时
                initCheckTraffic(true);
            }
            // 超时消息
            _autoStopTime = now().plusSeconds(300);
            LocalPushManip.addNoticfy(getContext(), "Starlink VPN", "VPN will stop in 5 minutes due to inactivity. Click to cancel.", 1, notificationIdCheckIdleTraffic, 0);
        }
    }

    /**
     * Chooses the speed tier from the rules and slice usage, then applies that tier's "speed"
     * times 1024 as the rate limit when it differs from the stored value. A positive
     * "debugSpeedKbit" overrides the rules. Tier 0 advances when window usage reaches its
     * "traffic" MB, and middle tiers advance when usage since entering reaches the difference from
     * the previous rule. Any tier above 0 drops back to 0 once the window has passed since it was
     * entered.
     */
    public void updateRateLimit() {
        long oldRateLimit = mmkv().decodeLong("rateLimit", 0);
        long debugSpeedKbit = mmkv().decodeLong("debugSpeedKbit", 0);
        if (debugSpeedKbit > 0) {
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit use debugSpeedKbit: " + debugSpeedKbit);
            }
            // Example: debugSpeedKbit 512 gives 524288, applied only if it differs from the stored
            // limit.
            long rateLimit = debugSpeedKbit * 1024;
            if (oldRateLimit != rateLimit) {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit: oldRateLimit: " + oldRateLimit + " rateLimit: " + rateLimit);
                }
                setRateLimit(rateLimit);
            }
            return;
        }
        // confg
        List<Object> speedLimitRules = trafficSpeedLimitRules();

        // With no rules the index becomes -1 and the current limit is left unchanged.
        if (speedLimitRules.size() == 0) {
            setSpeedLimitRuleIndex(-1);
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit rule.count == 0");
            }
            return;
        } else {
            // Clamps the stored index into 0..size-1, so a shrunk rule list cannot be indexed past
            // its end.
            if (speedLimitRuleIndex() < 0) {
                setSpeedLimitRuleIndex(0);
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit index err first -> " + speedLimitRuleIndex());
                }
            }
            if (speedLimitRuleIndex() >= speedLimitRules.size()) {
                setSpeedLimitRuleIndex(speedLimitRules.size() - 1);
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit index err end -> " + speedLimitRuleIndex());
                }
            }
        }

        long timeSec = System.currentTimeMillis() / 1000;

        // Handles the first tier when a higher one exists. Example: "traffic" 500 gives 500 * 1024
        // * 1024 = 524288000 bytes. Once window usage reaches that, the slices restart as one
        // empty slice at now, stage 1 is reported, the index moves to 1 and the popup flag is set.
        if (speedLimitRules.size() > 1 && speedLimitRuleIndex() == 0) {
            long useTrafficByte = calcUseTrafficSliceByte();
            long currTrafficByte = (int)((Map<String,Object>)speedLimitRules.get(speedLimitRuleIndex())).get("traffic") * 1024L * 1024;

            if (useTrafficByte >= currTrafficByte) {
                List<Object> trafficSlices = new ArrayList<Object>();
                Map<String, Object> slice = new HashMap<String, Object>();
                slice.put("timeSec", timeSec);
                slice.put("trafficByte", 0L);
                trafficSlices.add(slice);
                trafficSlicesSave(trafficSlices);

                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit 1->2: " + trafficSliceIntervalTimeSec() + "sec, useTrafficMB: " + useTrafficByte / 1024 / 1024 + ">=" + currTrafficByte / 1024 / 1024);
                }

                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                setSpeedLimitRuleIndex(speedLimitRuleIndex() + 1);
                mmkv().encode("isShowGetHighSpeedPopup", true);
            } else {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit 1->2 wait: " + trafficSliceIntervalTimeSec() + "sec, useTrafficMB: " + useTrafficByte / 1024 / 1024 + "<" + currTrafficByte / 1024 / 1024);
                }
            }
        } else if (speedLimitRuleIndex() < speedLimitRules.size() - 1) {
            // Covers tiers above 0 that are not the last, because index 0 with several rules takes
            // the branch above and a single rule is always the last. "traffic" values are
            // cumulative: for rules at 500 and 800 the step is 300 MB, and a negative difference
            // becomes 0, which advances at once.
            long useTrafficByte = calcUseTrafficSliceByte();
            Map<String,Object> currRule = (Map<String,Object>)speedLimitRules.get(speedLimitRuleIndex());
            long currTrafficByte = (int)currRule.get("traffic");

            if (speedLimitRuleIndex() > 0) {
                Map<String,Object> lastRule = (Map<String,Object>)speedLimitRules.get(speedLimitRuleIndex() - 1);
                currTrafficByte = (int)currRule.get("traffic") - (int)lastRule.get("traffic");
                if (currTrafficByte < 0) {
                    currTrafficByte = 0;
                }
            }

            currTrafficByte = currTrafficByte * 1024 * 1024;

            // Advancing restarts the slices as one empty slice at now and posts the slow-down
            // warning.
            if (useTrafficByte >= currTrafficByte) {
                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                List<Object> trafficSlices = new ArrayList<Object>();
                Map<String, Object> slice = new HashMap<String, Object>();
                slice.put("timeSec", timeSec);
                slice.put("trafficByte", 0L);
                trafficSlices.add(slice);
                trafficSlicesSave(trafficSlices);

                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit ->" + (speedLimitRuleIndex() + 1) + ": " + trafficSliceIntervalTimeSec() + "sec, use: " + useTrafficByte / 1024 / 1024 + ">=" + currTrafficByte / 1024 / 1024);
                }

                setSpeedLimitRuleIndex(speedLimitRuleIndex() + 1);
                sendSpeedLimitWarningNotification();
            } else {
                // The newest slice is the one created on entering this tier, since later tiers
                // only add to it, so this difference is the time spent in the tier. With no
                // slices, the difference is the current epoch seconds.
                List<Object> trafficSlices = trafficSlices();
                long diffTimeSec = 0;
                if (trafficSlices.size() > 0) {
                    diffTimeSec = (timeSec - (long)(((Map<String,Object>)trafficSlices.get(trafficSlices.size() - 1)).get("timeSec")));
                } else {
                    diffTimeSec = timeSec;
                }

                if (diffTimeSec >= trafficSliceIntervalTimeSec()) {
                    sendStatistics_speed_limit(speedLimitRuleIndex() + 1);

                    // Falling back empties the list, so the next addTrafficSlice on tier 0 starts
                    // a fresh period and reports stage 0.
                    trafficSlices = new ArrayList<Object>();
                    trafficSlicesSave(trafficSlices);

                    if (DEBUG) {
                        Log.i(TAG, "updateRateLimit " + (speedLimitRuleIndex() + 1) + "->1  diffTimeSec: " + diffTimeSec + ">=" + trafficSliceIntervalTimeSec());
                    }

                    setSpeedLimitRuleIndex(0);
                }
                else {
                    if (DEBUG) {
                        Log.i(TAG, "updateRateLimit " + (speedLimitRuleIndex() + 1) + "->1 wait" + "   diffTimeSec: " + diffTimeSec + "<" + trafficSliceIntervalTimeSec());
                    }
                }
            }
        } else {
            // The last tier has no further threshold; it only falls back to tier 0 after the
            // window.
            List<Object> trafficSlices = trafficSlices();
            long diffTimeSec = 0;
            if (trafficSlices.size() > 0) {
                diffTimeSec = (timeSec - (long)(((Map<String,Object>)trafficSlices.get(trafficSlices.size() - 1)).get("timeSec")));
            } else {
                diffTimeSec = timeSec;
            }

            if (diffTimeSec >= trafficSliceIntervalTimeSec()) {
                trafficSlices = new ArrayList<Object>();
                trafficSlicesSave(trafficSlices);

                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit end->1: diffTimeSec" + diffTimeSec + ">=" + trafficSliceIntervalTimeSec());
                }

                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                setSpeedLimitRuleIndex(0);
            } else {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit end->1 wait: diffTimeSec" + diffTimeSec + "<" + trafficSliceIntervalTimeSec());
                }
            }
        }

        // The limit is the chosen rule's "speed" times 1024; for example, 300 gives 307200, stored
        // only when it differs from the value under "rateLimit".
        long rateLimit = 1024 * (int)((Map<String,Object>)speedLimitRules.get(speedLimitRuleIndex())).get("speed");

        if (oldRateLimit != rateLimit) {
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit: " + speedLimitRuleIndex() + " oldRateLimit: " + oldRateLimit + " rateLimit: " + rateLimit);
            }
            setRateLimit(rateLimit);
        }

        if (DEBUG) {
            Log.i(TAG, "updateRateLimit: " + speedLimitRuleIndex() + " oldRateLimit: " + oldRateLimit + " newRateLimit: " + rateLimit);
        }
    }
}
