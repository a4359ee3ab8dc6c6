/*
 * Contract for a tunnel engine: start hands it the tun descriptor, restart and update reconfigure
 * it without one, and stop reports completion through Callback. configureBuilder lets the engine
 * adjust the VpnService.Builder. StopListener, passed to start and restart, takes a VpnStopReason,
 * and TrafficListener takes traffic and speed figures.
 */
package cc.evrofen.agent;

import android.os.ParcelFileDescriptor;

import cc.evrofen.common.Instant;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;

/**
 * Takes runtimeInfo and rateLimit together in start, restart and update.
 */
public interface Driver {
    /**
     * rateLimit is a boxed Long, so implementations can be handed null.
     */
    void start(ParcelFileDescriptor tunnel,
               VpnRuntimeInfo runtimeInfo,
               Long rateLimit,
               StopListener finishCallback,
               Instant deadline);

    void restart(VpnRuntimeInfo runtimeInfo,
                 Long rateLimit,
                 StopListener finishCallback,
                 Instant deadline);

    void stop(Callback callback);

    void update(VpnRuntimeInfo runtimeInfo, Long rateLimit);

    void configureBuilder(android.net.VpnService.Builder builder, VpnRuntimeInfo runtimeInfo);

    interface Callback {
        void onResult();
    }

    /**
     * Declares no methods. cc.evrofen.agent.DnsResolver implements it.
     */
    interface DnsResolver {
    }

    interface TrafficListener {
        void onTrafficUpdated(Traffic traffic, Speed speed);
    }

    interface StopListener {
        void onResult(VpnStopReason stopReason);
    }
}
