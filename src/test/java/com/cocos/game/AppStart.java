package com.cocos.game;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.manager.SDKManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app under Robolectric, its host here, as Android would: the Application, then
 * AppActivity through onResume. Prints the SDKs loaded and the scripts the app evaluated.
 * Run with the README's start command; it is not a test.
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            Robolectric.buildActivity(AppActivity.class).setup();
            ShadowLooper.idleMainLooper();
            Thread.sleep(500);
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("local_config.json")) {
                JSONArray sdks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("SDKManager").getJSONArray("loadSdks");
                for (int i = 0; i < sdks.length(); i++) {
                    String name = sdks.getString(i);
                    String simpleName = name.substring(name.lastIndexOf('.') + 1);
                    System.out.println("[start] SDK " + name + (SDKManager.isExistSdk(simpleName) ? " loaded" : " NOT loaded"));
                }
            }
            System.out.println("[start] scripts evaluated: " + CocosJavascriptJavaBridge.evaluatedScripts().size());
        }
    }
}
