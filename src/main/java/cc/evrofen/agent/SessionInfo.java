/*
 * Holds the record of one tunnel session: identifiers, start source and start time fixed at
 * construction, plus traffic, connection time, stop time and end details. Durations are derived
 * from these instants on request and come back null until a connection time is set.
 */
package cc.evrofen.agent;

import cc.evrofen.common.Duration;
import cc.evrofen.common.Instant;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnSessionInfo;

public class SessionInfo {
    private Traffic traffic;
    private VpnSessionInfo.TunnelEndCode endCode;
    private String endMsg;
    private Instant connectedTime;
    private final VpnSessionInfo.TunnelStartSource startSource;
    private final Instant startTime;
    private Instant stopTime;
    /**
     * Boxed so that null means not recorded; SessionSaver then leaves the field out of the saved
     * JSON.
     */
    private Boolean rejectBittorrent;
    private final String sessionId;
    private final String deviceId;
    private final String appSessionId;
    private final String sessionTag;

    /**
     * Measures from connectedTime to stopTime, or to the given instant while no stop time is set;
     * e.g. connected at 10 s and stopped at 70 s gives 60 s whatever currentInstant is.
     */
    public Duration getElapsed(Instant currentInstant) {
        if (connectedTime == null) {
            return null;
        }
        Instant instant = stopTime != null ? stopTime : currentInstant;
        return Duration.between(connectedTime, instant);
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    void setTraffic(Traffic traffic) {
        this.traffic = traffic;
    }

    public Instant getConnectedTime() {
        return connectedTime;
    }

    void setConnectedTime(Instant connectedTime) {
        this.connectedTime = connectedTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Boolean getRejectBittorrent() {
        return rejectBittorrent;
    }

    public String getSessionId() {
        return sessionId;
    }

    public VpnSessionInfo.TunnelStartSource getStartSource() {
        return startSource;
    }

    /**
     * Measures how long connecting took, from startTime to connectedTime; null until connectedTime
     * is set.
     */
    public Duration getStartElapsed() {
        if (connectedTime == null) {
            return null;
        }
        return Duration.between(startTime, connectedTime);
    }

    public Instant getStartTime() {
        return startTime;
    }

    public VpnSessionInfo.TunnelEndCode getEndCode() {
        return endCode;
    }

    public String getEndMsg() {
        return endMsg;
    }

    public Instant getStopTime() {
        return stopTime;
    }

    public Traffic getTraffic() {
        return traffic;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    /**
     * Package-private, so records can only be created inside this package; traffic may be replaced
     * later through setTraffic.
     */
    SessionInfo(VpnSessionInfo.TunnelStartSource startSource, String sessionId, String appSessionId, String deviceId, Traffic traffic, Instant startTime, String sessionTag) {
        this.startSource = startSource;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.appSessionId = appSessionId;
        this.traffic = traffic;
        this.startTime = startTime;
        this.sessionTag = sessionTag;
    }

    @Override
    public String toString() {
        // Requires traffic to be non-null, since its toString is called directly.
        return "DetailSessionInfo{"
                + "sessionId=" + sessionId
                + ", startTime=" + startTime
                + ", stopTime=" + stopTime
                + ", traffic=" + traffic.toString()
                + '}';
    }
}
