// Stand-in for com.google.android.play.core.review.ReviewInfo (Play review library): the token of
// one review flow; it can launch the flow once.
package com.google.android.play.core.review;

public class ReviewInfo {
    boolean launched;

    ReviewInfo() {
    }
}
