package cc.evrofen.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Sends requests through the HTTP proxy at the router host given with each request ("host" or
 * "host:port", port 80 when left out).
 */
class HttpViaRouterSchedule extends HttpSchedule {
    HttpViaRouterSchedule(Sdk sdk) {
    }

    int send(Request request, String routerHost, double maxTimeInSeconds, Sdk.SendHttpCallback callback) {
        HttpUrl router = routerHost == null ? null : HttpUrl.parse("http://" + routerHost);
        if (router == null)
            return fail(Sdk.HttpErrorReason.Argument, "bad router host " + routerHost, callback);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(router.host(), router.port()));
        return start(request, proxy, maxTimeInSeconds, 0, callback);
    }
}
