/*
 * Preloads one Tremor video ad ahead of time and plays it on demand, reporting the result once to
 * a caller's AdSDKCallback. requestAd registers the state listener, starts loading and restarts a
 * one-hour timer that repeats the request. adReady marks the ad available, and showAd consumes
 * that flag to play it. Failures and adComplete go through finishAd, which reports only when a
 * showAd is waiting and then preloads the next ad. All state is static and shared across calls, so
 * a second showAd before the first finishes replaces the stored callback.
 */
package com.obrorix.adsdks.precaching;

import android.os.CountDownTimer;
import android.util.Log;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.obrorix.adsdks.AdSDKCallback;
import com.tremorvideo.sdk.android.videoad.TremorAdStateListener;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

public class PerkTremorPreAd {
	
	/**
	 * True from requestAd until the listener reports adReady or adComplete, or loading throws;
	 * finishAd skips a new preload while it is set.
	 */
	static boolean m_bIsInProccess = false;
	static boolean m_bIsFromInit = false;
	/**
	 * Set by adReady(true) and cleared by showAd before playing, so each loaded ad is shown at
	 * most once.
	 */
	static boolean m_bIsAdAvaiable = false;
	
	
	static String m_strIdentifier;
	static String m_strUrl;
	
	static AdSDKCallback m_callback;
	static CountDownTimer m_countDownTimer;
	
	public static void showAd(String strIdentifier, String strUrl, AdSDKCallback callback) {
		
		
		
		m_strIdentifier = strIdentifier;
		m_strUrl = strUrl;
		m_callback = callback;
		// False means the next finishAd reports to the callback and then preloads another ad,
		// unless one is still loading. While it is true, finishAd does nothing.
		m_bIsFromInit = false;
		
		// Without a ready ad the caller gets false at once, and finishAd starts a new preload.
		if (m_bIsAdAvaiable) {
			m_bIsAdAvaiable = false;
			CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean bExist = TremorVideo.showAd(CommercialBreakSDKActivity.m_activity, 0xBEEF);
						// A false return means nothing could be shown, so the caller gets false
						// rather than waiting for adComplete.
						if (!bExist) {
							Log.w(CommercialBreakSDKUtils.TAG, "adReady1");
							finishAd(false);
						}	
					} catch (Exception e) {
						Log.w(CommercialBreakSDKUtils.TAG, "adReady2");
						finishAd(false);
					}
				}
			});
			
			
		} else {
			finishAd(false);
		}
	}

	public static void requestAd(final String strIdentifier, final String strUrl) {
		
		m_bIsInProccess = true;
		m_strIdentifier = strIdentifier;
		m_strUrl = strUrl;
		// Set here so that a preload failure, such as the loadAd exception below, is not reported
		// to a caller that has not asked to show.
		m_bIsFromInit = true;
		
		Log.w(CommercialBreakSDKUtils.TAG, "Tremor Init");
		TremorVideo.setAdStateListener(new TremorAdStateListener(){
		
			public void leftApp() {
				Log.w(CommercialBreakSDKUtils.TAG, "leftApp");
			}

			public void adStart() {
				Log.w(CommercialBreakSDKUtils.TAG, "adStart");
			}

			public void adReady(boolean bExist) {
				m_bIsInProccess = false;
				Log.w(CommercialBreakSDKUtils.TAG, "adReady");
				if (bExist) {
					m_bIsAdAvaiable = true;
				} else {
					// When a showAd is pending, its caller gets false; during a plain preload
					// finishAd ignores this.
					Log.w(CommercialBreakSDKUtils.TAG, "adReady3");
					finishAd(false);
				}
			}

			public void adComplete(boolean bFinished, int nRewardAmount) {
				m_bIsInProccess = false;
				Log.w(CommercialBreakSDKUtils.TAG, "adComplete");
				// bFinished goes straight to the callback; nRewardAmount is not used.
				finishAd(bFinished);
			}

		});
		TremorVideo.initialize(CommercialBreakSDKUtils.m_context, strIdentifier);
		try {
			TremorVideo.loadAd();
		} catch (Exception e) {
			Log.w(CommercialBreakSDKUtils.TAG, "load ad exception: " + e.getMessage());
			m_bIsInProccess = false;
			finishAd(false);
		}
		// The timer is restarted on every request, so only the latest request schedules a refresh.
		startTimer();
	}
	
	private static void finishAd(boolean bFinished) {
		if (!m_bIsFromInit) {
			if (m_callback != null) {
				m_callback.onAdFinished(bFinished);
				m_callback = null;
			}
			// Every reported finish preloads the next ad, which sets m_bIsFromInit back to true,
			// unless a preload is still loading.
			if (!m_bIsInProccess)
				requestAd(m_strIdentifier, m_strUrl);
		}
	}
	
	private static void startTimer() {
		// Cancels the earlier timer first so that repeated requestAd calls leave only one refresh
		// pending.
		stopTimer();
		// NOTE: Request a fresh ad after 1 hour.
		m_countDownTimer = new CountDownTimer(60 * 60000, 60 * 60000) {
		
    		public void onTick(long millisUntilFinished) {

    		}

    		public void onFinish() {
    			requestAd(m_strIdentifier, m_strUrl);
    		}
		};
		m_countDownTimer.start();
	}
	
	private static void stopTimer() {
		try {
			if (m_countDownTimer != null) {
				m_countDownTimer.cancel();
			}
		} catch (Exception e) {
			
		}
		
	}
	
}
