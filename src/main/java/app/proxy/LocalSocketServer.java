package app.proxy;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import cc.evrofen.common.Log;

import java.io.File;
import java.io.IOException;

/**
 * Listens on a filesystem-namespace Unix socket and serves clients on one thread named by tag.
 * Construction throws RuntimeException if the socket cannot be bound or listened on.
 */
public abstract class LocalSocketServer {

    protected final String tag;
    private final StartListener listener;
    private final LocalSocket listenSocket;
    private final LocalServerSocket serverSocket;
    private final Thread thread;
    private volatile boolean running;

    public LocalSocketServer(String tag, File sockFile, StartListener listener) {
        this.tag = tag;
        this.listener = listener;
        running = true;
        listenSocket = new LocalSocket();
        try {
            // A leftover socket file at this path would make bind fail, so any existing file is
            // removed first.
            sockFile.delete();
            LocalSocketAddress address = new LocalSocketAddress(sockFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
            listenSocket.bind(address);
            assert sockFile.exists();
        } catch (IOException e) {
            Log.e(tag, tag + " listen error at " + sockFile.getAbsolutePath(), e);
            try {
                listenSocket.close();
            } catch (Exception e1) {
            }
            throw new RuntimeException("create local socket", e);
        }

        try {
            // The server socket wraps the descriptor that was already bound. If this fails, the
            // bound socket is closed before the exception is rethrown.
            serverSocket = new LocalServerSocket(listenSocket.getFileDescriptor());
            Log.i(tag, tag + " listen success at " + sockFile.getAbsolutePath());
            assert sockFile.exists();
        } catch (IOException e) {
            try {
                listenSocket.close();
            } catch (Exception e1) {
            }
            throw new RuntimeException("create local socket", e);
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.i(tag, tag + " run begin");
                try {
                    // The listener runs on the server thread, before the first accept.
                    if (listener != null) {
                        listener.onStarted();
                    }
                    // acceptLoop ends only by throwing. After close() has cleared running, that
                    // exception is not passed to onComplete.
                    acceptLoop();
                    Log.i(tag, tag + " run complete");
                    if (running) {
                        onComplete(null);
                    }
                } catch (Exception e) {
                    if (running) {
                        e.printStackTrace();
                        Log.e(tag, tag + " run exception: " + e);
                        onComplete(e);
                    }
                }
            }
        }, tag);
        thread.start();
    }

    /**
     * Clients are handled one at a time, so a slow processClientStream holds back the next accept.
     * Handler exceptions are logged, the client socket is always closed, and the loop keeps going.
     */
    private void acceptLoop() throws IOException {
        while (true) {
            LocalSocket sock = serverSocket.accept();
            try {
                processClientStream(sock);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, tag + "client sock process exception: " + e);
            } finally {
                try {
                    sock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(tag, tag + "client sock close exception: " + e);
                }
            }
        }
    }

    public void close() {
        Log.i(tag, tag + " close begin");
        // Cleared before the sockets are closed, so the accept failure this causes counts as a
        // deliberate shutdown.
        running = false;
        try {
            listenSocket.close();
        } catch (Exception e) {
            Log.e(tag, tag + " close exception: " + e);
        }
        try {
            serverSocket.close();
        } catch (Exception e) {
            Log.e(tag, tag + " close server sock exception: " + e);
        }
        Log.i(tag, tag + " close sock complete");
    }


    public abstract void processClientStream(LocalSocket sock) throws IOException;
    public abstract void onComplete(Exception ex);

    public interface StartListener {
        void onStarted();
    }
}
