// Robolectric shadow for android.net.VpnService beyond Robolectric's ShadowVpnService (whose
// prepare answers "not granted" until setPrepareResult(null)): protect(int) keeps what it protected,
// as the /proc/self/fd link of the descriptor ("socket:[inode]"), so a test can tell which socket.
package shadows;

import android.net.VpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowAgentVpnService extends ShadowVpnService {
    public static final List<String> protectedSockets = new CopyOnWriteArrayList<>();

    public static String socketOf(int fd) {
        try {
            return Files.readSymbolicLink(Path.of("/proc/self/fd/" + fd)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected boolean protect(int fd) {
        String socket = socketOf(fd);
        if (socket == null) {
            return false;
        }
        protectedSockets.add(socket);
        return true;
    }
}
