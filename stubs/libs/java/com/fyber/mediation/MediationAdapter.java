// Stand-in for the Fyber SDK's MediationAdapter: a mediated network's adapters for interstitials and videos.
package com.fyber.mediation;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;

public abstract class MediationAdapter {
    public abstract InterstitialMediationAdapter getInterstitialMediationAdapter();

    public abstract RewardedVideoMediationAdapter<? extends MediationAdapter> getVideoMediationAdapter();
}
