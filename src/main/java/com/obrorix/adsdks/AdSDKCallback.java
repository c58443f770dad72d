package com.obrorix.adsdks;

/**
 * Receives the outcome of one ad from an ad network class.
 */
public interface AdSDKCallback {
	
	void onAdFinished(boolean success);
}
