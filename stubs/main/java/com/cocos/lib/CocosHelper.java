// Stand-in for the Cocos engine's CocosHelper: runOnGameThread runs the task on one "GameThread", in
// the order given, as the engine's game thread would.
package com.cocos.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CocosHelper {
    private static final ExecutorService sGameThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GameThread");
        t.setDaemon(true);
        return t;
    });

    public static void runOnGameThread(Runnable runnable) {
        sGameThread.execute(runnable);
    }
}
