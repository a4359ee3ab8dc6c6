package cc.evrofen.sdk;

import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStatus;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Request;

/**
 * Sends requests through the tunnel's local HTTP proxy (127.0.0.1 and runtimeInfo.httpProxyPort),
 * and only while the tunnel is On. Sdk hands it each status change with the runtime info the
 * service broadcast.
 */
class HttpViaTunnelSchedule extends HttpSchedule {
    private volatile VpnStatus status = VpnStatus.Off;
    private volatile VpnRuntimeInfo runtimeInfo;

    HttpViaTunnelSchedule(Sdk sdk) {
    }

    void onVpnStatusChanged(VpnStatus status, VpnRuntimeInfo runtimeInfo) {
        this.status = status;
        if (runtimeInfo != null || status == VpnStatus.Off)
            this.runtimeInfo = runtimeInfo;
    }

    VpnRuntimeInfo runtimeInfo() {
        return runtimeInfo;
    }

    int send(Request request, double maxTimeInSeconds, Sdk.SendHttpCallback callback) {
        return sendWithTimeout(request, maxTimeInSeconds, 0, callback);
    }

    int sendWithTimeout(Request request, double maxTimeInSeconds, long timeoutInMs, Sdk.SendHttpCallback callback) {
        VpnRuntimeInfo info = runtimeInfo;
        if (status != VpnStatus.On || info == null || info.httpProxyPort <= 0)
            return fail(Sdk.HttpErrorReason.HttpProxy, "no tunnel proxy in state " + status, callback);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", (int) info.httpProxyPort));
        return start(request, proxy, maxTimeInSeconds, timeoutInMs, callback);
    }
}
