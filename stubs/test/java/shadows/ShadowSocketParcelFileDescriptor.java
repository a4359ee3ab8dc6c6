// Robolectric shadow for android.os.ParcelFileDescriptor.fromSocket and fromDatagramSocket, which
// Robolectric lacks (Socket.getFileDescriptor$ answers null there): the result carries the JVM
// socket's own descriptor (no dup), and closing it leaves the socket open. The rest of
// ParcelFileDescriptor stays Robolectric's. Needs surefire's --add-opens for java.net and sun.nio.ch.
package shadows;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor socketFd;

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
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(fd);
        ((ShadowSocketParcelFileDescriptor) Shadow.extract(pfd)).socketFd = fd;
        return pfd;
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
    }
}
