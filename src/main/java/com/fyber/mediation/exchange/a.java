package com.fyber.mediation.exchange;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.MediationAdapter;

/**
 * Exchange mediation adapter implementation of the {@link com.fyber.mediation.MediationAdapter}.
 */
public final class a extends MediationAdapter {

	/**
	 * Built once with this adapter as its argument; every call to getInterstitialMediationAdapter
	 * returns this same instance.
	 */
	private com.fyber.ads.interstitials.exchange.a interstitialAdapter = new com.fyber.ads.interstitials.exchange.a(this);

	/**
	 * Returns the actual adapter that will fill the Interstitial
	 * @return {@link com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter}
	 */
	@Override
	public final InterstitialMediationAdapter getInterstitialMediationAdapter() {
		return interstitialAdapter;
	}

	/**
	 * There's no support for videos here
	 * @return null
	 */
	@Override
	public final RewardedVideoMediationAdapter<? extends MediationAdapter> getVideoMediationAdapter() {
		// Callers must handle null, because this adapter offers no rewarded video.
		return null;
	}
}
