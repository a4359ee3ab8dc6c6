/*
 * Builds the tunnel driver for an outbound URI and prepares the Xray native library. createDriver
 * returns a V2rayDriver when the scheme is "vless" and an SSDriver otherwise, and only SSDriver
 * also receives VpnService.queue. initV2Env first gives the gomobile runtime the application
 * context, then initializes Libv2ray with the asset directory and a derived key.
 */
package cc.evrofen.agent;

import android.util.Base64;

import cc.evrofen.agent.ss.SSDriver;
import cc.evrofen.agent.v2ray.V2rayDriver;
import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnConfig;

import go.Seq;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;

import libv2ray.Libv2ray;

abstract class DriverFactory {
    public static Driver createDriver(int instanceId,
                                      VpnConfig config,
                                      URI outHost,
                                      FdProtector protector,
                                      Driver.StopListener stopListener,
                                      Driver.TrafficListener trafficListener) {
        // The check is null-safe and case-sensitive: a URI with no scheme, or with "VLESS", gets
        // an SSDriver.
        return (outHost.getScheme() != null && outHost.getScheme().equals("vless"))
                ?
                new V2rayDriver(instanceId, config, outHost, protector, stopListener, trafficListener)
                :
                new SSDriver(
                        VpnService.queue, instanceId, config, outHost, protector, stopListener, trafficListener
                );
    }

    public static void initV2Env() {
        Seq.setContext(AppContext.getContext());
        File assetDir = AppContext.getAssetDir();
        Libv2ray.initV2Env(assetDir.getAbsolutePath(), buildAndroidIdKey());
        Log.i("Acme.Agent.V2ray", "xray version: " + Libv2ray.checkVersionX() + ", assetDir: " + assetDir);
    }

    private static String buildAndroidIdKey() {
        // Arrays.copyOf pads the 10 UTF-8 bytes with zeros to 32 bytes, and unpadded URL-safe
        // Base64 of 32 bytes is 43 characters.
        byte[] keyBytes = Arrays.copyOf("android_id".getBytes(Charset.forName("UTF-8")), 32);
        return Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
