package com.prisario.yijie;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
