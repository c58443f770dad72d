// Stand-in for the Tremor Video SDK's TremorAdStateListener: the events of loading and playing an ad.
package com.tremorvideo.sdk.android.videoad;

public interface TremorAdStateListener {
	void adReady(boolean success);
	void adStart();
	void adComplete(boolean success, int responseCode);
	void leftApp();
}
