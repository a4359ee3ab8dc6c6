/*
 * Robolectric tests that drive the Sdk singleton's network calls against servers bound to
 * loopback. setUp configures the Sdk and starts an HttpServer on a free port. Its handler echoes
 * the Host header and URI, serves zero-filled geo files, and blocks on the release latch for /slow
 * paths. Each Sdk call answers through a callback, so tests push answers into a BlockingQueue and
 * take them with a 10-second limit. tearDown opens the latch so blocked handlers finish, stops the
 * server and destroys the Sdk so the next test can configure it again.
 */
package cc.evrofen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cc.evrofen.common.AppContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ping, the miner timeout (the protected requests are in SdkTunnelTest), HTTP and geo download:
 * against local servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNetTest {
    /**
     * Every server in these tests binds to this address.
     */
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    Sdk sdk;
    HttpServer http;
    int port;
    /**
     * One latch per test instance; a single countDown releases every handler waiting on a /slow
     * path.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // configure runs before instance(), and tearDown's destory undoes it after each test.
        Sdk.configure(RuntimeEnvironment.getApplication(), 0);
        sdk = Sdk.instance();
        sdk.setVpnServiceClass(android.net.VpnService.class);
        // Port 0 lets the system pick a free port; the actual port is read back after start.
        http = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        // A cached pool keeps a handler blocked on /slow from stalling other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        // Answers with what it was asked; /slow* hangs until the test ends.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/slow"))
                await(release);
            // /geo paths serve zero bytes: 100000 for names ending in geoip.dat and 50000
            // otherwise. /geo2/geosite.dat falls through to a 404, so /geo2 serves only geoip.dat.
            if (path.startsWith("/geo") && !path.equals("/geo2/geosite.dat"))
                reply(ex, 200, new byte[path.endsWith("geoip.dat") ? 100_000 : 50_000]);
            else if (path.startsWith("/geo2/"))
                reply(ex, 404, new byte[0]);
            else reply(ex, 200, ("host=" + ex.getRequestHeaders().getFirst("Host") + " uri=" + ex.getRequestURI())
                    .getBytes(StandardCharsets.UTF_8));
        });
        http.start();
        port = http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        http.stop(0);
        Sdk.destory();
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked encoding.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * The wait ends after 10 seconds even if the latch is never opened, so a handler cannot block
     * forever.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        // The timed poll turns a callback that never comes into a "no answer" failure instead of a
        // hang.
        T v = q.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", v);
        return v;
    }

    /** One answer of a SendHttpCallback. */
    static class HttpResult {
        double time;
        String body;
        Error<Sdk.HttpErrorReason> error;
    }

    /**
     * Records one answer as the time, the error and "code body", or a null body when there is no
     * response; a body that fails to read is stored as the exception text.
     */
    static Sdk.SendHttpCallback into(BlockingQueue<HttpResult> q) {
        return (time, response, error) -> {
            HttpResult r = new HttpResult();
            r.time = time;
            r.error = error;
            try {
                r.body = response == null ? null : response.code() + " " + response.body().string();
            } catch (java.io.IOException e) {
                r.body = e.toString();
            }
            q.add(r);
        };
    }

    Request get(String host, String path) {
        return new Request.Builder().url("http://" + host + ":" + port + path).build();
    }

    @Test
    public void pingAnswersTimeOrError() throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // A ping to loopback must answer with a positive time and no error.
        sdk.ping("127.0.0.1", 2, (time, error) -> q.add(new Object[]{time, error}));
        Object[] ok = take(q);
        assertNull(ok[1]);
        assertTrue((Double) ok[0] > 0);
        // A label longer than 63 characters fails in the resolver without any query sent.
        sdk.ping("a".repeat(70) + ".invalid", 2, (time, error) -> q.add(new Object[]{time, error}));
        assertEquals(Sdk.PingErrorReason.Other, ((Error<?>) take(q)[1]).reason);
    }

    @Test
    public void minerRequestTimesOut() throws Exception {
        // Nobody answers the datagram: the timeout ends the request with an error.
        DatagramSocket silent = new DatagramSocket(0, LOCAL);
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        long start = System.currentTimeMillis();
        // The 0.3 passed here is short, so the error must arrive well inside the 3-second bound
        // checked below.
        sdk.minerRequest("127.0.0.1:" + silent.getLocalPort(), "hi", Sdk.MinerRequestTransport.Udp, 0.3,
                (time, text, error) -> q.add(new Object[]{text, error}), false);
        Object[] timedOut = take(q);
        assertNull(timedOut[0]);
        assertEquals(Sdk.MinerRequestErrorReason.Other, ((Error<?>) timedOut[1]).reason);
        assertTrue(System.currentTimeMillis() - start < 3000);
        // The socket stays bound until the answer arrives, so the datagram reaches a live socket
        // that simply never replies.
        silent.close();
    }

    @Test
    public void httpDirectAndViaRouter() throws Exception {
        BlockingQueue<HttpResult> q = new LinkedBlockingQueue<>();
        sdk.sendHttpRequestDirect(get("127.0.0.1", "/a"), 5, into(q));
        // The Host header carries the request's own host and the URI is just the path, as a direct
        // request sends them.
        assertEquals("200 host=127.0.0.1:" + port + " uri=/a", take(q).body);
        // The replacement host is where it goes; the request keeps its own host in Host.
        sdk.sendHttpRequestDirectToHost(get("example.invalid", "/b"), "127.0.0.1", 5, into(q));
        assertEquals("200 host=example.invalid:" + port + " uri=/b", take(q).body);
        // The local server stands as the router's proxy: it is asked for the absolute URI.
        sdk.sendHttpRequestViaRouter(get("example.invalid", "/c"), "127.0.0.1:" + port, 5, into(q));
        // Going through a proxy, the request line carries the absolute URI while Host still names
        // example.invalid.
        assertEquals("200 host=example.invalid:" + port + " uri=http://example.invalid:" + port + "/c", take(q).body);

        // Binding and then closing gives a port that most likely has no listener, so connecting to
        // it as the proxy fails with HttpProxyServer.
        ServerSocket closed = new ServerSocket(0, 1, LOCAL);
        closed.close();
        sdk.sendHttpRequestViaRouter(get("example.invalid", "/c"), "127.0.0.1:" + closed.getLocalPort(), 5, into(q));
        assertEquals(Sdk.HttpErrorReason.HttpProxyServer, take(q).error.reason);
        // Text that is not host:port is refused with the reason Argument.
        sdk.sendHttpRequestViaRouter(get("example.invalid", "/c"), "bad host", 5, into(q));
        assertEquals(Sdk.HttpErrorReason.Argument, take(q).error.reason);
    }

    @Test
    public void httpTimeoutAndCancel() throws Exception {
        BlockingQueue<HttpResult> q = new LinkedBlockingQueue<>();
        // /slow never answers within 0.3 seconds, so the request ends with Timeout and a reported
        // time of at least that limit.
        sdk.sendHttpRequestDirect(get("127.0.0.1", "/slow"), 0.3, into(q));
        HttpResult timedOut = take(q);
        assertEquals(Sdk.HttpErrorReason.Timeout, timedOut.error.reason);
        assertTrue(timedOut.time >= 0.3);

        // The returned id identifies the request for cancelHttpRequestViaRouter.
        int id = sdk.sendHttpRequestViaRouter(get("example.invalid", "/slow"), "127.0.0.1:" + port, 5, into(q));
        // Cancelling a running request returns true, and its callback receives the "User Canceled"
        // error.
        assertTrue(sdk.cancelHttpRequestViaRouter(id));
        assertEquals("User Canceled", take(q).error.message);
        // Once the request has ended, cancelling the same id returns false.
        assertFalse(sdk.cancelHttpRequestViaRouter(id));
        // No second answer arrives within 300 ms, so a cancelled request calls back exactly once.
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
    }

    void setGeoUrl(String path) {
        // The geo base URL is read from the "evrofen_sdk" preferences; commit writes
        // synchronously, so the next startGeoDownloadTask sees the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("evrofen_sdk", Context.MODE_PRIVATE).edit()
                .putString("geo_download_url", "http://127.0.0.1:" + port + path).commit();
    }

    @Test
    public void geoDownloadProgressesThenFailsOnMissingFile() throws Exception {
        BlockingQueue<Sdk.GeoDownloadInfo> started = new LinkedBlockingQueue<>();
        BlockingQueue<Sdk.GeoDownloadInfo> registered = new LinkedBlockingQueue<>();
        // The registered callback receives progress alongside the callback passed to
        // startGeoDownloadTask.
        assertTrue(sdk.registGeoDownloadCallback(registered::add));
        setGeoUrl("/geo/");
        assertTrue(sdk.startGeoDownloadTask(started::add));
        Sdk.GeoDownloadInfo info;
        long lastSize = 0;
        // Reports arrive until isDone, and allSize never decreases between them.
        while (!(info = take(started)).isDone) {
            assertTrue(info.allSize >= lastSize);
            lastSize = info.allSize;
        }
        assertNull(info.error);
        // The final phase is geosite.dat, the file fetched after geoip.dat.
        assertEquals("geosite.dat", info.phase);
        // All files add up to 100000 + 50000 = 150000 bytes, and all were received.
        assertEquals(150_000, info.allSize);
        assertEquals(150_000, info.allTotal);
        // currentGeoDownloadInfo keeps the last report after the task ends.
        assertEquals(info.toString(), sdk.currentGeoDownloadInfo().toString());
        while (!take(registered).isDone) ;
        File dir = AppContext.getAssetDir();
        // Each file lands in the asset directory with the size the server sent.
        assertEquals(100_000, new File(dir, "geoip.dat").length());
        assertEquals(50_000, new File(dir, "geosite.dat").length());

        // Served without geosite.dat: the task ends with an error in that phase.
        setGeoUrl("/geo2");
        assertTrue(sdk.startGeoDownloadTask(started::add));
        while (!(info = take(started)).isDone) ;
        assertEquals("geosite.dat", info.phase);
        // Only geoip.dat's 100000 bytes were counted before geosite.dat got a 404.
        assertEquals(100_000, info.allSize);
        assertNotNull(info.error);
    }

    @Test
    public void geoDownloadRunsAloneAndCancels() throws Exception {
        // Under /slow the handler blocks, so the download stays running for the checks that
        // follow.
        setGeoUrl("/slow/geo");
        BlockingQueue<Sdk.GeoDownloadInfo> q = new LinkedBlockingQueue<>();
        assertTrue(sdk.startGeoDownloadTask(q::add));
        // A second start is refused while a task is running.
        assertFalse(sdk.startGeoDownloadTask(q::add));
        // Cancelling the running task returns true, and its final report is done with the reason
        // Canceled.
        assertTrue(sdk.cancelGeoDownloadTask());
        Sdk.GeoDownloadInfo info = take(q);
        assertTrue(info.isDone);
        assertEquals(GeoDownloadErrorReason.Canceled, info.error.reason);
        // With no task running any more, cancelling returns false.
        assertFalse(sdk.cancelGeoDownloadTask());
    }
}
