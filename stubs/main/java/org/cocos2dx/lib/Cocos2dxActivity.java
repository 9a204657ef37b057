// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt): an Activity that
// keeps the static context for getContext() and sets a plain frame in place of the game's GL view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new FrameLayout(this));
    }
}
