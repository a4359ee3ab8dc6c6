// Robolectric shadow for android.net.DnsResolver, whose queries go to native code Robolectric
// lacks: query() looks the name up with the JVM's resolver (the network argument is not used) and
// answers A (type 1) or AAAA (28) addresses on the given executor.
package shadows;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowJvmDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
                         CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            List<InetAddress> answer = new ArrayList<>();
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    if ((address instanceof Inet6Address) == (nsType == DnsResolver.TYPE_AAAA)) {
                        answer.add(address);
                    }
                }
            } catch (Exception e) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e));
                return;
            }
            callback.onAnswer(answer, 0);
        });
    }
}
