/*
 * Tracks one underlying network on behalf of any number of owners and pushes each change to their
 * listeners. The first registerFor asks ConnectivityManager for callbacks in the way the API level
 * allows, and the last unregisterFor drops them and forgets currentNetwork. onAvailable replaces
 * currentNetwork, while onCapabilitiesChanged and onLost act only on the current one. Every change
 * reaches all listeners, with null meaning no network. Below API 24, if the request fails,
 * fallbackMode makes getCurrentNetwork scan all networks instead.
 */
package cc.evrofen.agent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

import java.util.HashMap;
import java.util.Map;

import util.TaskExecutor;

/**
 * System callbacks arrive on the main thread, or a system thread below API 26. Each is posted to
 * the queue, and listeners, currentNetwork and fallbackMode are touched only there.
 */
class NetworkListener extends ConnectivityManager.NetworkCallback {
    public interface NetworkChangeListener {
        void onNetworkChanged(NetworkState newNetwork);
    }

    /**
     * Order matters: in fallback mode getCurrentNetwork prefers the lowest ordinal, so moving a
     * constant changes which network wins.
     */
    public enum TransportType {
        WIFI,
        CELLULAR,
        ETHERNET,
        BLUETOOTH,
        OTHER,
    }

    /**
     * Fields are fixed at construction. capabilities can be null, in which case transport is OTHER
     * and toString prints "null".
     */
    public static class NetworkState {
        public final TransportType transport;
        public final Network network;
        public final NetworkCapabilities capabilities;

        NetworkState(Network network, NetworkCapabilities capabilities) {
            this.network = network;
            this.transport = transportOf(capabilities);
            this.capabilities = capabilities;
        }

