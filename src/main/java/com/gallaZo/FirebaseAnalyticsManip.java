/*
 * Forwards game statistics calls to Firebase Analytics through the StatisticsInterface.
 * applicationInit initializes the Firebase app, and activityInit registers this object with
 * StatisticsManager and stores the shared static FirebaseAnalytics handle. The logging methods use
 * that handle, so activityInit must run before any event is sent. Only sendEvent and
 * sendArgsEventByMap log events to Firebase; the other interface methods just write a debug line,
 * and argCount always reports zero.
 */
package com.gallaZo;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.manager.Logger;
import com.manager.service.SDKClass;
import com.statistics.StatisticsInterface;
import com.statistics.StatisticsManager;

import java.util.Map;

public class FirebaseAnalyticsManip extends SDKClass implements StatisticsInterface {

    private final static String TAG = FirebaseAnalyticsManip.class.getSimpleName();
    /**
     * Shared by all instances and null until activityInit assigns it; every Firebase call here
     * dereferences it.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static void setUserID(String userID) {
        Logger.d(TAG, "setUserID userID:" + userID);
        mFirebaseAnalytics.setUserId(userID);
    }

    private static void setUserProperty(String key, String value) {
        Logger.d(TAG, "setUserProperty key:" + key + " value:" + value);
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public void sendEvent(String event) {
        Logger.d(TAG, "sendEvent event =" + event);
        // Passing null as the parameters Bundle logs the event with no parameters.
        mFirebaseAnalytics.logEvent(event, null);
    }

    @Override
    public void sendArgsEvent(String event) {
        Logger.d(TAG, "sendArgsEvent event =" + event);
    }

    @Override
    public void sendArgsCounterEvent(String event, int counter) {
        Logger.d(TAG, "sendArgsCounterEvent event =" + event + "counter=" + counter);
    }

    @Override
    public void sendArgsEventByMap(String event, Map<String, Object> argsMap) {
        // Copies each map entry into a Bundle under the matching typed put, so {"level": 3, "win":
        // true} becomes putInt("level", 3) and putBoolean("win", true); argsMap must be non-null,
        // and an empty map logs the event with an empty Bundle.
        Bundle bundle = new Bundle();
        for (String key : argsMap.keySet()) {
            Object object = argsMap.get(key);
            if (object instanceof String) {
                bundle.putString(key, (String)object);
            } else if (object instanceof Integer) {
                bundle.putInt(key, (Integer)object);
            } else if (object instanceof Long) {
                bundle.putLong(key, (Long)object);
            } else if (object instanceof Float) {
                bundle.putFloat(key, (Float)object);
            } else if (object instanceof Double) {
                bundle.putDouble(key, (Double)object);
            } else if (object instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)object);
            } else {
                Logger.e(TAG, "sendArgsEventByMap event:" + event +
                                " key:" + key + " value:" + object + "put fail");
            }
        }
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void appendArg(String key, String value) {
        Logger.d(TAG, "appendArg =" + key + "value=" + value);
    }

    @Override
    public void clearArgs() {
        Logger.d(TAG, "clearArgs");
    }

    public int argCount() {
        Logger.d(TAG, "argCount =" + 0);
        return 0;
    }

    @Override
    public void onPageStart(String pageName) {
        Logger.d(TAG, "onPageStart viewName=" + pageName);
    }

    @Override
    public void onPageEnd(String pageName) {
        Logger.d(TAG, "onPageEnd viewName=" + pageName);
    }

    @Override
    public void accountReister() {
        Logger.d(TAG, "accountReister");
    }

    @Override
    public void pay() {
        Logger.d(TAG, "pay");
    }

    @Override
    public void startLevel(String level) {
        Logger.d(TAG, "startLevel level=" + level);
    }

    @Override
    public void finishLevel(String level) {
        Logger.d(TAG, "finishLevel level=" + level);
    }

    @Override
    public void failLevel(String level) {
        Logger.d(TAG, "failLevel level=" + level);
    }

    @Override
    public void use(String item, int number, int price) {
        Logger.d(TAG, "use item=" + item + "number=" + number + "price="+price);
    }

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {
        // Sets up the default Firebase app from the application context before any Firebase
        // service is used.
        FirebaseApp.initializeApp(application);
    }

    @Override
    public void activityInit(Context context) {
        // Adds this object to the StatisticsManager instance, then stores the Analytics handle
        // taken from this context.
        StatisticsManager.getInstance().AddStatisticsObj(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
