// Stand-in for com.google.android.play.core.review.ReviewManager (Play review library). The Play
// Store's review screen is not rebuilt: a request needs the Play Store package installed, and a
// launch succeeds once per ReviewInfo on an activity that is not finishing.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ReviewManager {
    private static final int PLAY_STORE_NOT_FOUND = -1;
    private static final int INTERNAL_ERROR = -100;
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            source.setResult(new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
            source.setException(new ReviewException(PLAY_STORE_NOT_FOUND));
        }
        return source.getTask();
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!ReviewManagerHack.canReview(reviewInfo) || activity.isFinishing() || activity.isDestroyed()) {
            source.setException(new ReviewException(INTERNAL_ERROR));
        } else {
            reviewInfo.launched = true;
            source.setResult(null);
        }
        return source.getTask();
    }
}
