/*
 * Turns a textual IPv4 or IPv6 literal into an InetAddress by building the raw bytes itself and
 * handing them to InetAddress.getByAddress, so no name resolution happens. parse picks the family
 * by whether the text has a colon. parseV4 and parseV6 return null for malformed text, and parse
 * turns that null into AddressFormatException.
 */
package app.proxy;

import errors.AddressFormatException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddressParser {
    /**
     * A literal IPv4 ("10.0.0.1") or IPv6 ("fd00::1") address; anything else, a host name
     * included, is refused without a DNS lookup.
     */
    public static InetAddress parse(String text) throws AddressFormatException {
        if (text == null || text.isEmpty()) {
            throw new AddressFormatException("empty address");
        }
        byte[] bytes = text.indexOf(':') >= 0 ? parseV6(text) : parseV4(text);
        if (bytes == null) {
            throw new AddressFormatException("not an IP address: " + text);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AddressFormatException("not an IP address: " + text);
        }
    }

    private static byte[] parseV4(String text) {
        // Limit -1 keeps empty parts, so "1.2.3." yields four parts, the last one empty, which the
        // digit check refuses.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}")) {
                return null;
            }
            int v = Integer.parseInt(parts[i]);
            if (v > 255) {
                return null;
            }
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    private static byte[] parseV6(String text) {
        int gap = text.indexOf("::");
        // A second "::" would make the zero run ambiguous. ":::" is refused too, since its first
        // and last "::" start at different indexes.
        if (gap != text.lastIndexOf("::")) {
            return null;
        }
        String head = gap >= 0 ? text.substring(0, gap) : text;
        String tail = gap >= 0 ? text.substring(gap + 2) : "";
        int[] h = groups(head);
        int[] t = groups(tail);
        if (h == null || t == null) {
            return null;
        }
        int missing = 8 - h.length - t.length;
        // Example "fd00::1": head is [0xfd00] and tail is [1], so missing is 6. Bytes 0-1 hold fd
        // 00, the tail group lands in slot 7 (bytes 14-15 = 00 01), and zeros fill the gap.
        // Without "::", exactly eight groups are needed.
        if (gap >= 0 ? missing < 1 : missing != 0) {
            return null;
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < h.length; i++) {
            bytes[2 * i] = (byte) (h[i] >> 8);
            bytes[2 * i + 1] = (byte) h[i];
        }
        for (int i = 0; i < t.length; i++) {
            int at = 8 - t.length + i;
            bytes[2 * at] = (byte) (t[i] >> 8);
            bytes[2 * at + 1] = (byte) t[i];
        }
        return bytes;
    }

    private static int[] groups(String text) {
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(":", -1);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9a-fA-F]{1,4}")) {
                return null;
            }
            values[i] = Integer.parseInt(parts[i], 16);
        }
        return values;
    }
}
