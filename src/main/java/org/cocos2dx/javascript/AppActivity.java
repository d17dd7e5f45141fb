/*
 * Hands each activity result and each permission answer on to NativeUtils, whose picker and
 * permission flows depend on these callbacks.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base activity handles the result first; NativeUtils then gets the same three
        // arguments unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        NativeUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
