/*
 * Shows one AerServ interstitial and reports its outcome through the stored callback. startAd
 * saves the parent view and callback in static fields, then loadAerserv builds a config with an
 * event listener, creates the interstitial from it and shows it straight away. Each SDK event is
 * moved onto the shared activity's UI thread. There, completion and dismissal count as success and
 * failure counts as not, and finishAd kills the interstitial before calling back.
 */
package com.obrorix.adsdks;

import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;

import java.util.List;

public class PerkAerservAd {

	static RelativeLayout m_parentView;
    static AdSDKCallback m_callback;
    
    
	public static void startAd(RelativeLayout parentView, String identifier, AdSDKCallback callback) {
		m_parentView = parentView;
		m_callback = callback;
		loadAerserv(identifier);
	}
	
	private static void finishAd(final boolean success) {
		if(aerServInterstitial != null)
        	aerServInterstitial.kill();
		m_callback.onAdFinished(success);
	}
	
	/**
	 * Static so that finishAd, reached from the listener, can kill the same instance that
	 * loadAerserv created and showed.
	 */
	private static AerServInterstitial aerServInterstitial;

	private static void loadAerserv(String identifier) {
		AerServConfig config = new AerServConfig(CommercialBreakSDKUtils.m_context, identifier);

		// The listener is set on the config before the interstitial is built from it.
		config.setEventListener(new AerServEventListener() {
			@Override
			public void onAerServEvent(final AerServEvent event, List<Object> args) {
				CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {
					public void run() {
						switch (event) {
				        // Events not listed here are ignored, so the ad stays open until one of
				        // these three arrives.
				        case AD_COMPLETED:
				        	finishAd(true);
				            break;
				        case AD_DISMISSED:
				        	finishAd(true);
				            break;
				        case AD_FAILED:
				        	finishAd(false);
				            break;
				        default:
				            break;
						}
					}
				});
			}
		});
		aerServInterstitial = new AerServInterstitial(config);
		aerServInterstitial.show();
	}
	
}
