// Stand-in for the cocos2d-x engine's activity, not the engine: it shows onCreateView()'s view, and
// as there is no GL thread here, runOnGLThread runs the task on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	/**
	 * Abstract here, unlike cocos2d-x, which supplies a default view.
	 */
	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
