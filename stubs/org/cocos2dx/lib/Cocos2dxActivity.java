// Stand-in for the cocos2d-x engine's activity (the engine's Java side is served by no registry):
// in onCreate it makes the engine's view and shows it; it starts no engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
