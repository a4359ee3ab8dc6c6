// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging). There is no
// FCM server here: the token is made once for this install and kept, and topics are kept locally.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;
    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.app != app) {
            sInstance = new FirebaseMessaging(app);
        }
        return sInstance;
    }

    /**
     * The token never changes, and nothing here triggers onNewToken; firebase-messaging gets its
     * token from the FCM server and may rotate it.
     */
    public Task<String> getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
            return source.getTask();
        }
        Set<String> topics = getTopics();
        topics.add(topic);
        // Stored only on the device, so no server learns of the subscription.
        prefs.edit().putStringSet("topics", topics).apply();
        source.setResult(null);
        return source.getTask();
    }

    /** The topics this install is subscribed to (the server's side of subscribeToTopic). */
    public Set<String> getTopics() {
        return new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
    }
}
