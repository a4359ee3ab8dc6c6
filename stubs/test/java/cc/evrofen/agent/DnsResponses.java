// Stand-in for the native side of cc.evrofen.agent.DnsResolver.dispatchResponse (in
// liblansadex_sdk2): hands each answer to the NativeProxyStandIn lookup waiting on its reqId.
package cc.evrofen.agent;

import cc.evrofen.agent.ss.NativeProxyStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DnsResolver.class, isInAndroidSdk = false)
public class DnsResponses {
    @Implementation
    protected static void dispatchResponse(long reqId, String host, String addresses, String error) {
        NativeProxyStandIn.answer(reqId, addresses, error);
    }
}
