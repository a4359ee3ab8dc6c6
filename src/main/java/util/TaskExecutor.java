package util;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A serial task queue: tasks run one at a time, in the order they were queued, on one named
 * thread. Delays are in seconds.
 */
public class TaskExecutor implements Executor {
    private final String name;
    private final ScheduledThreadPoolExecutor executor;
    private volatile Thread thread;

    public TaskExecutor(String name) {
        this.name = name;
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Log.e(name, "task exception", e);
            }
        };
    }

    public void post(Runnable task) {
        executor.execute(guarded(task));
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }

    public void dispatch(Runnable task) {
        post(task);
    }

    public void run(Runnable task) {
        post(task);
    }

    public void postDelayed(double seconds, Runnable task) {
        executor.schedule(guarded(task), (long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    public void runDelayed(double seconds, Runnable task) {
        postDelayed(seconds, task);
    }

    /**
     * Runs the task on the queue and waits for its value; on the queue thread itself it runs at
     * once, since waiting there would never end.
     */
    public <T> T call(Callable<T> task) {
        try {
            if (isCurrentThread()) {
                return task.call();
            }
            Future<T> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T callSync(Callable<T> task) {
        return call(task);
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    public boolean isOnQueueThread() {
        return isCurrentThread();
    }

    public boolean isInQueue() {
        return isCurrentThread();
    }
}
