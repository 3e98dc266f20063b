// Stand-in for the Cocos engine's Java-to-script bridge: there is no script engine here, so each
// script line is logged (tag JSBridge) to show what the game script would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("JSBridge", script);
    }
}
