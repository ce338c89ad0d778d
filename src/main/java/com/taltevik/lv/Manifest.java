package com.taltevik.lv;

/**
 * Must match the permission name declared in AndroidManifest.xml.
 */
public final class Manifest {
	public static final class permission {
		public static final String WRITE="com.taltevik.lv.permission.WRITE";
	}
}
