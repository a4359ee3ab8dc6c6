// Stand-in for the Cocos engine's JavaScript bridge. There are no game scripts here: evalString
// prints each script it is given as one line and keeps it, so a run or a test can read what the app
// told the game. serverCfg is the answer the game's scripts would give to a server config request
// (empty unless set).
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    private static final List<String> sScripts = new ArrayList<>();
    public static volatile String serverCfg = "";

    public static void evalString(String script) {
        System.out.println("[game] " + script);
        synchronized (sScripts) {
            sScripts.add(script);
        }
    }

    public static List<String> evaluatedScripts() {
        synchronized (sScripts) {
            return new ArrayList<>(sScripts);
        }
    }
}
