/*
 * Parses text of the form address/prefix into an IP literal and a prefix length checked against
 * the address family: 0 to 32 for IPv4 and 0 to 128 for IPv6. Instances are made only by parse and
 * never change.
 */
package app.proxy;

import errors.AddressFormatException;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * An interface address with its prefix length, such as "10.0.0.2/24".
 */
public class CidrAddress {
    private final InetAddress address;
    private final int prefixLength;

    private CidrAddress(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public static CidrAddress parse(String text) throws AddressFormatException {
        int slash = text.indexOf('/');
        if (slash < 0) {
            throw new AddressFormatException("no prefix length: " + text);
        }
        // Only the text before the first slash is the address, so a second slash stays in the
        // prefix text and fails the number parse.
        InetAddress address = IpAddressParser.parse(text.substring(0, slash));
        int max = address instanceof Inet4Address ? 32 : 128;
        int prefix;
        try {
            prefix = Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw new AddressFormatException("bad prefix length: " + text);
        }
        if (prefix < 0 || prefix > max) {
            throw new AddressFormatException("prefix length out of range: " + text);
        }
        return new CidrAddress(address, prefix);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }
}
