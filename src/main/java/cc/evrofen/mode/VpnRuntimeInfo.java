/*
 * Two local port numbers that travel through a Bundle; toBundle and fromBundle use the same two
 * keys.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * Local ports of a running tunnel.
 */
public class VpnRuntimeInfo {
    public long httpProxyPort;
    public long controlPort;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("httpProxyPort", httpProxyPort);
        bundle.putLong("controlPort", controlPort);
        return bundle;
    }

    public static VpnRuntimeInfo fromBundle(Bundle bundle) {
        // A null Bundle gives null rather than an empty info; a Bundle without the keys gives
        // ports of 0.
        if (bundle == null) {
            return null;
        }
        VpnRuntimeInfo info = new VpnRuntimeInfo();
        info.httpProxyPort = bundle.getLong("httpProxyPort");
        info.controlPort = bundle.getLong("controlPort");
        return info;
    }

    @Override
    public String toString() {
        return "VpnRuntimeInfo{httpProxyPort=" + httpProxyPort + ", controlPort=" + controlPort + '}';
    }
}
