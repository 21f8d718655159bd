/*
 * Stand-in for the ad service's banner size (stubs/: the ad service can't be had here).
 */
package com.google.android.gms.ads;

public final class AdSize {
	/** 50 dp high */
	public static final AdSize BANNER = new AdSize(50);

	private final int mHeight;

	private AdSize(int height) {
		mHeight = height;
	}

	public int getHeight() {
		return mHeight;
	}
}
