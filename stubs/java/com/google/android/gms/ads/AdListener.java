/*
 * Stand-in for the ad service's listener (stubs/: the ad service can't be had here).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
