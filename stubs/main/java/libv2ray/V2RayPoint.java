// Stand-in for libv2ray's V2RayPoint, a running xray core. It reads the config's first outbound
// server and its inbounds, checks the server takes a TCP connection, then serves each inbound as a
// plain relay to that server (no protocol), counting the bytes each way. Its sockets to the server
// are protected through the app's callback first.
package libv2ray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2RayPoint {
    private final V2RayVPNServiceSupportsSet support;
    private final List<ServerSocket> inbounds = new ArrayList<>();
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private String config;
    private InetSocketAddress server;
    private volatile boolean running;

    V2RayPoint(V2RayVPNServiceSupportsSet support) {
        this.support = support;
    }

    public void setConfigureFileContent(String config) {
        this.config = config;
    }

    public boolean getIsRunning() {
        return running;
    }

    public void runLoop(boolean preferIPv6) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONObject vnext = root.getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // Only the first vnext server of the first outbound is read. Any other outbound, the
        // routing rules and preferIPv6 are ignored.
        server = new InetSocketAddress(vnext.getString("address"), vnext.getInt("port"));
        // Unlike the xray core, start fails here when the server does not accept a TCP connection
        // within five seconds.
        dial().close();
        running = true;
        JSONArray list = root.getJSONArray("inbounds");
        for (int i = 0; i < list.length(); i++) {
            JSONObject in = list.getJSONObject(i);
            ServerSocket listener = new ServerSocket(in.getInt("port"), 50, InetAddress.getByName(in.getString("listen")));
            inbounds.add(listener);
            new Thread(() -> accept(listener), "core-inbound").start();
        }
    }

    public void stopLoop() throws Exception {
        running = false;
        for (ServerSocket listener : inbounds) {
            listener.close();
        }
        inbounds.clear();
        support.shutdown();
    }

    /** Bytes through the outbound since the last query; direct is "uplink" or "downlink". */
    public long queryStats(String tag, String direct) {
        // The tag is ignored, so each counter totals every connection, whereas the xray core keeps
        // counters for each outbound tag.
        return ("uplink".equals(direct) ? uplink : downlink).getAndSet(0);
    }

    private SocketChannel dial() throws Exception {
        SocketChannel channel = SocketChannel.open();
        try {
            java.lang.reflect.Method fdVal = channel.getClass().getMethod("getFDVal");
            fdVal.setAccessible(true);
            if (!support.protect((Integer) fdVal.invoke(channel))) {
                throw new IOException("protect failed");
            }
            channel.socket().connect(server, 5000);
            return channel;
        } catch (Exception e) {
            channel.close();
            throw e;
        }
    }

    private void accept(ServerSocket listener) {
        while (running) {
            try {
                Socket client = listener.accept();
                SocketChannel out = dial();
                pump(client.getInputStream(), out.socket().getOutputStream(), uplink, client, out);
                pump(out.socket().getInputStream(), client.getOutputStream(), downlink, client, out);
            } catch (Exception e) {
                // the listener closed, or the server refused this connection
            }
        }
    }

    private static void pump(InputStream in, OutputStream out, AtomicLong count, AutoCloseable a, AutoCloseable b) {
        new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    count.addAndGet(n);
                }
            } catch (IOException ignored) {
            }
            try {
                a.close();
                b.close();
            } catch (Exception ignored) {
            }
        }, "core-relay").start();
    }
}
