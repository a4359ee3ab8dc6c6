// Robolectric shadow for android.net.VpnService.Builder, whose real addAddress fails on the JVM
// (InetAddress.parseNumericAddress): it keeps what it is given, and establish() answers one end of
// a Unix socket pair as the interface; the other end (tunPeer) is where a test reads what the
// device would send and writes what it would receive. Like Android it answers null when the app
// is not prepared.
package shadows;

import android.app.PendingIntent;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.newsclub.net.unix.AFUNIXSocketChannel;
import org.newsclub.net.unix.AFUNIXSocketPair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile ShadowVpnServiceBuilder last;
    public static volatile AFUNIXSocketChannel tunPeer;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<Integer> families = new ArrayList<>();
    public int mtu;
    public ProxyInfo httpProxy;
    public PendingIntent configureIntent;
    @RealObject
    private VpnService.Builder real;

    /**
     * The address and prefix are recorded without Android's checks, which throw
     * IllegalArgumentException for a bad address or a prefix out of range.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefix) {
        return addAddress(address.getHostAddress(), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefix) {
        return addRoute(address.getHostAddress(), prefix);
    }

    /**
     * Nothing is checked here; Android rejects a loopback or wildcard DNS server with
     * IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        httpProxy = proxy;
        return real;
    }

    /**
     * Any family is recorded; Android throws IllegalArgumentException for one other than AF_INET
     * or AF_INET6.
     */
    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        families.add(family);
        return real;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        AFUNIXSocketPair<AFUNIXSocketChannel> pair = AFUNIXSocketPair.open();
        tunPeer = pair.getSocket2();
        AFUNIXSocketChannel tun = pair.getSocket1();
        return ShadowSocketParcelFileDescriptor.wrap(tun.getFileDescriptor(), tun);
    }
}
