/*
 * Configures the tunnel for this agent from a network URI. allocatePorts reserves a control port.
 * buildConfigJson hands the TUN descriptor and DNS address over in a JSON object. applyVpnSettings
 * puts the interface address, DNS server, MTU and catch-all routes on a VpnService.Builder. Both
 * paths read their interface settings through parseItfConfig, so a URI missing any itf-* value
 * fails either path with a RuntimeException.
 */
package cc.evrofen.agent.ss;

import errors.AddressFormatException;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import app.proxy.CidrAddress;
import app.proxy.IpAddressParser;
import app.proxy.PortGenerator;

import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;

import java.net.InetAddress;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SsVpnConfigurator implements TunnelConfigurator {

    @Override
    public void allocatePorts(VpnRuntimeInfo runtimeInfo) {
        PortGenerator pg = new PortGenerator();
        // The finally closes the generator's sockets even when generatePort throws.
        try {
            runtimeInfo.controlPort = pg.generatePort(false);
        } finally {
            pg.closeSockets();
        }
    }

    @Override
    public JSONObject buildConfigJson(VpnConfig cfg, URI network, ParcelFileDescriptor fd, VpnRuntimeInfo runtime) {
        // Parsing comes first, so a bad or incomplete URI throws before detachFd takes the
        // descriptor away from fd.
        var itf = parseItfConfig(network);
        
        try {
            JSONObject root = new JSONObject();
            root.put("network", network.toString());
            root.put("disable_ip_fragmentation", false);

            JSONArray locals = new JSONArray();
            root.put("locals", locals);

            JSONObject localTun = new JSONObject();
            locals.put(localTun);

            localTun.put("protocol", "tun");
            // detachFd passes the raw descriptor number into the JSON, and fd no longer closes it,
            // so whoever reads this config owns that descriptor.
            localTun.put("tun_device_fd", fd.detachFd());
            localTun.put("tun_dns_addr", itf.dnsAddress.getHostAddress());

            return root;
            
        } catch (JSONException e) {
            Log.e("Example.Agent.SS", "generate config error", e);
            // The checked JSONException is rethrown unchecked so the interface method needs no
            // throws clause.
            throw new RuntimeException("generate config JSON error", e);
        }
    }

    @Override
    public void applyVpnSettings(VpnService.Builder builder, VpnConfig cfg, URI network, VpnRuntimeInfo runtime) {
        var itf = parseItfConfig(network);
        builder.addAddress(itf.address.getAddress(), itf.address.getPrefixLength());
        builder.addDnsServer(itf.dnsAddress);
        builder.setMtu(itf.mtu);
        // Zero-length prefixes for IPv4 and IPv6 send all traffic of both families into the
        // tunnel.
        builder.addRoute("0.0.0.0", 0);
        builder.addRoute("::", 0);
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    // Reads the interface address, DNS server and MTU from the URI query; all three are required.
    static ItfConfig parseItfConfig(URI network) {
        ItfConfig itf = new ItfConfig();
        String q = network.getQuery();

        if (q != null) {
            // A value runs from the first '=' to the end of its field, so "itf-mtu=1500" gives
            // "1500". Fields without '=' and unknown keys are skipped, and a repeated key keeps
            // its last value.
            String[] fields = q.split("&");

            for (String field : fields) {
                int index = field.indexOf('=');

                if (index != -1) {
                    String key = field.substring(0, index);
                    String val = field.substring(index + 1);

                    if (key.equals("itf-addr")) {
                        try {
                            itf.address = CidrAddress.parse(val);
                        } catch (AddressFormatException e) {
                            throw new RuntimeException("itf-addr format error", e);
                        }

                    } else if (key.equals("itf-dns")) {
                        try {
                            itf.dnsAddress = IpAddressParser.parse(val);
                        } catch (AddressFormatException e) {
                            throw new RuntimeException("itf-dns format error", e);
                        }

                    } else if (key.equals("itf-mtu")) {
                        try {
                            // Parsing is base 10, so an empty value or "1500.0" throws and is
                            // reported as a format error.
                            itf.mtu = Integer.parseInt(val, 10);
                        } catch (NumberFormatException e) {
                            throw new RuntimeException("itf-mtu format error", e);
                        }
                    }
                }
            }
        }

        // The checks run after the loop, so a URI with no query fails here on itf-addr.
        if (itf.address == null) {
            throw new RuntimeException("itf-addr not configured");
        }

        if (itf.dnsAddress == null) {
            throw new RuntimeException("itf-dns not configured");
        }

        if (itf.mtu == null) {
            throw new RuntimeException("itf-mtu not configured");
        }

        return itf;
    }

    static class ItfConfig {
        CidrAddress address;
        InetAddress dnsAddress;
        /**
         * mtu is a boxed Integer so that null can mark it as absent.
         */
        Integer mtu;
    }

}
