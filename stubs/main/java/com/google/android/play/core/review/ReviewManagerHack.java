// Written for this project beside the Play review stand-in (no library serves it): sits in the
// library's package to read whether a ReviewInfo can still launch the review flow.
package com.google.android.play.core.review;

public class ReviewManagerHack {
    public static boolean canReview(ReviewInfo reviewInfo) {
        return reviewInfo != null && !reviewInfo.launched;
    }
}
