/*
 * The one-argument constructor passes false on; all other bodies are empty.
 */
package com.lorrono.lovelockscreen.util;

import android.content.Context;

/**
 * Stand-in for the interstitial ad helper: the ad service is not rebuilt here. No ad is ever
 * loaded, so show() shows nothing.
 */
public class AdMobInterstitialHelper {

	public AdMobInterstitialHelper(Context context) {
		this(context, false);
	}

	/**
	 * @param showWhenLoaded the real helper shows the ad as soon as it has loaded.
	 */
	public AdMobInterstitialHelper(Context context, boolean showWhenLoaded) {
	}

	public void load() {
	}

	public void show() {
	}
}
