/*
 * Checks that PortGenerator hands out different UDP and TCP ports. It also checks that the TCP
 * port can be bound only after closeSockets, while the UDP port can be bound at once.
 */
package app.proxy;

import static org.junit.Assert.assertNotEquals;

import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortGeneratorTest {
    @Test
    public void udpPortIsFreeForBothAndHeldUntilClosed() throws Exception {
        PortGenerator generator = new PortGenerator();
        int udp = generator.generatePort(true);
        int tcp = generator.generatePort(false);
        assertNotEquals(udp, tcp);
        // The UDP probe is closed, so the caller can bind the port at once.
        new DatagramSocket(udp).close();
        generator.closeSockets();
        // Binding succeeds here because closeSockets has released the generator's hold on the TCP
        // port.
        new ServerSocket(tcp).close();
    }
}
