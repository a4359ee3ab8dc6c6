// Stand-in for androidx.work.Worker (androidx.work): synchronous work run by WorkManager off the
// main thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return context;
    }

    /**
     * Only success and failure exist here; androidx's Result also offers retry and results that
     * carry output Data.
     */
    public static final class Result {
        final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public static Result failure() {
            return new Result(false);
        }
    }
}
