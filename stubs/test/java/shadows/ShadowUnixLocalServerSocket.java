// Robolectric shadow for android.net.LocalServerSocket over a LocalSocket that
// ShadowUnixLocalSocket bound (Android's way: bind a LocalSocket, then wrap its descriptor).
package shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowUnixLocalServerSocket {
    private AFUNIXServerSocket server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // Only descriptors that ShadowUnixLocalSocket.bind registered are taken, while Android
        // accepts any bound socket descriptor.
        server = ShadowUnixLocalSocket.listening.get(fd);
        if (server == null) {
            throw new IOException("not a bound local socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        return ShadowUnixLocalSocket.of(server.accept());
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() throws IOException {
        return server.getFileDescriptor();
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
