// Stand-in for the cocos2d-x engine's Lua bridge, not the engine: it stands for the game's Lua side
// and writes each call to the Android log under the tag "Lua", as name(value).
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	/**
	 * Void here; cocos2d-x's returns an int.
	 */
	public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i("Lua", luaFunctionName + "(" + value + ")");
	}
}
