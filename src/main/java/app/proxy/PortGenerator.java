package app.proxy;

import cc.evrofen.common.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Hands out free loopback ports by binding TCP sockets to port 0. Each socket stays bound until
 * closeSockets, so a port is not handed out twice.
 */
public class PortGenerator {

    final InetSocketAddress localAddress = new InetSocketAddress("127.0.0.1", 0);
    ArrayList sockets = new ArrayList();

    public int generatePort(boolean udp) {
        // Every socket bound since the last closeSockets counts toward the 1000 limit, including
        // ones rejected for UDP.
        while (sockets.size() < 1000) {
            Socket sock = new Socket();
            try {
                sock.bind(localAddress);
            } catch (IOException e1) {
                Log.e("Acme.Agent.PortGen", "generatePort: generate tcp sock error" + e1);
                try {
                    sock.close();
                } catch (Exception e) {
                    Log.e("Acme.Agent.PortGen", "generatePort: close tcp sock error" + e);
                }
                throw new RuntimeException("generate tcp port errror", e1);
            }
            // keep the socket bound so the same port is not handed out again
            sockets.add(sock);
            // For UDP the number must also be bindable as a DatagramSocket. If it is not, the TCP
            // socket stays held and another port is tried. The probe is closed at once so the
            // caller can bind the port.
            if (udp) {
                DatagramSocket udpSock;
                try {
                    udpSock = new DatagramSocket(sock.getLocalPort());
                } catch (Exception e1) {
                    continue;
                }
                udpSock.close();
            }
            return sock.getLocalPort();
        }
        throw new RuntimeException("generate port max count reached");
    }

    public void closeSockets() {
        for (Object sock : sockets) {
            try {
                ((Socket) sock).close();
            } catch (IOException e1) {
                Log.e("Acme.Agent.PortGen", "generatePort: close keep sock error" + e1);
            }
        }
        sockets.clear();
    }
}
