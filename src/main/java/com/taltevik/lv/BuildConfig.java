package com.taltevik.lv;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
