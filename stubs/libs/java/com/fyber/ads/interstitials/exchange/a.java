// Stand-in for the Fyber SDK's exchange interstitial adapter (obfuscated as "a"), made with the exchange mediation adapter.
package com.fyber.ads.interstitials.exchange;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;

public class a extends InterstitialMediationAdapter {
    public a(com.fyber.mediation.exchange.a mediationAdapter) {
        super(mediationAdapter);
    }
}
