// Stand-in for the BrightRoll SDK's Ad: fetch asks the network for an ad (adFetched or
// adFetchFailed), show plays it in the delegate's activity and ends with adDismissed; events come
// on the main looper. Whether the network has an ad is the static fill flag; fetching needs
// RTB.init first.
package com.brightroll.androidsdk;

import android.os.Handler;
import android.os.Looper;

public class Ad {
	/** Whether the network has an ad to give; a run or test may turn it off. */
	public static volatile boolean fill = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final RTB rtb = new RTB();
	private AdDelegate delegate;
	private int sitePlacementId;
	private boolean fetched;

	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}

	public void setSitePlacementId(int sitePlacementId) {
		this.sitePlacementId = sitePlacementId;
	}

	public RTB getRTB() {
		return rtb;
	}

	public void fetch() {
		final boolean ok = fill && RTB.context != null;
		fetched = ok;
		handler.post(new Runnable() {
			public void run() {
				if (ok)
					delegate.adFetched(Ad.this);
				else
					delegate.adFetchFailed(Ad.this);
			}
		});
	}

	public void show() {
		if (!fetched || delegate.getAdActivity() == null)
			throw new IllegalStateException("No ad fetched to show");
		fetched = false;
		handler.post(new Runnable() {
			public void run() {
				delegate.adDismissed(Ad.this);
			}
		});
	}
}
