// Stand-in for the engine's network helper, not the engine: init takes the activity.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNetwork {

	public static void init(Activity activity) {
	}
}
