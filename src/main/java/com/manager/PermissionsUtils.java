/*
 * Runtime permissions are handled in two calls. checkPermissions narrows the requested names to
 * those not yet granted, then either answers at once or starts the system request and stores the
 * callback and request code. The activity must then pass its own onRequestPermissionsResult to
 * this class, which matches the code, clears the stored state and answers. Only one request is
 * tracked at a time: a second checkPermissions before the answer replaces the stored callback, and
 * the earlier callback is never called.
 */
package com.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for the permissions not yet granted and reports whether all are granted. With
 * showSystemSetting, a refusal opens the app's system settings page so the user can grant them
 * there.
 */
public class PermissionsUtils {
    /**
     * Read when a refusal arrives; false keeps the user in the app and only reports false.
     */
    public static boolean showSystemSetting = true;
    /**
     * Created lazily on the first getInstance, without locking.
     */
    private static PermissionsUtils sInstance;
    private IPermissionsResult mResult;
    /**
     * Holds -1 while no request is pending; a result whose code differs from this one is dropped.
     */
    private int mRequestCode = -1;

    public interface IPermissionsResult {
        void permissionsResult(boolean passOrNo);
    }

    public static PermissionsUtils getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsUtils();
        }
        return sInstance;
    }

    public void checkPermissions(Activity activity, int requestCode, String[] permissions, IPermissionsResult result) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, including an empty permissions array, the callback runs
        // synchronously and no state is stored.
        if (missing.isEmpty()) {
            result.permissionsResult(true);
            return;
        }
        mResult = result;
        mRequestCode = requestCode;
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for other request codes, and results that arrive after the answer was
        // already given, so another component's request passes through untouched.
        if (requestCode != mRequestCode || mResult == null) {
            return;
        }
        // An empty answer (the request was interrupted) is not a grant.
        boolean granted = grantResults.length > 0;
        // This ANDs all the results, so one denial makes the whole request fail.
        for (int grant : grantResults) {
            granted &= grant == PackageManager.PERMISSION_GRANTED;
        }
        // State is cleared before calling back, so the callback can start a new checkPermissions
        // without that request being wiped afterwards.
        IPermissionsResult result = mResult;
        mResult = null;
        mRequestCode = -1;
        // The settings page opens before the callback runs, and the callback still receives false.
        if (!granted && showSystemSetting) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
        result.permissionsResult(granted);
    }
}
