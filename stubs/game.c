/* Stand-in for the cocos2d-x engine's native library libgame.so: empty, so that System.loadLibrary("game") loads. */
