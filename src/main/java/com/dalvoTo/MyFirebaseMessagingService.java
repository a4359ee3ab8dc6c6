/*
 * Handles Firebase push messages on the service side. A data payload is logged, and if it holds a
 * config_stale key, that flag is saved through SharedDataManip. The whole payload, as a JSON
 * object string, is then handed to FirebaseCloudMessagingManip for the script callback. Every data
 * payload then queues a one-time MyWorker job. A notification payload with a body is shown as a
 * local notification through LocalPushManip, and refreshed tokens are logged.
 */
package com.dalvoTo;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnoZo.LocalPushManip;
import com.manager.Logger;
import com.sharedData.SharedDataManip;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());

            if (remoteMessage.getData().containsKey("config_stale")) {
                // Mark the config as stale and pass the payload to the script callback
                SharedDataManip.setSharedDataBool("config_stale", true);

                // Wraps the string map, e.g. {config_stale=1} becomes {"config_stale":"1"}.
                String remoteMessageString = new JSONObject(remoteMessage.getData()).toString();
                FirebaseCloudMessagingManip.fcmReceiveRemoteNotificationCallback(remoteMessageString);
            }

            // For long-running tasks use WorkManager.
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            String message = "";
            String body = remoteMessage.getNotification().getBody();
            if (body != null) {
                message = body;
            }
            // message and body both carry the body here; the title may be null and is passed as
            // is.
            if (remoteMessage.getNotification().getBody() != null) {
                LocalPushManip.sendNotification(this,
                        message,
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        0);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        // Each data message enqueues a new, separate request; nothing here merges repeats.
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Logger.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // The token is not sent anywhere.
    }
}
