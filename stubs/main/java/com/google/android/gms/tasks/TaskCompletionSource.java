// Stand-in for Play services' com.google.android.gms.tasks.TaskCompletionSource (play-services-tasks):
// how the other stand-ins complete the tasks they hand out.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