        @Override
        public String toString() {
            // Labels follow the same priority as transportOf; for example, a Wi-Fi network with
            // internet gives "Network[...]: WiFi+Internet".
            StringBuilder builder = new StringBuilder()
                    .append("Network[").append(network).append("]: ");
            if (capabilities != null) {
                builder
                        .append(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WiFi" :
                                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Cellular" :
                                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" :
                                                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ? "Bluetooth" : "Other"))));
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    builder.append("+Internet");
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) builder.append("+VPN");
            } else {
                builder.append("null");
            }
            return builder.toString();
        }
    }

    /**
     * Shared by all instances; on API 26 and up, system callbacks are delivered on the main looper
     * through it.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TaskExecutor queue;
    private boolean fallbackMode = false;
    /**
     * Keyed by owner; registering the same owner again replaces its listener without a second
     * system request.
     */
    private Map listeners = new HashMap();
    /**
     * Null until the first onAvailable, and null again after the current network is lost or the
     * last owner leaves.
     */
    private NetworkState currentNetwork = null;

    private final static NetworkRequest networkRequest;

    static {
        // Built once when the class loads and reused by every registration.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        }
        networkRequest = builder.build();
    }

    NetworkListener(TaskExecutor queue) {
        this.queue = queue;
    }

    /**
     * Checks run in a fixed order, so a network reporting both Wi-Fi and cellular is WIFI. One
     * with only a VPN transport, or with no capabilities, is OTHER.
     */
    static TransportType transportOf(NetworkCapabilities capabilities) {
        return capabilities == null
                ? TransportType.OTHER
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? TransportType.WIFI
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? TransportType.CELLULAR
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? TransportType.ETHERNET
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                ? TransportType.BLUETOOTH
                : TransportType.OTHER;
    }

    private void onNetworkAvailable(Network network) {
        NetworkCapabilities capabilities = null;
        // A failed capabilities lookup is logged and the network is still adopted, with null
        // capabilities and transport OTHER.
        try {
            capabilities = connectivityManager().getNetworkCapabilities(network);
        } catch (Exception error) {
            Log.e("NetworkListener", "onAvailable: getNetworkCapabilities: exception", error);
        }
        // Any newly available network replaces the current one, even if a different network was
        // current.
        currentNetwork = new NetworkState(network, capabilities);
        notifyAllListeners(currentNetwork);
    }

    private void onCapsChanged(Network network, NetworkCapabilities caps) {
        // Updates for a network other than the current one, or updates arriving before any
        // onAvailable, are dropped.
        if (currentNetwork != null && currentNetwork.network.equals(network)) {
            currentNetwork = new NetworkState(network, caps);
            notifyAllListeners(currentNetwork);
        }
    }

    private void notifyListener(NetworkChangeListener listener, NetworkState network) {
        assert queue.isCurrentThread();
        // Exceptions are caught per listener, so one failing listener doesn't stop
        // notifyAllListeners from reaching the rest.
        try {
            listener.onNetworkChanged(network);
        } catch (Exception error) {
            Log.e("NetworkListener", "onNetworkChanged: exception", error);
        }
    }

    private void notifyAllListeners(NetworkState network) {
        for (Object lo : listeners.values()) {
            notifyListener((NetworkChangeListener) lo, network);
        }
    }

    private void unregisterListener(Object owner) {
        // Unknown owners are ignored. Removing the last owner clears currentNetwork and the system
        // callback without notifying anyone, so the next registration starts over and waits for a
        // fresh onAvailable.
        if (!listeners.isEmpty()) {
            if (listeners.remove(owner) != null && listeners.isEmpty()) {
                currentNetwork = null;
                unregisterCallback();
            }
        }
    }

    private void registerListener(Object owner, NetworkChangeListener listener) {
        // The system request happens before the put, so if it throws, the map stays empty and the
        // next registration tries again.
        if (listeners.isEmpty()) {
            requestNetworkCallback();
        }
        listeners.put(owner, listener);
        // A late owner gets the known network straight away; if none is known, it hears nothing
        // until the next change.
        if (currentNetwork != null) {
            notifyListener(listener, currentNetwork);
        }
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void onNetworkLost(Network network) {
        // Only the loss of the current network counts; listeners then receive null.
        if (currentNetwork != null && currentNetwork.network.equals(network)) {
            currentNetwork = null;
            notifyAllListeners(null);
        }
    }

    private void requestNetworkCallback() {
        // API 31 and up use best-matching, 28 to 30 use requestNetwork, and 24 to 27 use the
        // default network. Failures are rethrown to the caller, except below 24, where they switch
        // on fallback mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                connectivityManager().registerBestMatchingNetworkCallback(networkRequest, this, mainHandler);
                Log.d("NetworkListener", "registerBestMatchingNetworkCallback success");
            } catch (Exception error) {
                Log.e("NetworkListener", "registerBestMatchingNetworkCallback exception", error);
                throw error;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivityManager().requestNetwork(networkRequest, this, mainHandler);
                Log.d("NetworkListener", "requestNetwork success");
            } catch (Exception error) {
                Log.e("NetworkListener", "requestNetwork exception", error);
                throw error;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                connectivityManager().registerDefaultNetworkCallback(this, mainHandler);
                Log.d("NetworkListener", "registerDefaultNetworkCallback success");
            } catch (Exception error) {
                Log.e("NetworkListener", "registerDefaultNetworkCallback exception", error);
                throw error;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                connectivityManager().registerDefaultNetworkCallback(this);
                Log.d("NetworkListener", "registerDefaultNetworkCallback(2) success");
            } catch (Exception error) {
                Log.e("NetworkListener", "registerDefaultNetworkCallback(2) exception", error);
                throw error;
            }
        } else {
            try {
                // Reset before each attempt, so a later success clears fallback left by an earlier
                // failure.
                fallbackMode = false;
                connectivityManager().requestNetwork(networkRequest, this);
                Log.d("NetworkListener", "requestNetwork(2) success");
            } catch (RuntimeException error) {
                Log.e("NetworkListener", "requestNetwork(2) exception, use fallback", error);
                fallbackMode = true;
            }
        }
    }

    private void unregisterCallback() {
        // Errors are logged and swallowed, so unregisterListener always finishes.
        try {
            // In fallback mode nothing was registered, so there is nothing to unregister.
            // fallbackMode itself stays set until the next request.
            if (fallbackMode) {
                Log.d("NetworkListener", "unregister ignore");
            } else {
                connectivityManager().unregisterNetworkCallback(this);
                Log.d("NetworkListener", "unregister success");
            }
        } catch (Exception error) {
            Log.e("NetworkListener", "unregister exception", error);
        }
    }

    /**
     * getCurrentNetwork() should be invoked on queue.
     * In fallback mode all networks are scanned and the one with the most preferred transport wins.
     */
    public NetworkState getCurrentNetwork() {
        assert queue.isCurrentThread();
        if (fallbackMode) {
            ConnectivityManager connectivityManager = connectivityManager();
            NetworkState maybe = null;
            for (Network n : connectivityManager.getAllNetworks()) {
                NetworkState candidate = new NetworkState(n, connectivityManager.getNetworkCapabilities(n));
                // With Wi-Fi and cellular both up, WIFI (ordinal 0) beats CELLULAR (1). OTHER is
                // never picked, so if every network is OTHER the result is null, and on a tie the
                // first network found stays.
                if (candidate.transport != TransportType.OTHER && (maybe == null || candidate.transport.ordinal() < maybe.transport.ordinal())) {
                    maybe = candidate;
                }
            }
            return maybe;
        } else {
            return currentNetwork;
        }
    }

    public void unregisterFor(final Object owner) {
        queue.post(() -> unregisterListener(owner));
    }

    /**
     * An owner can be any object; HashMap equals and hashCode decide whether two owners are the
     * same.
     */
    public void registerFor(final Object owner, NetworkChangeListener listener) {
        queue.post(() -> registerListener(owner, listener));
    }

    @Override
    public void onAvailable(final Network network) {
        // Hops to the queue before touching any state.
        queue.post(() -> onNetworkAvailable(network));
    }

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities caps) {
        queue.post(() -> onCapsChanged(network, caps));
    }

    @Override
    public void onLost(final Network network) {
        Log.e("NetworkListener", "onLost: " + network);
        queue.post(() -> onNetworkLost(network));
    }
}
