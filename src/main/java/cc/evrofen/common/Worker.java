package cc.evrofen.common;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background worker that tracing hands its records to, so that callers on the service and SDK
 * queues never wait for logging. Until init, work runs on the caller's thread.
 */
public class Worker {
    private static ExecutorService executor;

    public static synchronized void init(Context context) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "EvrofenWorker");
                t.setDaemon(true);
                return t;
            });
        }
    }

    public static void post(Runnable work) {
        ExecutorService e = executor;
        if (e == null) {
            work.run();
        } else {
            e.execute(work);
        }
    }
}
