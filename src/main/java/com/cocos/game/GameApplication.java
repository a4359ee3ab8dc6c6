package com.cocos.game;

import android.app.Application;
import android.content.Context;

import cc.evrofen.sdk.Sdk;

import com.manager.SDKManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hands SDKManager the local config from assets before any SDK runs.
 */
public class GameApplication extends Application {
    private static final String LOCAL_CONFIG = "local_config.json";
    private JSONObject mLocalCfg;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mLocalCfg = readLocalCfg(base);
        SDKManager.getInstance().attachBaseContext(base, this, mLocalCfg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The agent service's fields read AppContext, so it is set up before Android can create it.
        cc.evrofen.agent.VpnService.configure(this, 0);
        Sdk.configure(this, 0);
        SDKManager.getInstance().applicationInit(this, mLocalCfg);
    }

    private static JSONObject readLocalCfg(Context context) {
        try (InputStream in = context.getAssets().open(LOCAL_CONFIG)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + LOCAL_CONFIG, e);
        }
    }
}
