/*
 * Plays one LiveRail VPAID ad in a full-size AdView that is added to the parent while hidden.
 * startAd builds a Bundle of LR_ settings, copies them into a string map, registers six event
 * listeners by event name and calls initAd. AdLoaded makes the view visible and starts the ad on
 * the UI thread. AdVideoComplete ends with success and AdError with failure, each through
 * finishAd, which removes the view on the UI thread. The listeners for impression, stop and user
 * close do nothing.
 */
package com.obrorix.adsdks;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PerkLiverailAd {

	static RelativeLayout m_parentView;
    static AdSDKCallback m_callback;
    
	/**
	 * Static, and set to null by finishAd, so the AdLoaded handler checks it before showing
	 * anything.
	 */
	private static AdView adViewLiverail;
	
	@SuppressWarnings("deprecation")
	public static void startAd(RelativeLayout parentView, String identifier, String url, AdSDKCallback callback) {
		m_parentView = parentView;
		m_callback = callback;
		adViewLiverail = new AdView(CommercialBreakSDKUtils.m_context);
		adViewLiverail.setDebug(false);
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		parentView.addView(adViewLiverail, adViewLayoutParams);
		// Stays hidden until the AdLoaded handler makes it visible and starts the ad.
		adViewLiverail.setVisibility(View.GONE);
		
		//Convert the data to a Map<String, String>
		Map<String, String> parameters = new HashMap<String, String>();
		Bundle bundle = new Bundle();
		//Add the publisher ID
		bundle.putString("LR_PUBLISHER_ID", identifier);  
		//Optional verticals
		try {
			// The verticals entry is added only for a non-null, non-empty url; the publisher ID
			// and skin message are always present.
			if(url != null)
				if(url.length() > 0)
					bundle.putString("LR_VERTICALS", url);
		} catch (Exception e) {
			
		}
		//Custom message shown by the LiveRail ad skin
		bundle.putString("LR_LAYOUT_SKIN_MESSAGE", "Commercial Break Ads | {COUNTDOWN} seconds.");
		//Copy the LR_ entries into the parameter map
		if(bundle != null) {
		    // Only keys with the LR_ prefix reach the map, and every key put above has it. Each
		    // value is a String, so toString returns it as is.
		    Set<String> keys = bundle.keySet();
		    
		    for(String key : keys) {
		        if(key.startsWith("LR_")) {
		            parameters.put(key, bundle.get(key).toString());
		        }
		    }
		} 
		// The listeners are attached by event name before initAd starts the load.
		adViewLiverail.addEventListener("AdLoaded", onAdLoaded);
		adViewLiverail.addEventListener("AdImpression", onAdImpression);
		adViewLiverail.addEventListener("AdStopped", onAdStopped);
		adViewLiverail.addEventListener("AdError", onAdError);
		adViewLiverail.addEventListener("AdVideoComplete", onAdVideoComplete);
		adViewLiverail.addEventListener("AdUserClose", onAdUserClose);
		adViewLiverail.initAd(parameters);
	}
	
	/**
	 * Moved to the UI thread, where removeView also requests a new layout pass. The reference is
	 * nulled so a late AdLoaded finds no view.
	 */
	private static void finishAd(final boolean success) {
		CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_parentView != null && adViewLiverail != null)
					m_parentView.removeView(adViewLiverail);
				adViewLiverail = null;
				m_callback.onAdFinished(success);
			}
		});
	}	
	
	private static final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
					// The start runs only while the view still exists, so a load event after
					// finishAd does nothing.
					try {
					     //Show and start the ad
					     if (adViewLiverail != null) {
					    	 adViewLiverail.setVisibility(View.VISIBLE);
					    	 adViewLiverail.startAd();
		
					     }
					} catch (Exception e) {
					     e.printStackTrace();
					     // A failure to show or start the ad ends it as failed.
					     finishAd(false);
					}
		        }
		    });
		}
	};

	private static final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {

		}
	};	
	
	private static final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {

		}
	};	
	
	private static final VPAIDEventListener onAdVideoComplete = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			// Only the video-complete event ends the ad as a success.
			finishAd(true);
		}
	};	
	
	private static final VPAIDEventListener onAdUserClose = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			
			
		}
	};	
	
	private static final VPAIDEventListener onAdError = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			// Any reported ad error ends the ad as failed and removes the view.
			finishAd(false);
		}
	};	
}
