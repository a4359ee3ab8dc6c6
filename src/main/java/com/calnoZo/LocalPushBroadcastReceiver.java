package com.calnoZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.manager.Logger;

/**
 * Receives the alarm LocalPushManip.alarmNotify sets and shows its notification.
 */
public class LocalPushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = LocalPushBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.e(TAG, "onReceive: no extras");
            return;
        }
        LocalPushManip.sendNotification(context, extras.getString("ticker"), extras.getString("title"),
                extras.getString("text"), extras.getInt("flag"));
    }
}
