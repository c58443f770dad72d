// Stand-in for the LiveRail SDK's AdView: the view a VPAID ad plays in. initAd asks the network
// for an ad (AdLoaded or AdError), startAd plays it (AdStarted, AdImpression, AdVideoStart,
// AdVideoComplete, AdStopped); events go to the listeners of their type on the main looper.
// Whether the network has an ad is the static fill flag; an ad needs LR_PUBLISHER_ID.
package com.liverail.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends View {
	/** Whether the network has an ad to give; a run or test may turn it off. */
	public static volatile boolean fill = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<>();
	private boolean debug, loaded;

	public AdView(Context context) {
		super(context);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void addEventListener(String type, VPAIDEventListener listener) {
		if (!listeners.containsKey(type))
			listeners.put(type, new ArrayList<VPAIDEventListener>());
		listeners.get(type).add(listener);
	}

	public void initAd(Map<String, String> parameters) {
		loaded = fill && parameters.get("LR_PUBLISHER_ID") != null;
		dispatch(loaded ? "AdLoaded" : "AdError");
	}

	public void startAd() {
		if (!loaded) {
			dispatch("AdError");
			return;
		}
		loaded = false;
		for (String type : new String[] { "AdStarted", "AdImpression", "AdVideoStart", "AdVideoComplete", "AdStopped" })
			dispatch(type);
	}

	private void dispatch(final String type) {
		handler.post(new Runnable() {
			public void run() {
				if (listeners.containsKey(type))
					for (VPAIDEventListener listener : new ArrayList<>(listeners.get(type)))
						listener.onEvent(new VPAIDEvent(type));
			}
		});
	}
}
