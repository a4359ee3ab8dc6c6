// Stand-in for androidx.work.WorkContinuation (androidx.work).
package androidx.work;

/**
 * Here enqueue returns nothing, unlike androidx, whose enqueue returns an Operation.
 */
public final class WorkContinuation {
    private final WorkManager workManager;
    private final OneTimeWorkRequest work;

    WorkContinuation(WorkManager workManager, OneTimeWorkRequest work) {
        this.workManager = workManager;
        this.work = work;
    }

    public void enqueue() {
        workManager.enqueue(work);
    }
}
