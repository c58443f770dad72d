package com.obrorix.adsdks;

/**
 * Receives the progress of a commercial break shown by CommercialBreakSDK.showVideoAd. All calls
 * come on the UI thread.
 */
public interface CommercialBreakSDKVideoCallback {
	
	void onCommercialBreakStart();
	void onCommercialBreakAdStart();
	void onCommercialBreakAdComplete();
	void onCommercialBreakComplete(int maxAds, int successAds);
}
