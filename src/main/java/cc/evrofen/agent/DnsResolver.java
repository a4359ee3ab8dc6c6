/*
 * Answers hostname lookups for native code, reporting each result through the native
 * dispatchResponse with the caller's reqId and either a comma-separated address list or an error
 * string. create picks the API 29+ variant, which queries android.net.DnsResolver on the
 * underlying network, or the older variant, which calls Network.getAllByName on a pool thread.
 * Between start and stop, network changes from VpnService.networkListener land in cachedNetwork.
 * Every lookup first asks resolveNetwork which network to use.
 */
package cc.evrofen.agent;

import android.os.Build;

import cc.evrofen.common.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public abstract class DnsResolver implements Driver.DnsResolver {
    static native void dispatchResponse(long reqId, String host, String addresses, String error);

    /**
     * Set by the change listener on the queue thread. It is null before the first change and after
     * a network loss, and while it is null, lookups fall back to the listener's own
     * getCurrentNetwork.
     */
    NetworkListener.NetworkState cachedNetwork = null;

    private NetworkListener.NetworkState currentNetworkOrDefault() {
        return cachedNetwork == null ? VpnService.networkListener.getCurrentNetwork() : cachedNetwork;
    }

    /**
     * Goes through VpnService.queue.call so that cachedNetwork and getCurrentNetwork, which
     * asserts it runs on the queue, are read on the thread that writes them.
     */
    NetworkListener.NetworkState resolveNetwork() {
        return (NetworkListener.NetworkState) VpnService.queue.call(this::currentNetworkOrDefault);
    }

    public static DnsResolver create() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new DnsResolver29()
                : new DnsResolver23();
    }

    public void start() {
        VpnService.networkListener.registerFor(this, new NetworkListener.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkListener.NetworkState newNetwork) {
                assert VpnService.queue.isCurrentThread();
                Log.d("Acme.LocalDns", "onNetworkChanged: " + newNetwork);
                cachedNetwork = newNetwork;
            }
        });
    }

    public void stop() {
        VpnService.networkListener.unregisterFor(this);
    }

    private static final class DnsResolver29 extends DnsResolver {
        public void resolve(long reqId, final String host, boolean ipv6) {
            NetworkListener.NetworkState network = resolveNetwork();
            if (network == null) {
                Log.d("Acme.LocalDns", "resolve " + host + " no underling network");
                // With no network the reqId is still answered, with null addresses and the error
                // text.
                DnsResolver.dispatchResponse(reqId, host, null, "no underling network");
                return;
            }

            // ipv6 picks AAAA records, otherwise A; FLAG_NO_RETRY sends the query only once.
            int type = ipv6 ? android.net.DnsResolver.TYPE_AAAA : android.net.DnsResolver.TYPE_A;

            // Passing the queue as executor means the callbacks run on
            // the queue thread. The query is bound to the underlying network rather than the
            // default one.
            android.net.DnsResolver.getInstance().query(network.network, host, type, android.net.DnsResolver.FLAG_NO_RETRY, VpnService.queue, null, new android.net.DnsResolver.Callback<List<InetAddress>>() {
                @Override
                public void onAnswer(List<InetAddress> answer, int rcode) {
                    String result = String.join(",", answer.stream()
                            .map(it -> it.getHostAddress())
                            .collect(Collectors.toList()));
                    Log.i("Acme.LocalDns", host + ": ==> [" + result + "]");
                    DnsResolver.dispatchResponse(reqId, host, result.isEmpty() ? null : result, null);
                }

                @Override
                public void onError(android.net.DnsResolver.DnsException error) {
                    Log.e("Acme.LocalDns", host + ": ==> " + error.toString());
                    DnsResolver.dispatchResponse(reqId, host, null, error.toString());
                }
            });
        }
    }

    private static final class DnsResolver23 extends DnsResolver {
        /**
         * Each instance gets its own 10-thread pool. getAllByName blocks, so at most 10 lookups
         * run at once and later ones wait in the pool's queue.
         */
        ExecutorService executor = Executors.newFixedThreadPool(10);

        private void resolveAndDispatch(final String host, long reqId, boolean ipv6) {
            try {
                NetworkListener.NetworkState network = resolveNetwork();
                if (network == null) {
                    Log.d("Acme.LocalDns", "resolve " + host + " no underling network");
                    DnsResolver.dispatchResponse(reqId, host, null, "no underling network");
                    return;
                }

                StringBuilder result = new StringBuilder();
                boolean isFirst = true;

                for (InetAddress inetAddress : network.network.getAllByName(host)) {
                    // getAllByName returns both address families, so only those matching the
                    // request are kept. A host with only IPv4 addresses, asked for ipv6, ends as
                    // an empty string and a null-addresses response.
                    if (ipv6 ? inetAddress instanceof Inet6Address : inetAddress instanceof Inet4Address) {
                        String address = inetAddress.getHostAddress();
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            result.append(",");
                        }
                        result.append(address);
                    }
                }

                String resultStr = result.toString();
                Log.i("Acme.LocalDns", host + ": ==> [" + resultStr + "]");
                DnsResolver.dispatchResponse(reqId, host, resultStr.isEmpty() ? null : resultStr, null);
            } catch (Exception error) {
                Log.e("Acme.LocalDns", host + ": ==> " + error.toString());
                DnsResolver.dispatchResponse(reqId, host, null, error.toString());
            }
        }

        public void resolve(long reqId, final String host, boolean ipv6) {
            // Returns at once; the response comes later from a pool thread rather than the
            // caller's.
            executor.submit(() -> resolveAndDispatch(host, reqId, ipv6));
        }
    }
}
