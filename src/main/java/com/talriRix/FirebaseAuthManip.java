/*
 * Signs users in with Apple, Google or email and password through Firebase Authentication (Google
 * optionally without Firebase) and reports results to a script-side callback. firebaseAuth stores
 * the callback name, signs out any current session, parses the JSON argument and starts the chosen
 * flow. Asynchronous completions arrive in authCallbackByAuthResult, and the Google account
 * picker's result arrives in onActivityResult. Both end in authCallbackByUserInfo, which adds
 * errCode and errMsg, Base64-encodes the JSON and evaluates a script call through SDKManager. All
 * state is static: activityInit must run first to set the activity, Google client and
 * FirebaseAuth, and only the latest firebaseAuth callback is answered.
 */
package com.talriRix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class FirebaseAuthManip extends SDKClass {

    private final static String TAG = FirebaseAuthManip.class.getSimpleName();

    private static GoogleSignInClient mGoogleSignInClient;
    private static FirebaseAuth mAuth;

    /**
     * Name of the script function that receives sign-in results; each firebaseAuth call overwrites
     * it, including for flows still pending.
     */
    private static String openAuthUICallback;
    /**
     * When true, a Google account is exchanged for a Firebase sign-in; when false, the Google
     * account data is reported directly.
     */
    private static boolean isFirebaseAuth = true;

    private static Activity m_activity;
    /**
     * Request code that ties the Google sign-in intent started in firebaseAuth to its result in
     * onActivityResult.
     */
    private final static int RC_SIGN_IN = 9001;

    /**
     * On success, reads the now-current user from mAuth and reports uid, email, displayName,
     * providerID, photoURL and phoneNumber, with empty errCode and errMsg; on failure, reports the
     * Firebase error code and localized message, or "error" for other exception types.
     */
    public static void authCallbackByAuthResult(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()) {
            Logger.d(TAG, "authCallbackByAuthResult:success");
            FirebaseUser user = mAuth.getCurrentUser();

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", user.getUid());
                // Null profile fields become empty strings, so the callback JSON always carries
                // every key.
                String email = user.getEmail() != null ? user.getEmail() : "";
                jsonObject.put("email", email);
                String displayName = user.getDisplayName() != null ? user.getDisplayName() : "";
                jsonObject.put("displayName", displayName);
                String providerId = user.getProviderId() != null ? user.getProviderId() : "";
                jsonObject.put("providerID", providerId);
                String photoURL = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "";
                jsonObject.put("photoURL", photoURL);
                String phoneNumber = user.getPhoneNumber() != null ? user.getPhoneNumber() : "";
                jsonObject.put("phoneNumber", phoneNumber);
                authCallbackByUserInfo(jsonObject, "", "");

            } catch (Exception e) {
                Logger.e(TAG, "authCallback e:" + e);
                // No signed-in user (a later call signed out): the caller still gets an answer.
                authCallbackByUserInfo(null, "error", e.toString());
            }
        } else {
            Exception exception = task.getException();
            Logger.w(TAG, "authCallbackByAuthResult:onFailure", exception);

            if (exception instanceof FirebaseAuthException) {
                FirebaseAuthException e = (FirebaseAuthException) exception;
                authCallbackByUserInfo(null, e.getErrorCode(), e.getLocalizedMessage());

            } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                FirebaseAuthInvalidCredentialsException e = (FirebaseAuthInvalidCredentialsException) exception;
                authCallbackByUserInfo(null, e.getErrorCode(), e.getLocalizedMessage());

            } else {
                // Non-Firebase failures get the generic code "error" with the exception's
                // localized message.
                authCallbackByUserInfo(null, "error", task.getException().getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the callback payload: {"uid":"u1"} with errCode "" and errMsg "" becomes
     * {"uid":"u1","errCode":"","errMsg":""}. Its UTF-8 bytes are Base64-encoded, and with callback
     * onAuth the evaluated script is onAuth("...") with the Base64 text inside the quotes.
     */
    public static void authCallbackByUserInfo(JSONObject userInfo, String errCode, String errMsg) {
        String encodedString = "";
        String jsonStr = "";

        try {
            // Error-only results start from an empty object so they still carry errCode and
            // errMsg.
            if (userInfo == null) {
                userInfo = new JSONObject();
            }

            userInfo.put("errCode", errCode);
            userInfo.put("errMsg", errMsg);

        } catch (Exception e) {
            Logger.e(TAG, "authCallback e:" + e);
        }

        try {
            jsonStr = userInfo.toString();
            byte[] encodedByte = jsonStr.getBytes("utf-8");
            // NO_WRAP keeps the text on one line, and the Base64 alphabet has no quote or
            // backslash, so the text can sit inside a quoted script string without escaping.
            encodedString = Base64.encodeToString(encodedByte, Base64.NO_WRAP);

        } catch (Exception e) {
            Logger.e(TAG, "authCallbackByUserInfo e:" + e);
        }

        Logger.d(TAG, "authCallbackByUserInfo jsonStr:" + jsonStr);

        // If encoding failed, encodedString is still empty and the callback is called with an
        // empty string.
        String format = String.format(Locale.US, "%s(\"%s\");", openAuthUICallback, encodedString);
        SDKManager.getInstance().evalString(format);
    }


    public static void firebaseAuth(final String type, String argument, String callback) {
        // Stored before anything can fail, so the error paths below reach this callback.
        openAuthUICallback = callback;
        // Clears both the Firebase session and the Google client session before every attempt;
        // needs mAuth and mGoogleSignInClient from activityInit.
        signOut();

        try {
            // argument must be a JSON object; a parse error, or a missing mail or password key
            // below, throws JSONException and is reported as "Authentication failed.".
            JSONObject jsonObject = new JSONObject(argument);
            // Reset on every call, so the flag only stays false for a call whose argument sets it.
            isFirebaseAuth = true;
            if(jsonObject.has("isFirebaseAuth")) {
                isFirebaseAuth = jsonObject.getBoolean("isFirebaseAuth");
            }
            if (type.equals("apple")) {
                startSignInWithAppleFlow();

            } else if (type.equals("google")) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The outcome returns through onActivityResult with RC_SIGN_IN, not through a
                // listener.
                m_activity.startActivityForResult(signInIntent, RC_SIGN_IN);

            } else if (type.equals("mailLogin")) {
                String mail = jsonObject.getString("mail");
                String password = jsonObject.getString("password");
                // Binding the listener to m_activity makes the Tasks API remove it when that
                // activity stops.
                mAuth.signInWithEmailAndPassword(mail, password).addOnCompleteListener(m_activity,
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                authCallbackByAuthResult(task);
                            }
                });

            } else if (type.equals("mailCreate")) {
                String mail = jsonObject.getString("mail");
                String password = jsonObject.getString("password");
                mAuth.createUserWithEmailAndPassword(mail, password).addOnCompleteListener(m_activity,
                        new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        authCallbackByAuthResult(task);
                    }
                });

            } else {
                // Unknown types are answered with an error immediately instead of being ignored.
                Logger.e(TAG, "firebase auth fail, not support type:" + type);
                authCallbackByUserInfo(null, "error", "Authentication failed.");
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception:" + e);
            authCallbackByUserInfo(null, "error", "Authentication failed.");
        }
    }

    /**
     * Reports through its own callBack, not openAuthUICallback: callBack(0, "") when the email was
     * sent and callBack(-1, "Email send fail") otherwise.
     */
    public static void sendPasswordResetWithEmail(String email, final String callBack) {
        Logger.d(TAG, "sendPasswordResetWithEmail mail:" + email);

        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "Email sent.");
                    String format = String.format(Locale.US, "%s(%d, \"%s\");", callBack, 0, "");
                    SDKManager.getInstance().evalString(format);

                } else {
                    Logger.e(TAG, "sendPasswordResetWithEmail:failure", task.getException());
                    String format = String.format(Locale.US, "%s(%d, \"%s\");", callBack, -1, "Email send fail");
                    SDKManager.getInstance().evalString(format);
                }
            }
        });
    }

    private static void signInWithCredential(AuthCredential credential) {
        // Completes the Google flow: the Firebase result goes through the same path as email
        // sign-in.
        mAuth.signInWithCredential(credential).addOnCompleteListener(m_activity,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        authCallbackByAuthResult(task);
                    }
                });
    }

    public static void signOut() {
        mAuth.signOut();
        mGoogleSignInClient.signOut();
    }

    public static void startSignInWithAppleFlow() {
        // Apple sign-in uses Firebase's generic OAuth provider with the "apple.com" ID, asking for
        // email and name.
        OAuthProvider.Builder providerBuilder = OAuthProvider.newBuilder("apple.com");

        ArrayList<String> scopes =
        new ArrayList<String>() {
            {
                add("email");
                add("name");
            }
        };
        providerBuilder.setScopes(scopes);

        mAuth = FirebaseAuth.getInstance();

        // A non-null pending result means a provider sign-in is already in progress, so that
        // result is reported instead of starting a second one.
        Task<AuthResult> pendingResultTask = mAuth.getPendingAuthResult();

        if (pendingResultTask != null) {
            // Finish the sign-in that is already pending.
            pendingResultTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    authCallbackByAuthResult(task);
                }
            });

        } else {
            // There's no pending result, Create and Start a new sign-in.
            Logger.d(TAG, "pending: null");
            mAuth.startActivityForSignInWithProvider(/* activity= */ m_activity, providerBuilder.build())
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            authCallbackByAuthResult(task);
                        }
                    });
        }
    }

    @Override
    public void activityInit(Context context) {
        super.activityInit(context);

        // The context must be an Activity, since flows start activities and bind listeners to it;
        // another Context type fails this cast.
        m_activity = (Activity)context;

        // Requesting the ID token with the web client ID is what lets onActivityResult build a
        // Firebase credential from the Google account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(m_activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(m_activity, gso);
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are left to the superclass call above.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when Google sign-in fails or is cancelled, which
                // the catch reports as "Authentication failed.".
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // Without Firebase auth, report the Google account directly
                if (!isFirebaseAuth) {
                    // Without Firebase, the Google account data fills the same keys, with
                    // providerID fixed to "Google" and phoneNumber always empty.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", account.getId());
                    String email = account.getEmail() != null ? account.getEmail() : "";
                    jsonObject.put("email", email);
                    String displayName = account.getDisplayName() != null ? account.getDisplayName() : "";
                    jsonObject.put("displayName", displayName);
                    String providerId = "Google";
                    jsonObject.put("providerID", providerId);
                    String photoURL = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                    jsonObject.put("photoURL", photoURL);
                    String phoneNumber = "";
                    jsonObject.put("phoneNumber", phoneNumber);
                    authCallbackByUserInfo(jsonObject, "", "");
                    return;
                }
                // Google Sign In was successful, authenticate with Firebase
                AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                // With isFirebaseAuth true, the Google ID token becomes a Firebase credential and
                // the result reaches the callback through authCallbackByAuthResult.
                signInWithCredential(credential);
            } catch (Exception e) {
                // Google Sign In failed
                Logger.e(TAG, "Google sign in failed", e);
                authCallbackByUserInfo(null, "error", "Authentication failed.");
            }
        }
    }
}
