package cc.evrofen.agent.ss;

import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.URI;

import org.json.JSONObject;

/**
 * Builds the tunnel configuration and VPN settings for a driver.
 */
public interface TunnelConfigurator {
    /**
     * Allocate local ports for proxies.
     */
    void allocatePorts(VpnRuntimeInfo runtimeInfo);

    /**
     * Build JSON configuration for the tunnel.
     */
    JSONObject buildConfigJson(VpnConfig config, URI serverUri,
                               android.os.ParcelFileDescriptor vpnFd,
                               VpnRuntimeInfo runtimeInfo);

    /**
     * Apply VPN settings to the builder.
     */
    void applyVpnSettings(android.net.VpnService.Builder builder, VpnConfig config,
                          URI serverUri, VpnRuntimeInfo runtimeInfo);
}
