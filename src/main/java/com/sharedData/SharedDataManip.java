package com.sharedData;

import android.app.Application;
import android.content.Context;

import com.manager.service.SDKClass;
import com.tencent.mmkv.MMKV;

/**
 * Values shared between the game's scripts and the VPN service, kept in one MMKV store that
 * every process of the app opens. Opened at attachBaseContext, before any other SDK runs.
 */
public class SharedDataManip extends SDKClass {
    private static final String ID = "SharedData";
    private static MMKV sMMKV;

    @Override
    public void attachBaseContext(Context context, Application application) {
        MMKV.initialize(application);
        sMMKV = MMKV.mmkvWithID(ID, MMKV.MULTI_PROCESS_MODE);
    }

    public static MMKV mmkv() {
        return sMMKV;
    }

    public static void setSharedDataInteger(String key, int value) {
        sMMKV.encode(key, value);
    }

    public static int getSharedDataInteger(String key) {
        return sMMKV.decodeInt(key, 0);
    }

    public static void setSharedDataLong(String key, long value) {
        sMMKV.encode(key, value);
    }

    public static long getSharedDataLong(String key) {
        return sMMKV.decodeLong(key, 0);
    }

    public static void setSharedDataString(String key, String value) {
        sMMKV.encode(key, value);
    }

    public static String getSharedDataString(String key) {
        return sMMKV.decodeString(key, null);
    }

    public static void setSharedDataBool(String key, boolean value) {
        sMMKV.encode(key, value);
    }

    public static boolean getSharedDataBool(String key) {
        return sMMKV.decodeBool(key, false);
    }
}
