/*
 * Serves a local socket on which a client sends a file descriptor for a subclass to protect, and
 * answers with one status byte.
 */
package cc.evrofen.agent;

import android.net.LocalSocket;

import app.proxy.LocalSocketServer;

import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

abstract class ProtectFdHandler extends LocalSocketServer {
    public ProtectFdHandler(String role, File sockPath, LocalSocketServer.StartListener listener) {
        super(role, sockPath, listener);
    }

    /**
     * Subclasses return true only when the descriptor was protected; any other outcome is reported
     * to the client as failure.
     */
    abstract boolean protectFd(FileDescriptor fd);

    @Override
    public void processClientStream(LocalSocket client) throws IOException {
        // Reads one byte, protects the first received file descriptor and
        // replies 0 on success, 1 on failure.
        if (client.getInputStream().read() == -1) {
            // End of stream means the client closed without sending, so no reply is written.
            return;
        }

        boolean ok = false;
        try {
            // Ancillary descriptors come with the data just read, so they are fetched only after
            // that read succeeds.
            final FileDescriptor[] fdArray = client.getAncillaryFileDescriptors();
            if (fdArray != null && fdArray.length > 0) {
                ok = protectFd(fdArray[0]);
            }
        } finally {
            try {
                client.getOutputStream().write(ok ? 0 : 1);
            } catch (IOException e) {
                Log.i("Sfox.Agent", "send response error: " + e);
            }
        }
    }
}
