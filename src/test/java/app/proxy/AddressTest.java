/*
 * Unit tests for address parsing. CidrAddress.parse reads "address/prefix" and
 * IpAddressParser.parse reads IPv4 and IPv6 literals; both refuse malformed text with the checked
 * AddressFormatException. QueryParams is also tested for which "key=value" pairs it keeps.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import errors.AddressFormatException;

import java.net.InetAddress;

import org.junit.Test;

public class AddressTest {
    @Test
    public void parsesCidrAndIpLiterals() throws Exception {
        CidrAddress v4 = CidrAddress.parse("10.0.0.2/24");
        assertEquals(InetAddress.getByAddress(new byte[]{10, 0, 0, 2}), v4.getAddress());
        assertEquals(24, v4.getPrefixLength());
        // fd00::1 yields 16 bytes with 0xfd first and 1 last; "::" fills the six groups between
        // them with zeros.
        CidrAddress v6 = CidrAddress.parse("fd00::1/64");
        assertEquals(64, v6.getPrefixLength());
        byte[] expected = new byte[16];
        expected[0] = (byte) 0xfd;
        expected[15] = 1;
        assertArrayEquals(expected, v6.getAddress().getAddress());
        assertArrayEquals(new byte[16], IpAddressParser.parse("::").getAddress());
        // Groups are hexadecimal, so the last group "12" is 0x0012 and byte 15 is 0x12.
        assertEquals(0x12, IpAddressParser.parse("1:2:3:4:5:6:7:12").getAddress()[15]);
    }

    @Test
    public void refusesMalformedInput() {
        // Covers too few and too many dotted parts, an octet over 255, letters, a hostname, two
        // "::", seven or nine groups without "::", a five-digit group, and "::" next to eight full
        // groups.
        for (String bad : new String[]{"", "1.2.3", "1.2.3.256", "1.2.3.4.5", "a.b.c.d", "example.com",
                "1::2::3", "1:2:3:4:5:6:7", "1:2:3:4:5:6:7:8:9", "12345::1", "1:2:3:4::5:6:7:8"}) {
            assertRefused(() -> IpAddressParser.parse(bad));
        }
        // Covers a missing prefix, a prefix wider than the family allows (33 for IPv4, 129 for
        // IPv6), a non-numeric prefix and a hostname.
        for (String bad : new String[]{"10.0.0.2", "10.0.0.2/33", "10.0.0.2/x", "fd00::1/129", "host/24"}) {
            assertRefused(() -> CidrAddress.parse(bad));
        }
    }

    @Test
    public void queryParamsKeepOnlyWholePairsAndFirstWins() {
        // "b" has no "=", "c" has an empty value and "d" has two "=", so only "a" is kept, and its
        // first value "1" wins over the later "a=2".
        QueryParams params = new QueryParams("a=1&b&c=&d=1=2&a=2");
        assertEquals("1", params.getParam("a"));
        assertNull(params.getParam("b"));
        assertNull(params.getParam("c"));
        assertNull(params.getParam("d"));
        assertNull(new QueryParams(null).getParam("a"));
    }

    interface Parse {
        Object run() throws AddressFormatException;
    }

    /**
     * fail sits inside the try, so a parse that succeeds fails the test and shows the parsed
     * value; the AssertionError is not caught, because only AddressFormatException is.
     */
    private static void assertRefused(Parse parse) {
        try {
            fail("parsed: " + parse.run());
        } catch (AddressFormatException expected) {
        }
    }
}
