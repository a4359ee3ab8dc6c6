package cc.evrofen.agent.ss;

import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import app.proxy.PortGenerator;
import app.proxy.RouteTable;

import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultConfigurator implements TunnelConfigurator {

    @Override
    public void allocatePorts(VpnRuntimeInfo runtimeInfo) {
        // closeSockets runs in finally, so it happens even if either generatePort call throws.
        PortGenerator generator = new PortGenerator();
        try {
            runtimeInfo.httpProxyPort = generator.generatePort(false);
            runtimeInfo.controlPort = generator.generatePort(false);
        } finally {
            generator.closeSockets();
        }
    }

    @Override
    public JSONObject buildConfigJson(VpnConfig config, URI serverUri,
                                       ParcelFileDescriptor vpnFd,
                                       VpnRuntimeInfo runtimeInfo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("network", serverUri.toString());

            obj.put("outbound_local_error_retry_count", 3);
            obj.put("outbound_local_error_retry_delay", 0.2);

            JSONArray locals = new JSONArray();

            {
                String remoteDnsStr = config.remoteDns;
                if (remoteDnsStr == null) {
                    // Without a configured remote DNS a default resolver address is used.
                    remoteDnsStr = "8.8.8.8";
                }

                String remoteDnsAddr = null;
                int remoteDnsPort = 0;
                if (remoteDnsStr != null) {
                    try {
                        URI remoteDnsUri = new URI("dns://" + remoteDnsStr);
                        // An authority that does not parse as host with optional port yields a
                        // null host, which is rejected here.
                        if (remoteDnsUri.getHost() == null) {
                            throw new RuntimeException(
                                    "generate config remoteDns no host: " + remoteDnsStr);
                        }
                        remoteDnsAddr = remoteDnsUri.getHost();
                        if (remoteDnsUri.getPort() > 0) {
                            remoteDnsPort = remoteDnsUri.getPort();
                        }
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(
                                "generate config remoteDns format error: " + remoteDnsStr, e);
                    }
                }

                // The HTTP local entry is added only when a positive proxy port was allocated.
                if (runtimeInfo.httpProxyPort > 0) {
                    JSONObject httpLocal = new JSONObject();
                    httpLocal.put("local_address", "127.0.0.1");
                    httpLocal.put("local_port", runtimeInfo.httpProxyPort);
                    httpLocal.put("protocol", "http");
                    locals.put(httpLocal);
                }

                JSONObject vpnLocal = new JSONObject();
                vpnLocal.put("protocol", "tun");
                // detachFd hands the raw descriptor number to the config; vpnFd no longer owns it,
                // so closing vpnFd afterwards does not close the tun device.
                vpnLocal.put("tun_device_fd", vpnFd.detachFd());
                // Must match the address and /30 prefix given to the builder in applyVpnSettings.
                vpnLocal.put("tun_effect_interface_address", "172.19.0.1/30");
                if (remoteDnsAddr != null) {
                    // Must match the DNS server the builder advertises, so system DNS queries
                    // reach the tunnel.
                    vpnLocal.put("tun_dns_addr", "172.19.0.2");
                    vpnLocal.put("remote_dns_address", remoteDnsAddr);
                    if (remoteDnsPort > 0) {
                         vpnLocal.put("remote_dns_port", remoteDnsPort);
                    }
                }
                locals.put(vpnLocal);
            }

            obj.put("locals", locals);
            return obj;
        } catch (JSONException e) {
            Log.e("Sfox.Agent.SS", "generate config error");
            throw new RuntimeException("generate config JSON error", e);
        }
    }

    @Override
    public void applyVpnSettings(VpnService.Builder builder, VpnConfig config, 
                                 URI serverUri, VpnRuntimeInfo runtimeInfo) {
        Long adjMtu = config.adjMtu;
        int LINK_MTU_BASE = 1500;
        // Example: adjMtu 80 gives an MTU of 1420; null keeps 1500.
        builder.setMtu(LINK_MTU_BASE - (adjMtu != null ? adjMtu.intValue() : 0));

        builder.addAddress("172.19.0.1", 30);
        builder.addDnsServer("172.19.0.2");

        // setHttpProxy exists on the builder only from API level 29, so older releases get no
        // system HTTP proxy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", (int) runtimeInfo.httpProxyPort));
        }
        RouteTable.addPublicRoutes(builder);

        // route the tunnel DNS address
        RouteTable.addRoute(builder, "172.19.0.2", 32);

        // A family with no address or route in the VPN is otherwise blocked; allowing both lets
        // such traffic pass outside the tunnel.
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }
}
