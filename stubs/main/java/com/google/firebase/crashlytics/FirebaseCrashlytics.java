// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics). There is
// no crash server here: keys, log lines, the user id and recorded exceptions are kept as a report.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is sent anywhere, and the getters at the end exist only in this stub, since
 * firebase-crashlytics has no calls to read keys, logs or exceptions back.
 */
public class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;
    private final FirebaseApp app;
    private final Map<String, Object> customKeys = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private String userId;

    private FirebaseCrashlytics(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.app != app) {
            sInstance = new FirebaseCrashlytics(app);
        }
        return sInstance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** What the next report would carry. */
    public synchronized Map<String, Object> getCustomKeys() {
        return new HashMap<>(customKeys);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }

    public synchronized String getUserId() {
        return userId;
    }
}
