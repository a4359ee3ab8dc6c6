package app.proxy;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;
import cc.evrofen.tracing.TracingSystem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.TaskExecutor;

/**
 * Runs tun2socks as a child process and hands it the tun descriptor over a local socket. It
 * restarts the process whenever it exits while running.
 */
public class Tun2SocksProcess {

    private final ParcelFileDescriptor tunFd;
    private final List command;
    private Process process = null;
    private final File filesDir;
    private boolean running = false;
    private int tries = 0;
    private final TaskExecutor executor;
    private StopCallback stopCallback;

    /**
     * Invoked on the executor thread, and only once: the reference is cleared before the call.
     */
    public interface StopCallback {
        void call();
    }

    public Tun2SocksProcess(TaskExecutor exe, ParcelFileDescriptor fd, String addr, String mask, String addr6, int mtu, long port, long dnsPort, StopCallback onStoped) {
        executor = exe;
        tunFd = fd;
        filesDir = AppContext.getContext().getFilesDir();

        stopCallback = onStoped;

        File tun2socks = new File(AppContext.getContext().getApplicationInfo().nativeLibraryDir, "libtun2socks.so");
        ArrayList cmdList = new ArrayList(Arrays.asList(
                tun2socks.getAbsolutePath(),
                "--netif-ipaddr", addr,
                "--netif-netmask", mask,
                "--socks-server-addr", "127.0.0.1:" + port,
                "--tunmtu", mtu + "",
                "--sock-path", "sock_path",
                "--enable-udprelay",
                "--loglevel", "notice"));
        if (addr6 != null) {
            cmdList.add("--netif-ip6addr");
            cmdList.add(addr6);
        }

        if (dnsPort > 0) {
            cmdList.add("--dnsgw");
            cmdList.add("127.0.0.1:" + dnsPort);
        }

        command = cmdList;
        Log.d("Acme.Agent.Tun2Socks", "cmd: " + command);
    }

    private void sendFd() {
        if (!running) {
            Log.d("Acme.Agent.Tun2Socks", "sendFd: cancel for not runing, tries=" + tries);
            return;
        }
        Log.d("Acme.Agent.Tun2Socks", "sendFd: try=" + tries + " begin");
        try (LocalSocket clientLocalSocket = new LocalSocket()) {
            String sockPath = new File(filesDir, "sock_path").getAbsolutePath();
            clientLocalSocket.connect(new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM));
            // The descriptor travels as ancillary data with the next write, so at least one byte
            // has to be sent.
            clientLocalSocket.setFileDescriptorsForSend(new FileDescriptor[]{tunFd.getFileDescriptor()});
            OutputStream clientOutputStream = clientLocalSocket.getOutputStream();
            clientOutputStream.write(42);
            Log.d("Acme.Agent.Tun2Socks", "sendFd: try=" + tries + " send success");
        } catch (Exception e) {
            // The child may not be listening yet. Counting the first attempt, seven attempts are
            // made; after that the failure is only logged.
            if (tries > 5) {
                Log.e("Acme.Agent.Tun2Socks", "sendFd: try=" + tries + " exception", e);
                TracingSystem.logException("tun2socks.sendFd", e);
            } else {
                ++tries;
                scheduleRetry();
            }
        }
    }

    private void scheduleRetry() {
        // The delay doubles each try: 50 ms at try 0, then 100, 200, 400, 800 and 1600 ms, and
        // 3200 ms at try 6.
        long retryMillis = 50L << tries;
        // postDelayed takes seconds, hence the division.
        executor.postDelayed((double)retryMillis / 1000.0D, () -> {
            sendFd();
        });
    }

    private void resetTries() {
        tries = 0;
        scheduleRetry();
    }

    private void restart() {
        // running, tries and process are changed only on the executor thread.
        assert executor.isCurrentThread();
        try {
            if (!running) {
                Log.d("Acme.Agent.Tun2Socks", "restart: skip");
                return;
            }
            startProcess();
            resetTries();
        } catch (Exception e) {
            // No guard waits on the dead process, so stop() reports the stop itself.
            process = null;
            TracingSystem.logException("tun2socks.restart", e);
        }
    }

    public void start() throws IOException {
        assert executor.isCurrentThread();
        running = true;
        try {
            startProcess();
            resetTries();
        } catch (Exception e) {
            // Cleared again so a failed start leaves nothing for the guard to restart.
            running = false;
            throw e;
        }
    }

    private void startProcess() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        Process proc = processBuilder.directory(filesDir).start();
        Thread guardThread = new Thread(new GuardThread(proc));
        process = proc;
        guardThread.setName("Tun2Socks.Guard");
        guardThread.start();
    }

    public void stop() {
        assert executor.isCurrentThread();
        running = false;
        // With a live process, the guard thread reports the stop after the exit. Without one, the
        // callback is called here directly.
        if (process != null) {
            try {
                Log.d("Acme.Agent.Tun2Socks", "tun2socks destroy");
                process.destroy();
            } catch (Exception e) {
                Log.e("Acme.Agent.Tun2Socks", "tun2socks destory exception", e);
                TracingSystem.logException("tun2socks.destory", e);
            }
            process = null;
        } else {
            StopCallback cb = stopCallback;
            if (cb != null) {
                stopCallback = null;
                try {
                    cb.call();
                } catch (Exception e) {
                    Log.e("Acme.Agent.Tun2Socks", "onStoped exception", e);
                    TracingSystem.logException("tun2socks.onStoped", e);
                }
            }
        }
    }

    // Waits for the process to exit, then either restarts it or reports the stop.
    private class GuardThread implements Runnable {
        private final Process process;

        private GuardThread(Process process) {
            this.process = process;
        }

        private void notifyStopped(StopCallback cb) {
            try {
                cb.call();
            } catch (Exception e) {
                Log.e("Acme.Agent.Tun2Socks", "onStoped exception", e);
                TracingSystem.logException("tun2socks.onStoped", e);
            }
        }

        @Override
        public void run() {
            Log.d("Acme.Agent.Tun2Socks", "GuardThread: wait begin");
            try {
                process.waitFor();
                Log.d("Acme.Agent.Tun2Socks", "GuardThread: process exited");
            } catch (Exception e) {
                Log.e("Acme.Agent.Tun2Socks", "GuardThread: waitFor exception", e);
                TracingSystem.logException("tun2socks.wait", e);
            }
            // An exit while running triggers a restart. Otherwise the stop is reported, once, on
            // the executor thread.
            if (Tun2SocksProcess.this.running) {
                Log.d("Acme.Agent.Tun2Socks", "restart");
                executor.post(() -> {
                    restart();
                });
            } else {
                StopCallback cb = stopCallback;
                if (cb != null) {
                    stopCallback = null;
                    executor.post(() -> {
                        notifyStopped(cb);
                    });
                }
            }
        }
    }
}
