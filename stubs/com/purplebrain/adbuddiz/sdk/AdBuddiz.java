/*
 * Stand-in for the AdBuddiz ad SDK, which no package registry serves. It holds only the calls
 * that ThinBTClient makes; it shows no ads and reaches no server: showAd only logs that an ad
 * would show.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public final class AdBuddiz {
	private static final String TAG = "AdBuddiz";
	private static AdBuddizLogLevel logLevel;

	public static void setLogLevel(AdBuddizLogLevel level) {
		logLevel = level;
	}

	public static void setPublisherKey(String publisherKey) {
	}

	/**
	 * cacheAds does nothing here; the real SDK preloads ads for later showAd calls.
	 */
	public static void cacheAds(Activity activity) {
	}

	public static void showAd(Activity activity) {
		if (logLevel == AdBuddizLogLevel.Info) Log.i(TAG, "an ad would show here (stand-in)");
	}

	public static void onDestroy() {
	}
}
