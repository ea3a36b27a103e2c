// Stand-in for the engine's native helper, not the engine: init takes the activity.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {

	public static void init(Activity activity) {
	}
}
