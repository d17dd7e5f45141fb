// Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge: there is no JS engine here, so the
// script is logged, where a run can read the callback.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
