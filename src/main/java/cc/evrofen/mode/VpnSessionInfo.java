/*
 * Describes one session and round-trips it through a Bundle. The constructor fields are fixed and
 * the rest can be set later. The Bundle constructor reads back the keys setupBundle writes.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * A session as the agent reports it to the SDK.
 */
public class VpnSessionInfo {
    public enum TunnelStartSource {
        App
    }

    public enum TunnelEndCode {
        On
    }

    public final String sessionId;
    public final TunnelStartSource startSource;
    public final long startTimeMs;
    public final Traffic traffic;
    public final String sessionTag;
    public String appSessionId;
    public Long startElapsedMs;
    public Long elapsedMs;
    public TunnelEndCode endCode;
    public String endMsg;

    public VpnSessionInfo(String sessionId, TunnelStartSource startSource, long startTimeMs,
                          Traffic traffic, String sessionTag) {
        this.sessionId = sessionId;
        this.startSource = startSource;
        this.startTimeMs = startTimeMs;
        this.traffic = traffic;
        this.sessionTag = sessionTag;
    }

    public VpnSessionInfo(Bundle bundle) {
        // startSource must be present and name an enum constant; a missing or unknown name throws.
        this(bundle.getString("sessionId"),
                TunnelStartSource.valueOf(bundle.getString("startSource")),
                bundle.getLong("startTimeMs"),
                new Traffic(bundle.getLong("tx"), bundle.getLong("rx")),
                bundle.getString("sessionTag"));
        appSessionId = bundle.getString("appSessionId");
        // containsKey keeps absent values null, where getLong alone would read 0.
        startElapsedMs = bundle.containsKey("startElapsedMs") ? bundle.getLong("startElapsedMs") : null;
        elapsedMs = bundle.containsKey("elapsedMs") ? bundle.getLong("elapsedMs") : null;
        // A missing endCode stays null, while an unknown name throws.
        endCode = bundle.getString("endCode") != null ? TunnelEndCode.valueOf(bundle.getString("endCode")) : null;
        endMsg = bundle.getString("endMsg");
    }

    public void setupBundle(Bundle bundle) {
        bundle.putString("sessionId", sessionId);
        // startSource must not be null here, since name() is called on it.
        bundle.putString("startSource", startSource.name());
        bundle.putLong("startTimeMs", startTimeMs);
        bundle.putLong("tx", traffic.tx);
        bundle.putLong("rx", traffic.rx);
        bundle.putString("sessionTag", sessionTag);
        bundle.putString("appSessionId", appSessionId);
        // Null optionals are left out, matching the containsKey checks on the reading side.
        if (startElapsedMs != null) {
            bundle.putLong("startElapsedMs", startElapsedMs);
        }
        if (elapsedMs != null) {
            bundle.putLong("elapsedMs", elapsedMs);
        }
        if (endCode != null) {
            bundle.putString("endCode", endCode.name());
        }
        bundle.putString("endMsg", endMsg);
    }

    @Override
    public String toString() {
        // Lists only identity, start time, traffic and end code, not the tag, app session, elapsed
        // times or message.
        return "VpnSessionInfo{sessionId=" + sessionId + ", startTimeMs=" + startTimeMs
                + ", traffic=" + traffic + ", endCode=" + endCode + '}';
    }
}
