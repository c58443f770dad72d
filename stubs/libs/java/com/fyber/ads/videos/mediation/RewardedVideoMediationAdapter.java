// Stand-in for the Fyber SDK's RewardedVideoMediationAdapter: fills rewarded videos for a mediation adapter.
package com.fyber.ads.videos.mediation;

import com.fyber.mediation.MediationAdapter;

public abstract class RewardedVideoMediationAdapter<V extends MediationAdapter> {
}
