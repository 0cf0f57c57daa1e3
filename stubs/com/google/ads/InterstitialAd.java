// Stand-in for the ad service's interstitial, which no registry here serves: no ad ever loads, so
// the listener is never called and nothing is shown.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Discards the listener; the library keeps it.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
