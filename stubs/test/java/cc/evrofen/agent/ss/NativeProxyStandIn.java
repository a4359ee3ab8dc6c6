// Stand-in for liblansadex_sdk2, the native local proxy behind SSDriver's native methods, as a
// Robolectric shadow (robolectric.properties instruments SSDriver and DnsResolver and names it).
// startSSLocal takes an ss:// server only with its method:password, resolves the server's host
// through the DnsResolver it is given (answers come back through DnsResolver.dispatchResponse,
// see DnsResponses), connects to the server over TCP with the
// socket protected through the FdProtector, and reports the start, then established (command 0x03)
// or the error. It relays the tun descriptor's bytes to that connection and serves the "http"
// local as a plain forwarding HTTP proxy, counting the bytes into traffic reports (command 0x01,
// four little-endian u64: tx, rx and their speeds) once a second. updateRateLimit paces the relay
// (bits per second); stopSSLocal closes everything and calls back. It contacts no other address.
package cc.evrofen.agent.ss;

import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.FileDescriptorCast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SSDriver.class, isInAndroidSdk = false)
public class NativeProxyStandIn {
    static final ConcurrentHashMap<Long, CompletableFuture<String>> dnsAnswers = new ConcurrentHashMap<>();
    private static final AtomicLong nextRequest = new AtomicLong();
    private static volatile Local running;
    /** The rate limit the running proxy paces with; 0 is none. */
    public static volatile long rateLimit;

    public static void answer(long reqId, String addresses, String error) {
        CompletableFuture<String> answer = dnsAnswers.get(reqId);
        if (answer != null && addresses != null) {
            answer.complete(addresses);
        } else if (answer != null) {
            answer.completeExceptionally(new IOException("resolve: " + error));
        }
    }

    @Implementation
    protected static void startSSLocal(String config, String aclPath, String resDir, String bypassCountries,
                                       short controlPort, Driver.DnsResolver dnsResolver, FdProtector fdProtector,
                                       SSDriver.CmdProcessor cmdProcessor, SSDriver.SSLocalStartCallback finishCallback) {
        Local local = new Local(config, dnsResolver, fdProtector, cmdProcessor);
        running = local;
        new Thread(() -> finishCallback.onResult(local.start()), "ss-local").start();
    }

    @Implementation
    protected static void stopSSLocal(Driver.Callback callback) {
        Local local = running;
        running = null;
        if (local != null) {
            local.close();
        }
        new Thread(callback::onResult).start();
    }

    @Implementation
    protected static void updateRateLimit(short controlPort, FdProtector fdProtector, long rate, Driver.Callback callback) {
        rateLimit = rate;
        callback.onResult();
    }

    private static class Local {
        final String configText;
        JSONObject config;
        final Object dnsResolver;
        final FdProtector protector;
        final SSDriver.CmdProcessor cmd;
        final List<Closeable> open = new CopyOnWriteArrayList<>();
        final AtomicLong tx = new AtomicLong();
        final AtomicLong rx = new AtomicLong();
        volatile boolean closed;

        Local(String config, Object dnsResolver, FdProtector protector, SSDriver.CmdProcessor cmd) {
            this.configText = config;
            this.dnsResolver = dnsResolver;
            this.protector = protector;
            this.cmd = cmd;
        }

