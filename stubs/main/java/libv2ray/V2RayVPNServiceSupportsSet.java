// Stand-in for libv2ray's V2RayVPNServiceSupportsSet: what the core calls back in the app.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    /** Keeps one of the core's own sockets out of the VPN. */
    boolean protect(long fd);

    /** The core's loop ended. */
    long shutdown();
}
