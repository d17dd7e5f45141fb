// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: the engine is not rebuilt here. It only
// hands the activity to Cocos2dxHelper, as the engine does when it starts.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
