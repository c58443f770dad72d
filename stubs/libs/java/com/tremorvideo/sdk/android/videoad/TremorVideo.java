// Stand-in for the Tremor Video SDK's TremorVideo: initialize with an app id, loadAd asks the
// network for an ad (adReady), showAd plays a loaded one (adStart, adComplete) or answers false;
// events go to the listener set at the time, on the main looper. Whether the network has an ad is
// the static fill flag; loadAd before initialize throws.
package com.tremorvideo.sdk.android.videoad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TremorVideo {
	/** Whether the network has an ad to give; a run or test may turn it off. */
	public static volatile boolean fill = true;

	private static TremorAdStateListener listener;
	private static Context context;
	private static String appId;
	private static boolean adLoaded;

	public static void setAdStateListener(TremorAdStateListener listener) {
		TremorVideo.listener = listener;
	}

	public static void initialize(Context context, String appId) {
		TremorVideo.context = context;
		TremorVideo.appId = appId;
	}

	public static void loadAd() {
		if (context == null)
			throw new IllegalStateException("TremorVideo.initialize was not called");
		final boolean ready = adLoaded = fill;
		post(new Runnable() {
			public void run() {
				listener.adReady(ready);
			}
		});
	}

	public static boolean showAd(Activity activity, int requestCode) {
		if (!adLoaded)
			return false;
		adLoaded = false;
		post(new Runnable() {
			public void run() {
				listener.adStart();
			}
		});
		post(new Runnable() {
			public void run() {
				listener.adComplete(true, 0);
			}
		});
		return true;
	}

	private static void post(Runnable event) {
		new Handler(Looper.getMainLooper()).post(event);
	}
}
