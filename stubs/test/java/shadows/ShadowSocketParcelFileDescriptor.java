// Robolectric shadow for android.os.ParcelFileDescriptor.fromSocket and fromDatagramSocket, which
// Robolectric lacks (Socket.getFileDescriptor$ answers null there): the result carries the JVM
// socket's own descriptor (no dup), and closing it leaves the socket open. Also dup(FileDescriptor),
// getFd and detachFd for socket descriptors (Robolectric's handle files only), and descriptors the
// VpnService.Builder stand-in establishes, which closing closes. The rest of ParcelFileDescriptor
// stays Robolectric's. Needs surefire's --add-opens for java.net and sun.nio.ch.
package shadows;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.newsclub.net.unix.FileDescriptorCast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor socketFd;
    private Closeable owner;
    private static final List<Closeable> detached = new CopyOnWriteArrayList<>();
    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) throws ReflectiveOperationException {
        Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        fd.setAccessible(true);
        return wrap((FileDescriptor) fd.invoke(field(Socket.class, "impl").get(socket)));
    }

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws ReflectiveOperationException {
        Object adaptor = field(DatagramSocket.class, "delegate").get(socket);
        Object channel = field(adaptor.getClass(), "dc").get(adaptor);
        Method fd = channel.getClass().getMethod("getFD");
        fd.setAccessible(true);
        return wrap((FileDescriptor) fd.invoke(channel));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static ParcelFileDescriptor wrap(FileDescriptor fd) {
        return wrap(fd, null);
    }

    /** A descriptor that owner holds; closing the result closes owner. */
    public static ParcelFileDescriptor wrap(FileDescriptor fd, Closeable owner) {
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(fd);
        ShadowSocketParcelFileDescriptor shadow = Shadow.extract(pfd);
        shadow.socketFd = fd;
        shadow.owner = owner;
        return pfd;
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        FileDescriptor fd = FileDescriptorCast.duplicating(orig).getFileDescriptor();
        return wrap(fd, new FileInputStream(fd));
    }

    @Implementation
    @Override
    protected int getFd() {
        try {
            return socketFd != null ? FileDescriptorCast.using(socketFd).as(Integer.class) : super.getFd();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The caller owns the descriptor from now on; its JVM holder is kept, never to close it. */
    @Implementation
    protected int detachFd() throws IOException {
        if (socketFd == null)
            return Shadow.directlyOn(real, ParcelFileDescriptor.class, "detachFd");
        int fd = getFd();
        detached.add(owner);
        owner = null;
        return fd;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return socketFd != null ? socketFd : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (socketFd == null)
            super.close();
        else if (owner != null)
            owner.close();
    }
}
