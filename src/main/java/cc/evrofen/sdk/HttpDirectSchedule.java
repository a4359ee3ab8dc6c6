package cc.evrofen.sdk;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Sends requests without any proxy. With a replacement host the request goes to that host instead,
 * keeping its scheme, port and path, and the original host in its Host header.
 */
class HttpDirectSchedule extends HttpSchedule {
    HttpDirectSchedule(Sdk sdk) {
    }

    int send(Request request, String hostToReplace, double maxTimeInSeconds, Sdk.SendHttpCallback callback) {
        if (hostToReplace != null) {
            HttpUrl url = request.url();
            String hostHeader = url.port() == HttpUrl.defaultPort(url.scheme())
                    ? url.host() : url.host() + ":" + url.port();
            try {
                request = request.newBuilder().url(url.newBuilder().host(hostToReplace).build())
                        .header("Host", hostHeader).build();
            } catch (IllegalArgumentException ex) {
                return fail(Sdk.HttpErrorReason.Argument, ex.getMessage(), callback);
            }
        }
        return start(request, Proxy.NO_PROXY, maxTimeInSeconds, 0, callback);
    }
}
