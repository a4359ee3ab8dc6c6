/*
 * Tests how SsVpnConfigurator.parseItfConfig reads the tunnel interface from a URI's query.
 * itf-addr is read as a CIDR address, itf-dns as an IP literal and itf-mtu as an integer. It also
 * checks the RuntimeException message for each missing or malformed parameter.
 */
package cc.evrofen.agent.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URI;

import org.junit.Test;

public class SsVpnConfiguratorTest {
    @Test
    public void parsesInterfaceSettings() {
        SsVpnConfigurator.ItfConfig itf = SsVpnConfigurator.parseItfConfig(
                URI.create("wg://h:1?itf-addr=10.1.0.2/24&itf-dns=10.1.0.1&itf-mtu=1280&k=a=b"));
        assertEquals("10.1.0.2", itf.address.getAddress().getHostAddress());
        assertEquals(24, itf.address.getPrefixLength());
        assertEquals("10.1.0.1", itf.dnsAddress.getHostAddress());
        assertEquals(Integer.valueOf(1280), itf.mtu);
    }

    @Test
    public void refusesMissingOrMalformedFields() {
        // Fields are checked in the order addr, dns, mtu, so a missing itf-addr is reported even
        // when the others are present. Each malformed row keeps the other two valid: an address
        // without a prefix and a hostname for DNS are both format errors.
        String[][] cases = {
                {"", "itf-addr not configured"},
                {"?itf-dns=10.1.0.1&itf-mtu=1", "itf-addr not configured"},
                {"?itf-addr=10.1.0.2/24&itf-mtu=1", "itf-dns not configured"},
                {"?itf-addr=10.1.0.2/24&itf-dns=10.1.0.1", "itf-mtu not configured"},
                {"?itf-addr=10.1.0.2&itf-dns=10.1.0.1&itf-mtu=1", "itf-addr format error"},
                {"?itf-addr=10.1.0.2/24&itf-dns=dns.host&itf-mtu=1", "itf-dns format error"},
                {"?itf-addr=10.1.0.2/24&itf-dns=10.1.0.1&itf-mtu=x", "itf-mtu format error"},
        };
        for (String[] c : cases) {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> SsVpnConfigurator.parseItfConfig(URI.create("wg://h:1" + c[0])));
            assertEquals(c[1], e.getMessage());
        }
    }
}
