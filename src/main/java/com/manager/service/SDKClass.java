package com.manager.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of every plug-in SDKManager loads from the local config's loadSdks. SDKManager calls each
 * hook on every plug-in in list order; a plug-in overrides the ones it needs.
 */
public class SDKClass {
    private boolean mIsOpen = true;

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        mIsOpen = isOpen;
    }

    public void attachBaseContext(Context context, Application application) {
    }

    public void applicationInit(Application application, boolean isMainProcess) {
    }

    public void activityInit(Context context) {
    }

    public void loadServerCfgFinish() {
    }

    public void reloadSdkCfg() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onRestoreInstanceState(Bundle bundle) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onNewIntent(Intent intent) {
    }

    /** Runtime permissions this SDK needs, asked for by SDKManager.startRequestPermissions. */
    public String[] getCheckPermissions() {
        return null;
    }

    public void permissionsResult(boolean isPass) {
    }
}
