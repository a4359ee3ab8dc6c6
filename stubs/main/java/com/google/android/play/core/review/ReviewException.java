// Stand-in for com.google.android.play.core.review.ReviewException (Play review library): a failed
// review request with its ReviewErrorCode (-1 Play Store not found, -100 internal error).
package com.google.android.play.core.review;

public class ReviewException extends Exception {
    private final int errorCode;

    public ReviewException(int errorCode) {
        super("Review Error(" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
