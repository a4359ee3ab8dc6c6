package cc.evrofen.sdk;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One request and its answer to a miner endpoint, over TCP or UDP. With a protect path the socket
 * is first handed to the agent's fd protector, so its traffic bypasses the tunnel.
 */
class MinerManip {

    /**
     * TCP: sends the text, closes the sending side and reads the answer until the peer closes.
     * UDP: sends one datagram and reads one back. timeout is in seconds for the whole exchange.
     * Failures, a timeout included, are thrown as RuntimeException with a readable message.
     */
    static String requestSync(String hostAndPort, String text, Sdk.MinerRequestTransport transport,
                              double timeout, String protectPath) {
        long deadline = System.currentTimeMillis() + (long) (timeout * 1000);
        int sep = hostAndPort.lastIndexOf(':');
        if (sep <= 0)
            throw new RuntimeException("bad address " + hostAndPort);
        String host = hostAndPort.substring(0, sep).replace("[", "").replace("]", "");
        InetSocketAddress address = new InetSocketAddress(host, Integer.parseInt(hostAndPort.substring(sep + 1)));
        if (address.isUnresolved())
            throw new RuntimeException("unknown host " + host);
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            if (transport == Sdk.MinerRequestTransport.Udp) {
                try (DatagramSocket sock = new DatagramSocket()) {
                    if (protectPath != null)
                        protect(ParcelFileDescriptor.fromDatagramSocket(sock), protectPath);
                    sock.setSoTimeout(remainingMs(deadline));
                    sock.send(new DatagramPacket(data, data.length, address));
                    DatagramPacket answer = new DatagramPacket(new byte[65536], 65536);
                    sock.receive(answer);
                    return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                }
            }
            try (Socket sock = new Socket()) {
                if (protectPath != null) {
                    // Bound first so the descriptor exists before it is protected and connected.
                    sock.bind(null);
                    protect(ParcelFileDescriptor.fromSocket(sock), protectPath);
                }
                sock.connect(address, remainingMs(deadline));
                sock.getOutputStream().write(data);
                sock.shutdownOutput();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                InputStream in = sock.getInputStream();
                byte[] buf = new byte[4096];
                while (true) {
                    sock.setSoTimeout(remainingMs(deadline));
                    int n = in.read(buf);
                    if (n < 0)
                        break;
                    answer.write(buf, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } catch (IOException ex) {
            throw new RuntimeException(transport + " " + hostAndPort + ": " + ex, ex);
        }
    }

    private static int remainingMs(long deadline) throws IOException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0)
            throw new IOException("timeout");
        return (int) left;
    }

    /**
     * The hand-off ProtectFdHandler serves: one byte with the descriptor alongside, then one status
     * byte back, 0 meaning protected.
     */
    private static void protect(ParcelFileDescriptor pfd, String protectPath) throws IOException {
        if (pfd == null)
            throw new IOException("protect: no descriptor");
        try (LocalSocket local = new LocalSocket()) {
            local.connect(new LocalSocketAddress(protectPath, LocalSocketAddress.Namespace.FILESYSTEM));
            local.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
            local.getOutputStream().write(1);
            int status = local.getInputStream().read();
            if (status != 0)
                throw new IOException("protect failed: " + status);
        } finally {
            pfd.close();
        }
    }
}
