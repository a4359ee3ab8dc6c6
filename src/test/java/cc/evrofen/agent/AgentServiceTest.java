package cc.evrofen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import shadows.AndroidSystem;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    public static class Agent extends VpnService {
        @Override
        public PendingIntent vpnConfigureIntent() {
            return null;
        }
    }

    private Application app;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        VpnService.configure(app, 0);
        ShadowVpnService.setPrepareResult(null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    Agent start(String network) {
        VpnConfig config = new VpnConfig();
        config.network = network;
        Bundle bundle = new Bundle();
        config.setupBundle(bundle);
        Intent intent = new Intent(app, Agent.class).setAction("cc.evrofen.VpnService.START")
                .putExtra("config", bundle).putExtra("timeout", 5.0).putExtra("deviceId", "d1");
        app.startForegroundService(intent);
        AndroidSystem.deliverStarts();
        return AndroidSystem.service(intent);
    }

    @Test
    public void ssServerComesOn() throws Exception {
        Agent agent = start("ss://127.0.0.1:" + server.getLocalPort());
        await(() -> agent.vpnStatus() == VpnStatus.On);
        OutputStream out = ShadowVpnServiceBuilder.tunPeer.socket().getOutputStream();
        InputStream in = ShadowVpnServiceBuilder.tunPeer.socket().getInputStream();
        out.write("ping".getBytes());
        byte[] echo = new byte[4];
        assertEquals(4, in.readNBytes(echo, 0, 4));
        assertEquals("ping", new String(echo));
        await(() -> agent.sessionInfo().traffic.sum() == 8);
    }
}
