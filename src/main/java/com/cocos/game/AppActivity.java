package com.cocos.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import cc.evrofen.sdk.Sdk;

import com.cocos.lib.CocosActivity;
import com.manager.SDKManager;

/**
 * The game's activity: sets up SDKManager over the engine and forwards its lifecycle to it; gives
 * the VPN client SDK its service and asks for the VPN permission for it.
 */
public class AppActivity extends CocosActivity implements Sdk.RequestPermisitionEnvLocator {
    static final int REQUEST_VPN_PERMISSION = 0x7601;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.getInstance().setCocosAdapterInterface(new CocosAdapter(this));
        SDKManager.getInstance().activityInit(this, AppActivity.class);
        Sdk.instance().setVpnServiceClass(cc.lansadex.agent.VpnService.class);
        Sdk.instance().setRequestPermisitionEnvLocator(this);
    }

    @Override
    public Env getEnv() {
        return new Env(this, REQUEST_VPN_PERMISSION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKManager.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKManager.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        SDKManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SDKManager.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SDKManager.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKManager.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION)
            Sdk.instance().onRequestPermisitionResult(resultCode == RESULT_OK);
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        SDKManager.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKManager.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKManager.getInstance().onRestoreInstanceState(savedInstanceState);
    }
}
