/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib), which is not to be had here.
 * It only gives GTActivity the members it uses: the native-library hook, the GL-thread runner
 * (the UI thread here, as there is no GL view) and the keep-screen-on switch.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
    }

    /**
     * Empty here; cocos2d-x loads the manifest-named native library here.
     */
    protected void onLoadNativeLibraries() {
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void setKeepScreenOn(boolean value) {
        if (value) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
