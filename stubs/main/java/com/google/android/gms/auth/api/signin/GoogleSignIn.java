// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth). The
// sign-in screen is Google's and is not rebuilt: its result intent carries the chosen account as a
// Bundle extra "account" (GoogleSignInAccount's keys), or a "status" code when sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        Bundle account = data != null ? data.getBundleExtra("account") : null;
        if (account != null) {
            source.setResult(new GoogleSignInAccount(account));
        } else {
            source.setException(new ApiException(data != null ? data.getIntExtra("status", SIGN_IN_CANCELLED) : SIGN_IN_CANCELLED));
        }
        return source.getTask();
    }
}
