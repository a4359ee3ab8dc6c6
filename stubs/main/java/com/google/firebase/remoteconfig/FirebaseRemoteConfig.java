// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config). There is no
// Remote Config server here: fetch reads what setRemoteValues published (kept for the minimum fetch
// interval), activate makes it active when it differs; getString answers active, then default, then "".
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private long fetchedAtMs;
    private long minimumFetchIntervalMs = 12 * 60 * 60 * 1000L;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.app != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMs = settings.getMinimumFetchIntervalInSeconds() * 1000L;
        return done(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return done(null);
    }

    /** Completes with true when this call made newly fetched values active. */
    public synchronized Task<Boolean> fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (fetched == null || now - fetchedAtMs >= minimumFetchIntervalMs) {
            fetched = new HashMap<>(published);
            fetchedAtMs = now;
        }
        boolean updated = !fetched.equals(active);
        active = new HashMap<>(fetched);
        return done(updated);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    /** What the console would publish for the next fetch. */
    public synchronized void setRemoteValues(Map<String, String> values) {
        published.clear();
        published.putAll(values);
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
