// Stand-in for the Fyber SDK's InterstitialMediationAdapter: fills interstitials for the mediation adapter it was made with.
package com.fyber.ads.interstitials.mediation;

import com.fyber.mediation.MediationAdapter;

public abstract class InterstitialMediationAdapter {
    public final MediationAdapter mediationAdapter;

    protected InterstitialMediationAdapter(MediationAdapter mediationAdapter) {
        this.mediationAdapter = mediationAdapter;
    }
}
