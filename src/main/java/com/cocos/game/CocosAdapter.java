package com.cocos.game;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.manager.CocosAdapterInterface;
import com.manager.SDKManager;

/**
 * SDKManager's view of the Cocos engine: scripts and the server config go through the game thread.
 */
public class CocosAdapter implements CocosAdapterInterface {
    private final Activity mActivity;

    public CocosAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void loadServerCfg(SDKManager.IloadServerCfgCallback callback) {
        CocosHelper.runOnGameThread(() -> callback.callback(CocosJavascriptJavaBridge.serverCfg));
    }

    @Override
    public void runOnGameThread(Runnable runnable) {
        CocosHelper.runOnGameThread(runnable);
    }

    @Override
    public void evalString(String script) {
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
    }

    @Override
    public boolean getStatusBarIsShow() {
        return (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    @Override
    public int getScreenWidth() {
        View view = mActivity.getWindow().getDecorView();
        return view.getWidth();
    }

    @Override
    public int getScreenHeight() {
        View view = mActivity.getWindow().getDecorView();
        return view.getHeight();
    }

    @Override
    public String[] getCheckPermissions() {
        return new String[0];
    }
}
