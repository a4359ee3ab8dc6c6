// Stand-in for the Cocos engine's activity base (com.cocos.lib.CocosActivity). The engine, its
// renderer and its game scripts are not rebuilt: this is a plain Activity the app's AppActivity
// extends.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
