/*
 * Preloads one AerServ interstitial and shows it on demand, keeping all state in static fields.
 * requestAd builds a preloading interstitial whose listener marks the ad available on
 * PRELOAD_READY and calls finishAd on completion, dismissal or failure. It also restarts an hourly
 * timer that requests again. showAd either shows the preloaded ad or reports failure at once;
 * finishAd then notifies the caller and immediately requests the next ad. m_bIsFromInit separates
 * preload-phase events, which are not reported, from those after showAd.
 */
package com.obrorix.adsdks.precaching;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.obrorix.CommercialBreakSDKUtils;
import com.obrorix.adsdks.AdSDKCallback;

import java.util.List;

public class PerkAerservPreAd {
	/**
	 * Set by requestAd and cleared on AD_LOADED, PRELOAD_READY or VC_READY; this class never reads
	 * it.
	 */
	static boolean m_bIsInProccess;
	static boolean m_bIsAdAvaiable;

	static RelativeLayout m_parentView;

	static String m_strIdentifier;

	static AdSDKCallback m_callback;
	/**
	 * True from requestAd until showAd; while true, finishAd does nothing, so a preload failure
	 * gives no callback and the next attempt comes from the hourly timer.
	 */
	static boolean m_bIsFromInit;

	static CountDownTimer m_countDownTimer;

	// Interstitial
	private static AerServInterstitial aerServInterstitial = null;

	public static void showAd(RelativeLayout parentView, String identifier,
			AdSDKCallback callback) {

		m_bIsFromInit = false;

		m_parentView = parentView;
		m_callback = callback;
		m_strIdentifier = identifier;

		// The flag is cleared before showing, so a second showAd before the next PRELOAD_READY
		// reports failure instead of reshowing.
		if (m_bIsAdAvaiable) {
			m_bIsAdAvaiable = false;
			aerServInterstitial.show();
		} else {
			finishAd(false);
		}
	}

	private static void finishAd(boolean success) {

		// If both AD_COMPLETED and AD_DISMISSED arrive, the first calls requestAd, which sets
		// m_bIsFromInit back to true, so the second is ignored and the callback fires once.
		if (!m_bIsFromInit) {

			if (aerServInterstitial != null) {
				// The shown interstitial is killed here; requestAd then builds a new one.
				aerServInterstitial.kill();
			}
			if (m_callback != null) {
				m_callback.onAdFinished(success);
			}
			requestAd(m_strIdentifier);
		}

	}

	public static void requestAd(String identifier) {

		m_bIsInProccess = true;
		m_bIsFromInit = true;

		m_strIdentifier = identifier;

		// Configure the Ad using class AerServConfig
		final AerServConfig config = new AerServConfig(
				CommercialBreakSDKUtils.m_context, identifier)
				.setPreload(true);

		// One new listener per request; it reads and writes the same static fields as showAd and
		// finishAd.
		config.setEventListener(new AerServEventListener() {
			@Override
			public void onAerServEvent(AerServEvent event, List<Object> args) {
				// Handle the AdEvent

				switch (event) {
				case AD_LOADED: {
					m_bIsInProccess = false;
					Log.w(CommercialBreakSDKUtils.TAG,"AD_LOADED");
					break;
				}

				case AD_COMPLETED: {
					Log.w(CommercialBreakSDKUtils.TAG,"AD_COMPLETED");
					finishAd(true);
					break;
				}

				case AD_IMPRESSION: {
					Log.w(CommercialBreakSDKUtils.TAG,"AD_IMPRESSION");
					break;
				}

				case AD_CLICKED: {
					Log.w(CommercialBreakSDKUtils.TAG,"AD_CLICKED");
					break;
				}

				case AD_DISMISSED: {
					Log.w(CommercialBreakSDKUtils.TAG,"AD_DISMISSED");
					finishAd(true);
					break;
				}

				case AD_FAILED: {
					Log.w(CommercialBreakSDKUtils.TAG,"AD_FAILED");
					finishAd(false);
					break;
				}

				case VIDEO_START: {
					Log.w(CommercialBreakSDKUtils.TAG,"VIDEO_START");
					break;
				}

				// The only event that marks an ad as ready for showAd.
				case PRELOAD_READY: {
					Log.w(CommercialBreakSDKUtils.TAG,"PRELOAD_READY");
					m_bIsInProccess = false;
					m_bIsAdAvaiable = true;
					break;
				}

				case VC_READY: {
					Log.w(CommercialBreakSDKUtils.TAG,"VC_READY");
					m_bIsInProccess = false;
					break;

				}

				case VC_REWARDED: {
					Log.w(CommercialBreakSDKUtils.TAG,"VC_REWARDED");
					break;
				}

				}

			}
		});

		// The previous interstitial is killed before the reference is replaced.
		if (aerServInterstitial != null)
			aerServInterstitial.kill();
		aerServInterstitial = new AerServInterstitial(config);

		// Every request, including those after finishAd, restarts the hour from zero.
		startTimer();
	}

	// Re-requests the ad every hour
	private static void startTimer() {

		stopTimer();

		// 3,600,000 ms is one hour; onTick does nothing and only onFinish acts.
		m_countDownTimer = new CountDownTimer(
				3600000L,
				3600000L) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				// Replaces the preloaded interstitial even if one is still waiting, and starts the
				// next hour.
				requestAd(m_strIdentifier);
			}
		}.start();
	}

	private static void stopTimer() {
		try {
			if (m_countDownTimer != null) {
				m_countDownTimer.cancel();
			}
		} catch (Exception ex) {

		}
	}
}