        /** Null once started; the server connection then reports established. */
        String start() {
            try {
                config = new JSONObject(configText);
                rateLimit = config.optLong("rate-limit", 0);
                URI server = new URI(config.getString("network"));
                if ("ss".equals(server.getScheme()) && server.getUserInfo() == null) {
                    throw new IOException("no method:password for " + server);
                }
                InetSocketAddress address = new InetSocketAddress(resolve(server.getHost()), server.getPort());
                SocketChannel upstream = connect(address);
                JSONArray locals = config.getJSONArray("locals");
                for (int i = 0; i < locals.length(); i++) {
                    JSONObject local = locals.getJSONObject(i);
                    if ("tun".equals(local.getString("protocol"))) {
                        AFUNIXSocket tun = FileDescriptorCast.unsafeUsing(local.getInt("tun_device_fd")).as(AFUNIXSocket.class);
                        open.add(tun);
                        relay(tun, upstream.socket());
                    } else if ("http".equals(local.getString("protocol"))) {
                        ServerSocket listener = new ServerSocket(local.getInt("local_port"), 50, InetAddress.getByName(local.getString("local_address")));
                        open.add(listener);
                        new Thread(() -> serveHttp(listener), "ss-local-http").start();
                    }
                }
                new Thread(() -> {
                    cmd.onCommand(0x03, new byte[0]);
                    report();
                }, "ss-local-stats").start();
                return null;
            } catch (Exception e) {
                close();
                return e.toString();
            }
        }

        private String resolve(String host) throws Exception {
            if (host.matches("[0-9.]+|.*:.*")) {
                return host;
            }
            long id = nextRequest.incrementAndGet();
            CompletableFuture<String> answer = new CompletableFuture<>();
            dnsAnswers.put(id, answer);
            Method resolve = dnsResolver.getClass().getMethod("resolve", long.class, String.class, boolean.class);
            resolve.setAccessible(true);
            resolve.invoke(dnsResolver, id, host, false);
            try {
                return answer.get(5, TimeUnit.SECONDS).split(",")[0];
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            } finally {
                dnsAnswers.remove(id);
            }
        }

        private SocketChannel connect(InetSocketAddress address) throws Exception {
            SocketChannel channel = SocketChannel.open();
            open.add(channel);
            Method fdVal = channel.getClass().getMethod("getFDVal");
            fdVal.setAccessible(true);
            if (!protector.protect((Integer) fdVal.invoke(channel))) {
                throw new IOException("protect failed");
            }
            channel.socket().connect(address, 5000);
            return channel;
        }

        private void relay(Socket a, Socket b) throws IOException {
            pump(a.getInputStream(), b.getOutputStream(), tx);
            pump(b.getInputStream(), a.getOutputStream(), rx);
        }

        private void pump(InputStream in, OutputStream out, AtomicLong count) {
            new Thread(() -> {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        count.addAndGet(n);
                        long rate = rateLimit;
                        if (rate > 0) {
                            Thread.sleep(n * 8000L / rate);
                        }
                    }
                } catch (Exception ignored) {
                }
            }, "ss-local-relay").start();
        }

        /** One request per connection: CONNECT is tunnelled, any other method forwarded. */
        private void serveHttp(ServerSocket listener) {
            while (!closed) {
                try {
                    Socket client = listener.accept();
                    open.add(client);
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            throw new IOException("eof in request head");
                        }
                        head.write(c);
                    }
                    String text = head.toString(StandardCharsets.ISO_8859_1);
                    String[] line = text.substring(0, text.indexOf("\r\n")).split(" ");
                    boolean tunnel = line[0].equals("CONNECT");
                    URI target = new URI(tunnel ? "http://" + line[1] : line[1]);
                    int port = target.getPort() > 0 ? target.getPort() : 80;
                    Socket upstream = connect(new InetSocketAddress(resolve(target.getHost()), port)).socket();
                    if (tunnel) {
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
                        path += target.getRawQuery() != null ? "?" + target.getRawQuery() : "";
                        upstream.getOutputStream().write((line[0] + " " + path + text.substring(text.indexOf(" HTTP/"))).getBytes(StandardCharsets.ISO_8859_1));
                    }
                    relay(client, upstream);
                } catch (Exception e) {
                    // the listener closed, or this one request failed
                }
            }
        }

        private void report() {
            long lastTx = 0;
            long lastRx = 0;
            while (!closed) {
                long t = tx.get();
                long r = rx.get();
                ByteBuffer buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                buf.putLong(t).putLong(r).putLong(t - lastTx).putLong(r - lastRx);
                cmd.onCommand(0x01, buf.array());
                lastTx = t;
                lastRx = r;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void close() {
            closed = true;
            for (Closeable c : open) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
