// Stand-in for the BrightRoll SDK's AdDelegate: the activity an ad shows in and the ad's events.
package com.brightroll.androidsdk;

import android.app.Activity;

public interface AdDelegate {
	Activity getAdActivity();
	void adFetched(Ad ad);
	void adFetchFailed(Ad ad);
	void adDismissed(Ad ad);
}
