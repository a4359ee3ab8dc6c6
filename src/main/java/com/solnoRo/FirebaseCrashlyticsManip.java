/*
 * Wraps a Firebase Crashlytics instance for breadcrumb logs, custom keys, user id and recorded
 * non-fatal exceptions, and echoes each call to Logger. The instance is obtained in activityInit
 * and held statically. Every static method dereferences it, so activityInit must run first or they
 * throw NullPointerException.
 */
package com.solnoRo;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.manager.Logger;
import com.manager.service.SDKClass;

public class FirebaseCrashlyticsManip extends SDKClass {	
	private static final String TAG = FirebaseCrashlyticsManip.class.getSimpleName();

    //Firebase Crashlytics instance
    private static FirebaseCrashlytics mCrashlytics;
    private static Bundle m_args = new Bundle();

	public FirebaseCrashlyticsManip() {
	}

	@Override
	public void activityInit(Context context) {
		mCrashlytics = FirebaseCrashlytics.getInstance();
	}

	@Override
	public void applicationInit(Application application, boolean isMainProcess) {
	}

    private static void log(String logString) {
        Logger.i(TAG, "log value:" + logString);
        mCrashlytics.log(logString);
    }

    /**
     * Copies the error fields onto keys named in the NSError style, then records a non-fatal
     * exception whose message is localizedFailureReason, so the keys set just before are sent
     * along with that report.
     */
    public static void postException(int paramInt, String domain, String localizedDescription, String localizedFailureReason) {
        Logger.e(TAG, "postException: paramInt" + paramInt + " type:" + domain + " message:" + localizedDescription + " stacks:" + localizedFailureReason);
        mCrashlytics.setCustomKey("nserror-domain", domain);//錯誤的域，用于将錯誤分组
        mCrashlytics.setCustomKey("nserror-code", -1001);//錯誤代碼
        mCrashlytics.setCustomKey("NSLocalizedDescription", localizedDescription);//本地化錯誤描述
        mCrashlytics.setCustomKey("NSLocalizedFailureReason", localizedDescription);//本地化失敗原因
        mCrashlytics.setCustomKey("NSLocalizedRecoverySuggestion", localizedFailureReason);//本地化恢復建議
        mCrashlytics.recordException(new Exception(localizedFailureReason));
    }

    private static void setCustomKey(String key, String value) {
        Logger.i(TAG, "setCustomKey key:" + key + " value:" + value);
        mCrashlytics.setCustomKey(key, value);
    }
    private static void setUserId(String userID) {
        Logger.i(TAG, "setUserId userID:" + userID);
        mCrashlytics.setUserId(userID);
    }
    /**
     * Throws on the calling thread; left uncaught, it ends the app and Crashlytics reports it as a
     * crash.
     */
    private static void testCrash() {
        Logger.i(TAG, "testCrash");
        throw new RuntimeException("Test Crash"); // Force a crash
    }
}
