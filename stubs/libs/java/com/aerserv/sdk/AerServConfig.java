// Stand-in for the AerServ SDK's AerServConfig: the placement, listener and preload flag an
// interstitial is made with.
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {
	final Context context;
	final String placement;
	AerServEventListener listener;
	boolean preload;

	public AerServConfig(Context context, String placement) {
		this.context = context;
		this.placement = placement;
	}

	public AerServConfig setEventListener(AerServEventListener listener) {
		this.listener = listener;
		return this;
	}

	public AerServConfig setPreload(boolean preload) {
		this.preload = preload;
		return this;
	}
}
