package app.proxy;

import android.net.VpnService;

public abstract class RouteTable {
    // Routes for the IPv4 space, leaving out the private, reserved and multicast ranges
    // and a few single blocks.
    public static void addPublicRoutes(VpnService.Builder builder) {
        addRoute(builder, "1.0.0.0", 8);
        addRoute(builder, "2.0.0.0", 7);
        addRoute(builder, "4.0.0.0", 6);
        addRoute(builder, "8.0.0.0", 7);
        addRoute(builder, "11.0.0.0", 8);
        addRoute(builder, "12.0.0.0", 6);
        addRoute(builder, "16.0.0.0", 4);
        addRoute(builder, "32.0.0.0", 3);
        addRoute(builder, "64.0.0.0", 3);
        addRoute(builder, "96.0.0.0", 6);
        addRoute(builder, "100.0.0.0", 10);
        addRoute(builder, "100.128.0.0", 9);
        addRoute(builder, "101.0.0.0", 8);
        addRoute(builder, "102.0.0.0", 7);
        addRoute(builder, "104.0.0.0", 5);
        addRoute(builder, "112.0.0.0", 10);
        addRoute(builder, "112.64.0.0", 11);
        addRoute(builder, "112.96.0.0", 12);
        addRoute(builder, "112.112.0.0", 13);
        addRoute(builder, "112.120.0.0", 14);
        addRoute(builder, "112.124.0.0", 19);
        addRoute(builder, "112.124.32.0", 21);
        addRoute(builder, "112.124.40.0", 22);
        addRoute(builder, "112.124.44.0", 23);
        addRoute(builder, "112.124.46.0", 24);
        addRoute(builder, "112.124.48.0", 20);
        addRoute(builder, "112.124.64.0", 18);
        addRoute(builder, "112.124.128.0", 17);
        addRoute(builder, "112.125.0.0", 16);
        addRoute(builder, "112.126.0.0", 15);
        addRoute(builder, "112.128.0.0", 9);
        addRoute(builder, "113.0.0.0", 8);
        addRoute(builder, "114.0.0.0", 10);
        addRoute(builder, "114.64.0.0", 11);
        addRoute(builder, "114.96.0.0", 12);
        addRoute(builder, "114.112.0.0", 15);
        addRoute(builder, "114.114.0.0", 18);
        addRoute(builder, "114.114.64.0", 19);
        addRoute(builder, "114.114.96.0", 20);
        addRoute(builder, "114.114.112.0", 23);
        addRoute(builder, "114.114.115.0", 24);
        addRoute(builder, "114.114.116.0", 22);
        addRoute(builder, "114.114.120.0", 21);
        addRoute(builder, "114.114.128.0", 17);
        addRoute(builder, "114.115.0.0", 16);
        addRoute(builder, "114.116.0.0", 14);
        addRoute(builder, "114.120.0.0", 13);
        addRoute(builder, "114.128.0.0", 9);
        addRoute(builder, "115.0.0.0", 8);
        addRoute(builder, "116.0.0.0", 6);
        addRoute(builder, "120.0.0.0", 6);
        addRoute(builder, "124.0.0.0", 7);
        addRoute(builder, "126.0.0.0", 8);
        addRoute(builder, "128.0.0.0", 3);
        addRoute(builder, "160.0.0.0", 5);
        addRoute(builder, "168.0.0.0", 8);
        addRoute(builder, "169.0.0.0", 9);
        addRoute(builder, "169.128.0.0", 10);
        addRoute(builder, "169.192.0.0", 11);
        addRoute(builder, "169.224.0.0", 12);
        addRoute(builder, "169.240.0.0", 13);
        addRoute(builder, "169.248.0.0", 14);
        addRoute(builder, "169.252.0.0", 15);
        addRoute(builder, "169.255.0.0", 16);
        addRoute(builder, "170.0.0.0", 7);
        addRoute(builder, "172.0.0.0", 12);
        addRoute(builder, "172.32.0.0", 11);
        addRoute(builder, "172.64.0.0", 10);
        addRoute(builder, "172.128.0.0", 9);
        addRoute(builder, "173.0.0.0", 8);
        addRoute(builder, "174.0.0.0", 7);
        addRoute(builder, "176.0.0.0", 4);
        addRoute(builder, "192.0.0.8", 29);
        addRoute(builder, "192.0.0.16", 28);
        addRoute(builder, "192.0.0.32", 27);
        addRoute(builder, "192.0.0.64", 26);
        addRoute(builder, "192.0.0.128", 25);
        addRoute(builder, "192.0.1.0", 24);
        addRoute(builder, "192.0.3.0", 24);
        addRoute(builder, "192.0.4.0", 22);
        addRoute(builder, "192.0.8.0", 21);
        addRoute(builder, "192.0.16.0", 20);
        addRoute(builder, "192.0.32.0", 19);
        addRoute(builder, "192.0.64.0", 18);
        addRoute(builder, "192.0.128.0", 17);
        addRoute(builder, "192.1.0.0", 16);
        addRoute(builder, "192.2.0.0", 15);
        addRoute(builder, "192.4.0.0", 14);
        addRoute(builder, "192.8.0.0", 13);
        addRoute(builder, "192.16.0.0", 12);
        addRoute(builder, "192.32.0.0", 11);
        addRoute(builder, "192.64.0.0", 12);
        addRoute(builder, "192.80.0.0", 13);
        addRoute(builder, "192.88.0.0", 18);
        addRoute(builder, "192.88.64.0", 19);
        addRoute(builder, "192.88.96.0", 23);
        addRoute(builder, "192.88.98.0", 24);
        addRoute(builder, "192.88.100.0", 22);
        addRoute(builder, "192.88.104.0", 21);
        addRoute(builder, "192.88.112.0", 20);
        addRoute(builder, "192.88.128.0", 17);
        addRoute(builder, "192.89.0.0", 16);
        addRoute(builder, "192.90.0.0", 15);
        addRoute(builder, "192.92.0.0", 14);
        addRoute(builder, "192.96.0.0", 11);
        addRoute(builder, "192.128.0.0", 11);
        addRoute(builder, "192.160.0.0", 13);
        addRoute(builder, "192.169.0.0", 16);
        addRoute(builder, "192.170.0.0", 15);
        addRoute(builder, "192.172.0.0", 14);
        addRoute(builder, "192.176.0.0", 12);
        addRoute(builder, "192.192.0.0", 10);
        addRoute(builder, "193.0.0.0", 8);
        addRoute(builder, "194.0.0.0", 7);
        addRoute(builder, "196.0.0.0", 7);
        addRoute(builder, "198.0.0.0", 12);
        addRoute(builder, "198.16.0.0", 15);
        addRoute(builder, "198.20.0.0", 14);
        addRoute(builder, "198.24.0.0", 13);
        addRoute(builder, "198.32.0.0", 12);
        addRoute(builder, "198.48.0.0", 15);
        addRoute(builder, "198.50.0.0", 16);
        addRoute(builder, "198.51.0.0", 18);
        addRoute(builder, "198.51.64.0", 19);
        addRoute(builder, "198.51.96.0", 22);
        addRoute(builder, "198.51.101.0", 24);
        addRoute(builder, "198.51.102.0", 23);
        addRoute(builder, "198.51.104.0", 21);
        addRoute(builder, "198.51.112.0", 20);
        addRoute(builder, "198.51.128.0", 17);
        addRoute(builder, "198.52.0.0", 14);
        addRoute(builder, "198.56.0.0", 13);
        addRoute(builder, "198.64.0.0", 10);
        addRoute(builder, "198.128.0.0", 9);
        addRoute(builder, "199.0.0.0", 8);
        addRoute(builder, "200.0.0.0", 7);
        addRoute(builder, "202.0.0.0", 8);
        addRoute(builder, "203.0.0.0", 18);
        addRoute(builder, "203.0.64.0", 19);
        addRoute(builder, "203.0.96.0", 20);
        addRoute(builder, "203.0.112.0", 24);
        addRoute(builder, "203.0.114.0", 23);
        addRoute(builder, "203.0.116.0", 22);
        addRoute(builder, "203.0.120.0", 21);
        addRoute(builder, "203.0.128.0", 17);
        addRoute(builder, "203.1.0.0", 16);
        addRoute(builder, "203.2.0.0", 15);
        addRoute(builder, "203.4.0.0", 14);
        addRoute(builder, "203.8.0.0", 13);
        addRoute(builder, "203.16.0.0", 12);
        addRoute(builder, "203.32.0.0", 11);
        addRoute(builder, "203.64.0.0", 10);
        addRoute(builder, "203.128.0.0", 9);
        addRoute(builder, "204.0.0.0", 6);
        addRoute(builder, "208.0.0.0", 4);
    }

    /**
     * Passes straight through to VpnService.Builder.addRoute, which throws
     * IllegalArgumentException for an invalid address or prefix, so one bad entry stops
     * addPublicRoutes before the entries after it are added.
     */
    public static void addRoute(VpnService.Builder builder, String address, int prefixLength) {
        builder.addRoute(address, prefixLength);
    }
}
