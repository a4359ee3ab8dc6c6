// Robolectric shadow for android.net.LocalSocket, which Robolectric cannot create ("socket not
// created"): filesystem-namespace Unix sockets on this machine through junixsocket, with
// descriptors passed alongside a write (setFileDescriptorsForSend) and received with a read
// (getAncillaryFileDescriptors). bind() also listens, for ShadowUnixLocalServerSocket to accept on.
// Robolectric's data directory is longer than a socket address may be (108 bytes; Android's are
// short), so a long path is reached through a short symlink to its directory.
package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowUnixLocalSocket {
    static final Map<FileDescriptor, AFUNIXServerSocket> listening = new ConcurrentHashMap<>();
    private static final Map<Path, Path> links = new ConcurrentHashMap<>();
    private AFUNIXSocket socket;
    private AFUNIXServerSocket server;

    static LocalSocket of(AFUNIXSocket socket) throws IOException {
        LocalSocket local = new LocalSocket();
        ShadowUnixLocalSocket shadow = Shadow.extract(local);
        shadow.socket = socket;
        socket.setAncillaryReceiveBufferSize(1024);
        return local;
    }

    /**
     * The address's namespace is never read, so every name is treated as a filesystem path;
     * Android's default namespace is abstract.
     */
    private static AFUNIXSocketAddress address(LocalSocketAddress address) throws IOException {
        File file = new File(address.getName()).getAbsoluteFile();
        if (file.getPath().length() < 100) {
            return AFUNIXSocketAddress.of(file);
        }
        Path dir = file.getParentFile().toPath();
        Path link = links.get(dir);
        if (link == null) {
            Path tmp = Files.createTempDirectory("ls");
            tmp.toFile().deleteOnExit();
            link = Files.createSymbolicLink(tmp.resolve("d"), dir);
            link.toFile().deleteOnExit();
            links.put(dir, link);
        }
        return AFUNIXSocketAddress.of(link.resolve(file.getName()));
    }

    /**
     * The socket type is ignored and every connection is a stream socket, unlike Android, which
     * also makes datagram and seqpacket sockets.
     */
    @Implementation
    protected void __constructor__(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        server = AFUNIXServerSocket.bindOn(address(address), true);
        listening.put(server.getFileDescriptor(), server);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        socket = AFUNIXSocket.connectTo(address(address));
        socket.setAncillaryReceiveBufferSize(1024);
    }

    /**
     * The timeout is ignored and this connects just as the overload without it; Android's
     * LocalSocket throws UnsupportedOperationException for this overload.
     */
    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        connect(address);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() throws IOException {
        return server != null ? server.getFileDescriptor() : socket == null ? null : socket.getFileDescriptor();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) throws IOException {
        socket.setOutboundFileDescriptors(fds);
    }

    /** Null when no descriptor came with the last read, as on Android. */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        FileDescriptor[] fds = socket.getReceivedFileDescriptors();
        return fds == null || fds.length == 0 ? null : fds;
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            listening.remove(server.getFileDescriptor());
            server.close();
        }
        if (socket != null) {
            socket.close();
        }
    }
}
