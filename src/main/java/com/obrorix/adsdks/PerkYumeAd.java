/*
 * Shows one YuMe ad through YuMeInterface. startAd stores the parent view and callback, then
 * starts SDK initialization with the identifier and placement ID. The public doInit and doFinish
 * report the init result and the ad's end. On a successful init, loadYuMe checks availability,
 * adds a full-size FrameLayout to the parent and starts a 50 ms timer. When the timer fires, the
 * ad is displayed in that frame on the UI thread. finishAd removes the frame and calls back.
 */
package com.obrorix.adsdks;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PerkYumeAd {

	public static boolean m_bIsFromStreamingMode;
	
	static RelativeLayout m_parentView;
    static AdSDKCallback m_callback;
    
    static FrameLayout fLayout = null; 
    static YuMeInterface yumeInterface;
    public static int STATUS_BAR_AND_TITLE_BAR_HEIGHT = 0;
    
    
	public static void startAd(RelativeLayout parentView, String identifier, String placementid, AdSDKCallback callback) {
		
		m_bIsFromStreamingMode = true;
	
		m_parentView = parentView;
		m_callback = callback;

	 	yumeInterface = YuMeInterface.getYuMeInterface();
	 	yumeInterface.initYuMeSDK(identifier,placementid);
        
	}
	
	private static void finishAd(boolean success) {
		Log.w(CommercialBreakSDKUtils.TAG, "YuMe finishAd");
		removeViewsFromLayout();
		m_callback.onAdFinished(success);
	}
	
	@SuppressWarnings("deprecation")
	private static void loadYuMe() {
		
		// If no ad is available, the ad ends as failed before any view is created.
		boolean isAdAvailable = yumeInterface.sdkIsAdAvailable();
		if (isAdAvailable) {
			// A new frame is created for each ad; the parameters make it fill the RelativeLayout
			// parent.
			fLayout = new FrameLayout(CommercialBreakSDKActivity.m_activity);
			if (fLayout != null) {
				ViewGroup.LayoutParams fLayoutParams = new RelativeLayout.LayoutParams( 
						RelativeLayout.LayoutParams.FILL_PARENT, 
						RelativeLayout.LayoutParams.FILL_PARENT );
	
				if (fLayoutParams != null) {
					fLayout.setLayoutParams(fLayoutParams);
				}
			}
	
			createDisplayView();
	
			startDelayTimer();
			
		}
		else {
			finishAd(false);
		}

	}
	
	
	public static void doFinish(boolean success) {
		finishAd(success);
	}

	/**
	 * Successful init leads to loadYuMe; failed init ends the ad as failed.
	 */
	public static void doInit(boolean success) {
		if (success) {
			Log.w(CommercialBreakSDKUtils.TAG, "YuMe doInit success");
			loadYuMe();
		} else {
			Log.w(CommercialBreakSDKUtils.TAG, "YuMe doInit fail");
			finishAd(false);
		}
	}

	private static void createDisplayView() {

		removeViewsFromLayout();
		addViewsToLayout();
	}
	

	private static void addViewsToLayout() {
		try {
			if(m_parentView != null) {
				m_parentView.addView(fLayout);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Exceptions are swallowed, so removal never stops finishAd from calling back.
	 */
	private static void removeViewsFromLayout() {
		try {
			if(m_parentView != null)
				m_parentView.removeView(fLayout);
		}
		catch(Exception e) {
			
		}
	}
	
	
	
	private static Timer delayTimer;
	private static void startDelayTimer() 
	{
		// Only one pending timer is allowed; a call while one is pending schedules nothing new.
		if (delayTimer == null)
		{
			int timeVal = 50;
			delayTimer = new Timer();
			delayTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					// Runs on the Timer's background thread, hence the hop to the UI thread
					// inside.
					onDelayTimerExpired();
				}
			}, timeVal);  
		}
	}

	static void stopDelayTimer()
	{
		if (delayTimer != null)
		{
			delayTimer.cancel();
			delayTimer = null;
		}
	}

	
	static void onDelayTimerExpired()
	{
		// Cancels and clears the timer first, so the next startDelayTimer can schedule again.
		stopDelayTimer();

		CommercialBreakSDKActivity.m_activity.runOnUiThread( displayAdOnUIThread );

	}
	
	
	private static Runnable displayAdOnUIThread = new Runnable() {
		public void run() {
			// If the check throws, display is still attempted. An exception from displayAd is
			// logged and ends the ad as failed.
			try {

				// Availability is checked again when the ad is displayed; if none is available,
				// the ad ends as failed.
				if (!yumeInterface.sdkIsAdAvailable()) {
					finishAd(false);
					return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				boolean bOk = yumeInterface.displayAd(fLayout);
				// A false result from displayAd ends the ad as failed; a true result leaves the
				// ending to doFinish.
				if (!bOk) {
					finishAd(false); 
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				finishAd(false);
			}
		}
	};
	
}
