// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth). There is no auth server here:
// it keeps the accounts created through it (mail and password, or a provider's id token) and signs
// in against them; the web sign-in of other providers (apple.com) is not available and fails.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts and the signed-in user live only in this object's memory, so a restart, or a new
 * instance from getInstance, loses both; firebase-auth instead keeps the user signed in across
 * restarts.
 */
public class FirebaseAuth {
    private static FirebaseAuth sInstance;
    private final FirebaseApp app;
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.app != app) {
            sInstance = new FirebaseAuth(app);
        }
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        String key = "password:" + email.toLowerCase();
        if (users.containsKey(key)) {
            // Firebase-auth fails here with FirebaseAuthUserCollisionException, a subclass this
            // stub never uses.
            return failed(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        users.put(key, new FirebaseUser(newUid(), email, "firebase"));
        passwords.put(key, password);
        return signedIn(users.get(key));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = "password:" + email.toLowerCase();
        if (!users.containsKey(key)) {
            // Firebase-auth uses FirebaseAuthInvalidUserException here.
            return failed(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(key).equals(password)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signedIn(users.get(key));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (users.containsKey("password:" + email.toLowerCase())) {
            source.setResult(null);
        } else {
            source.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        return source.getTask();
    }

    /** The first sign-in with a provider's token creates its account. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."));
        }
        String key = credential.provider + ":" + credential.idToken;
        if (!users.containsKey(key)) {
            // The account gets no email, unlike firebase-auth, which takes it from the provider's
            // token.
            users.put(key, new FirebaseUser(newUid(), null, "firebase"));
        }
        return signedIn(users.get(key));
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return failed(new FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED", provider.providerId + " web sign-in is not available here."));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private static Task<AuthResult> failed(Exception e) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
