// Stand-in for the AerServ SDK's AerServInterstitial: loads an ad from the network (at once when
// the config preloads, else on show) and plays it, sending the SDK's events in order on the main
// looper. Whether the network has an ad is the static fill flag; kill stops all further events.
package com.aerserv.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class AerServInterstitial {
	/** Whether the network has an ad to give; a run or test may turn it off. */
	public static volatile boolean fill = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AerServConfig config;
	private boolean loaded, killed;

	public AerServInterstitial(AerServConfig config) {
		this.config = config;
		if (config.preload)
			load(AerServEvent.PRELOAD_READY);
	}

	private boolean load(AerServEvent readyEvent) {
		if (!fill) {
			send(AerServEvent.AD_FAILED);
			return false;
		}
		loaded = true;
		send(AerServEvent.AD_LOADED);
		if (readyEvent != null)
			send(readyEvent);
		return true;
	}

	public void show() {
		if (!config.preload && !load(null))
			return;
		if (!loaded) {
			send(AerServEvent.AD_FAILED);
			return;
		}
		loaded = false;
		send(AerServEvent.AD_IMPRESSION);
		send(AerServEvent.VIDEO_START);
		send(AerServEvent.AD_COMPLETED);
		send(AerServEvent.AD_DISMISSED);
	}

	public void kill() {
		killed = true;
	}

	private void send(final AerServEvent event) {
		handler.post(new Runnable() {
			public void run() {
				if (!killed && config.listener != null)
					config.listener.onAerServEvent(event, Collections.<Object>emptyList());
			}
		});
	}
}
