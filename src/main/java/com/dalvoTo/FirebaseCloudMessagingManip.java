/*
 * Bridges Firebase Cloud Messaging to the script layer by turning results into script calls run
 * through SDKManager.evalString. When the activity starts, it logs any extras on the launching
 * intent and requests the registration token. Incoming data payloads reach scripts only after
 * setFcmReceiveRemoteNotificationCallback has stored a non-empty function name in the shared
 * static field. Token and topic requests are asynchronous, and their outcome is seen only in their
 * completion listeners.
 */
package com.dalvoTo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.Locale;

public class FirebaseCloudMessagingManip extends SDKClass {
    private static final String TAG = FirebaseCloudMessagingManip.class.getSimpleName();
    /**
     * Name of the script function that receives remote messages; while null or empty, forwarding
     * is skipped.
     */
    private static String m_fcmReceiveRemoteNotificationCallback;
    //Activity管理器
    private static Activity m_activity;

    public FirebaseCloudMessagingManip() {
    }

    @Override
    public void activityInit(Context context) {
        super.activityInit(context);
        //Activity管理器
        m_activity = (Activity)context;

        // Each extra of the launching intent is only logged; nothing else is done with it here.
        if (m_activity.getIntent().getExtras() != null) {//獲得推送消息
            for (String key : m_activity.getIntent().getExtras().keySet()) {
                Object value = m_activity.getIntent().getExtras().get(key);
                Logger.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
        // An empty callback means the token is fetched and logged, but no script function is
        // called.
        getFcmToken("");
    }

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {

    }

    /**
     * Called with the data payload as a JSON string, which is Base64-encoded from UTF-8 without
     * line breaks so its quotes cannot end the string literal; for a callback named onMsg the
     * script runs onMsg("<base64>");.
     */
    public static void fcmReceiveRemoteNotificationCallback(String remoteMessageJsonString) {
        if (!TextUtils.isEmpty(m_fcmReceiveRemoteNotificationCallback)) {
            try {
                String remoteMessageJsonString_utf8base64 = Base64.encodeToString(remoteMessageJsonString.getBytes("utf-8"), Base64.NO_WRAP);
                String jsString = String.format(Locale.US, "%s(\"%s\");", m_fcmReceiveRemoteNotificationCallback, remoteMessageJsonString_utf8base64);
                SDKManager.getInstance().evalString(jsString);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "fcmReceiveRemoteNotificationCallback Exception:" + e);
            }
        }
    }
    
    private static void getFcmToken(final String callback) {
        Logger.d(TAG, "callback: " + callback);

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // On failure the token stays empty, so a registered callback still runs, with
                    // an empty string argument.
                    String token = "";
                    if (!task.isSuccessful()) {
                        Logger.e(TAG, "Fetching FCM registration token failed", task.getException());
                    } else {
                        // Get new FCM registration token
                        token = task.getResult();
                    }

                    // Log and pass the token to the script callback
                    Logger.d(TAG, "Fetching FCM registration token:" + token);
                    if (!TextUtils.isEmpty(callback)) {
                        // The token is inserted without encoding, e.g. cb("abc:123");.
                        String jsString = String.format(Locale.US, "%s(\"%s\");", callback, token);
                        SDKManager.getInstance().evalString(jsString);
                    }
                }
            });
    }
    private static void setFcmReceiveRemoteNotificationCallback(String callback) {
        m_fcmReceiveRemoteNotificationCallback = callback;
    }
    private static void subscribeToTopic(String topic) {
        Logger.d(TAG, "topic: " + topic);
        // The subscription result is only logged; no script callback is told about it.
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void> () {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Logger.e(TAG, "subscribeToTopic failed", task.getException());
                } else {
                    Logger.d(TAG, "subscribeToTopic success");
                }
            }
        });
    }
}
