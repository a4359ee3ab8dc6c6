/*
 * Robolectric tests for the value classes passed between the app and the VPN service in Bundles.
 * VpnConfig, VpnStopReason, VpnRuntimeInfo, VpnSessionInfo and Speed each write to and read from a
 * Bundle. Traffic is also read from JSON and has arithmetic checked, and BundleFormatter's output
 * is checked. Robolectric provides a working android.os.Bundle on the JVM.
 */
package cc.evrofen.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.BundleFormatter;

@RunWith(RobolectricTestRunner.class)
public class ModeBundleTest {
    @Test
    public void configRoundTripAndPartialUpdateKeepsOtherFields() throws Exception {
        VpnConfig config = new VpnConfig();
        config.network = "ss://h:1";
        config.adjMtu = 80L;
        config.bypassCountries = new String[]{"A", "B"};
        config.appSessionId = "s1";
        Bundle bundle = new Bundle();
        config.setupBundle(bundle);
        VpnConfig copy = new VpnConfig();
        copy.fromBundle(bundle);
        // Comparing toString output checks every printed field at once.
        assertEquals(config.toString(), copy.toString());

        // The clone is a separate object, so the update below must leave copy.appSessionId at
        // "s1".
        VpnConfig updated = (VpnConfig) copy.clone();
        Bundle update = new Bundle();
        update.putString("appSessionId", "s2");
        // A Bundle holding only appSessionId changes only that field; fields whose keys are absent
        // keep their values instead of being cleared.
        updated.fromBundle(update);
        assertEquals("ss://h:1", updated.network);
        assertEquals(Long.valueOf(80), updated.adjMtu);
        assertArrayEquals(new String[]{"A", "B"}, updated.bypassCountries);
        assertEquals("s2", updated.appSessionId);
        assertEquals("s1", copy.appSessionId);
    }

    @Test
    public void stopReasonAndRuntimeInfoRoundTripsAndNullCases() {
        Bundle bundle = new Bundle();
        VpnStopReason.timeout("slow").setupBundle(bundle);
        VpnStopReason reason = VpnStopReason.fromBundle(bundle);
        assertEquals(VpnStopReason.Type.Timeout, reason.reason);
        assertEquals("slow", reason.msg);
        // Both a null Bundle and a Bundle without the stop-reason keys give null.
        assertNull(VpnStopReason.fromBundle(null));
        assertNull(VpnStopReason.fromBundle(new Bundle()));

        VpnRuntimeInfo info = new VpnRuntimeInfo();
        info.httpProxyPort = 8080;
        info.controlPort = 40000;
        VpnRuntimeInfo back = VpnRuntimeInfo.fromBundle(info.toBundle());
        assertEquals(8080, back.httpProxyPort);
        assertEquals(40000, back.controlPort);
        assertNull(VpnRuntimeInfo.fromBundle(null));
    }

    @Test
    public void sessionInfoAndSpeedShareOneReplyBundle() {
        VpnSessionInfo info = new VpnSessionInfo("id", VpnSessionInfo.TunnelStartSource.App, 1000,
                new Traffic(5, 7), "tag");
        info.elapsedMs = 3200L;
        info.endCode = VpnSessionInfo.TunnelEndCode.On;
        Bundle bundle = new Bundle();
        // Session info and speed are written into the same Bundle, and each reads back its own
        // keys without overwriting the other's.
        info.setupBundle(bundle);
        new Speed(3, 4).setupBundle(bundle);

        VpnSessionInfo back = new VpnSessionInfo(bundle);
        Speed speed = new Speed(bundle);
        assertEquals("id", back.sessionId);
        // The traffic sum is 5 + 7 = 12.
        assertEquals(12, back.traffic.sum());
        assertEquals(Long.valueOf(3200), back.elapsedMs);
        // startElapsedMs was never set, so it comes back as null rather than zero.
        assertNull(back.startElapsedMs);
        assertEquals(VpnSessionInfo.TunnelEndCode.On, back.endCode);
        assertEquals(3, speed.tx);
        assertEquals(4, speed.rx);
        // A Bundle filled with other keys but no stop reason still gives null.
        assertNull(VpnStopReason.fromBundle(bundle));
    }

    @Test
    public void trafficJsonAndArithmetic() {
        Traffic t = new Gson().fromJson("{\"tx\":10,\"rx\":20}", Traffic.class);
        // The sum is (10 + 1) + (20 + 2) = 33.
        assertEquals(33, t.add(new Traffic(1, 2)).sum());
        // protectSub subtracts field by field: (10 - 6, 20 - 15) = (4, 5).
        assertEquals(new Traffic(4, 5).toString(), t.protectSub(new Traffic(6, 15)).toString());
        // A counter that restarted below the last value counts from zero again.
        assertEquals(new Traffic(10, 20).toString(), t.protectSub(new Traffic(11, 21)).toString());
    }

    @Test
    public void bundleFormatter() {
        assertNull(BundleFormatter.format(null));
        Bundle inner = new Bundle();
        inner.putString("c", "x");
        Bundle outer = new Bundle();
        outer.putInt("b", 1);
        outer.putBundle("a", inner);
        // Keys are sorted, so "a" comes before "b" even though "b" was put first; the nested
        // Bundle prints as "{c=x}".
        assertEquals("{a={c=x}, b=1}", BundleFormatter.format(outer));
    }
}
