// Stand-in for androidx.work.WorkManager (androidx.work): runs each enqueued worker's doWork on a
// background thread, one at a time, and keeps every request's state (nothing survives the process).
package androidx.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkManager {
    private static WorkManager sInstance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<UUID, WorkInfo> infos = new LinkedHashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with another application context builds a new instance with empty states and its
        // own thread, unlike androidx, whose WorkManager is one per process.
        if (sInstance == null || sInstance.context != app) {
            sInstance = new WorkManager(app);
        }
        return sInstance;
    }

    public WorkContinuation beginWith(OneTimeWorkRequest work) {
        return new WorkContinuation(this, work);
    }

    /** The states of the requests tagged so (each request carries its worker class's name). */
    public synchronized Future<List<WorkInfo>> getWorkInfosByTag(String tag) {
        // The result is an already completed plain Future, where androidx returns a
        // ListenableFuture.
        List<WorkInfo> found = new ArrayList<>();
        for (WorkInfo info : infos.values()) {
            if (info.getTags().contains(tag)) {
                found.add(info);
            }
        }
        return CompletableFuture.completedFuture(found);
    }

    void enqueue(final OneTimeWorkRequest work) {
        setState(work, WorkInfo.State.ENQUEUED);
        executor.execute(() -> {
            setState(work, WorkInfo.State.RUNNING);
            boolean success = false;
            try {
                Worker worker = work.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(work.id));
                Worker.Result result = worker.doWork();
                success = result != null && result.success;
            } catch (Exception e) {
                e.printStackTrace();
            }
            setState(work, success ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED);
        });
    }

    private synchronized void setState(OneTimeWorkRequest work, WorkInfo.State state) {
        infos.put(work.id, new WorkInfo(work.id, state, Collections.singleton(work.workerClass.getName())));
    }
}
