/*
 * Fetches and shows one BrightRoll ad. Success is reported only when an ad was fetched and shown
 * before it was dismissed. startAd resets the completion flag and initializes RTB with the shared
 * activity. loadBrightRoll then sets a delegate, a placement ID and RTB flags before it fetches.
 * From then on the delegate callbacks drive the flow: a failed fetch reports false, and dismissal
 * reports the flag.
 */
package com.obrorix.adsdks;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.RTB;

public class PerkBrightRollAd {

	static RelativeLayout m_parentView;
    static AdSDKCallback m_callback;
    /**
     * Static, so it must be reset for each ad; startAd does this before fetching.
     */
    static boolean m_adCompleted = false; 
    
	public static void startAd(RelativeLayout parentView, String identifier, AdSDKCallback callback) {
		m_parentView = parentView;
		m_callback = callback;
		m_adCompleted = false; 
		RTB.init(CommercialBreakSDKActivity.m_activity);
		loadBrightRoll(identifier);
	}
	
	private static void finishAd(boolean success) {
		m_callback.onAdFinished(success);
	}	
	
	private static void loadBrightRoll(String identifier) {
		Ad brightRoll = new Ad();
		
		brightRoll.setDelegate(new AdDelegate() {

		    @Override
		    public Activity getAdActivity() {
		        return CommercialBreakSDKActivity.m_activity;
		    }
			
		    @Override
		    public void adFetched(Ad ad) {
		        ad.show();
		        // Set only after show, so a dismissal before any fetched ad is shown still reports
		        // false.
		        m_adCompleted = true;
		    }
		    
		    @Override
		    public void adFetchFailed(Ad ad) {
		        finishAd(false);
		    }
		    
		    @Override
		    public void adDismissed(Ad ad) {
		    	// Dismissal reports whether the ad was shown; it starts each ad as false.
		    	finishAd(m_adCompleted);
		    }
		});
		 
		try {
			// A non-numeric identifier throws NumberFormatException, which is only printed, and
			// the fetch still runs without this setting.
			brightRoll.setSitePlacementId(Integer.parseInt(identifier));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		RTB rtb = brightRoll.getRTB();
		rtb.setHasPrivacyPolicy(true);
		rtb.setPaid(false);
		 
		brightRoll.fetch();		
	}
}
