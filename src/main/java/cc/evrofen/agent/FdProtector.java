package cc.evrofen.agent;

/**
 * Handed to the native proxy and the xray core so they can keep their own sockets out of the VPN.
 * Called from their threads.
 */
public interface FdProtector {
    /**
     * True when the socket with this descriptor now bypasses the tunnel.
     */
    boolean protect(int fd);
}
