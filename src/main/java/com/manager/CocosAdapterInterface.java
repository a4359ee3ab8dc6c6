package com.manager;

/**
 * What SDKManager needs from the game engine: the server config, the game thread, script
 * evaluation and the engine's screen facts.
 */
public interface CocosAdapterInterface {
    void loadServerCfg(SDKManager.IloadServerCfgCallback callback);

    void runOnGameThread(Runnable runnable);

    void evalString(String script);

    boolean getStatusBarIsShow();

    int getScreenWidth();

    int getScreenHeight();

    String[] getCheckPermissions();
}
