/*
 * Loads and shows one Tremor video ad and reports the result once. startAd installs a state
 * listener, initializes the SDK with the identifier and loads an ad. When the ad is ready, the
 * listener shows it on the UI thread, and completion reports the SDK's success flag. Each failure
 * path calls finishAd(false). finishAd clears the callback after the first call, so later events
 * report nothing until the next startAd.
 */
package com.obrorix.adsdks;

import android.util.Log;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.tremorvideo.sdk.android.videoad.TremorAdStateListener;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

public class PerkTremorAd {

	static RelativeLayout m_parentView;
    static AdSDKCallback m_callback;
    
	public static void startAd(RelativeLayout parentView, String identifier, String placementid, AdSDKCallback callback ) {
		
		m_parentView = parentView;
		m_callback = callback;

		Log.w(CommercialBreakSDKUtils.TAG,  "Tremor Init");

		// The listener is installed before initialize and loadAd, so the ready and complete events
		// for this load reach it.
		TremorVideo.setAdStateListener(new TremorAdStateListener() {

			@Override
			public void leftApp() {
				Log.w(CommercialBreakSDKUtils.TAG,  "leftApp");
			}

			@Override
			public void adStart() {
				Log.w(CommercialBreakSDKUtils.TAG,  "adStart");
			}
			
		    public void adReady(boolean success)
		    {
		    	
		    	Log.w(CommercialBreakSDKUtils.TAG,  "adReady");
		    	
		    	// The ad is shown only when the SDK reports it ready; otherwise the ad ends as
		    	// failed at once.
		    	if (success) {

					CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								// A false return or an exception from showAd ends the ad as
								// failed.
								if (!TremorVideo.showAd(CommercialBreakSDKActivity.m_activity, 0xbeef)) {
									Log.w(CommercialBreakSDKUtils.TAG,  "adReady1");
									finishAd(false);
								}
							}
							catch (Exception e) {
								Log.w(CommercialBreakSDKUtils.TAG,  "adReady2");
								finishAd(false);
							}
						}
					});
		    		
		    	}
		    	else {
		    		
		    		Log.w(CommercialBreakSDKUtils.TAG,  "adReady3");
		    		finishAd(false);
		    		
		    	}
		    }

			@Override
			public void adComplete(boolean localSuccess, int arg1) {
				Log.w(CommercialBreakSDKUtils.TAG,  "adComplete");
				// The SDK's own success flag is passed through unchanged.
				finishAd(localSuccess);
			}
			
			
		});
		
		TremorVideo.initialize(CommercialBreakSDKActivity.m_activity, identifier);
        
		try {
	        TremorVideo.loadAd();

		}
		catch(Exception e) {
			Log.w(CommercialBreakSDKUtils.TAG,  "load ad exception: " + e.getMessage());
			finishAd(false);
		}
	}
	
	private static void finishAd(boolean success) {
	    // Calls back once and then clears the callback, so a second report, such as adComplete
	    // after a failed show, is dropped.
	    if(m_callback != null) {
			m_callback.onAdFinished(success);
	        m_callback = null;
	    }
	}	    
	
}
