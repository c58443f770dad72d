/*
 * Prefetches one BrightRoll ad and plays it on demand, keeping all state in static fields.
 * requestAd initialises RTB and fetches an Ad whose delegate stores it and marks it available. It
 * also restarts an hourly refetch timer. showAd plays the stored ad on
 * CommercialBreakSDKActivity's UI thread or reports failure at once. Dismissal calls finishAd with
 * m_adCompleted, which notifies the callback and fetches the next ad; m_bIsFromInit suppresses
 * reporting for fetch failures before showAd.
 */
package com.obrorix.adsdks.precaching;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.obrorix.adsdks.AdSDKCallback;
import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.RTB;

public class PerkBrightRollPreAd {
	static boolean m_bIsInProccess;
	static boolean m_bIsAdAvaiable;

	static RelativeLayout m_parentView;

	static String m_strIdentifier;

	static AdSDKCallback m_callback;
	static boolean m_bIsFromInit;

	static CountDownTimer m_countDownTimer;

	// Interstitial
	static Ad m_fetchedAd;
	/**
	 * Reset by showAd and set once show() returns without throwing; dismissal reports this value
	 * as the result.
	 */
	static boolean m_adCompleted = false;

	public static void showAd(RelativeLayout parentView, String identifier,
			AdSDKCallback callback) {
		
		m_adCompleted = false;
		m_bIsFromInit = false;

		m_strIdentifier = identifier;
		m_parentView = parentView;
		m_callback = callback;

		if (m_bIsAdAvaiable) {
			m_bIsAdAvaiable = false;

			// The ad is shown on the UI thread; an exception from show() is reported as failure
			// right away.
			CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					try {
						// Show the prefetched ad
						m_fetchedAd.show();
						m_adCompleted = true;
						
					} catch (Exception ex) {
						ex.printStackTrace();
						finishAd(false);
					}
				}
			});
		} else {
			finishAd(false);
		}
	}

	private static void finishAd(boolean success) {

		// During prefetch m_bIsFromInit is true, so a failed fetch neither calls back nor
		// refetches; only the hourly timer retries.
		if (!m_bIsFromInit) {
			if (m_callback != null) {
				m_callback.onAdFinished(success);
			}
			requestAd(m_strIdentifier);
		}

	}

	public static void requestAd(String identifier) {

		m_bIsInProccess = true;

		m_strIdentifier = identifier;
		m_bIsFromInit = true;

		// Initialize the RTB library
		RTB.init(CommercialBreakSDKUtils.m_context);

		// Request ad
		Ad ad = new Ad();
		ad.setDelegate(new AdDelegate() {

			@Override
			public Activity getAdActivity() {
				// The shared context must be an Activity for this cast.
				return (Activity) CommercialBreakSDKUtils.m_context;
			}

			@Override
			public void adFetched(Ad ad) {
				m_bIsInProccess = false;
				m_fetchedAd = ad;
				m_bIsAdAvaiable = true;
			}

			@Override
			public void adFetchFailed(Ad ad) {
				m_bIsInProccess = false;
				finishAd(false);
			}

			@Override
			public void adDismissed(Ad ad) {
				finishAd(m_adCompleted);
			}
		});
		try {
			// The identifier must be a decimal integer, e.g. "12345" becomes 12345; a non-numeric
			// one leaves the placement unset but the fetch still runs.
			ad.setSitePlacementId(Integer.parseInt(identifier));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		RTB rtb = ad.getRTB();

		rtb.setHasPrivacyPolicy(true);

		rtb.setPaid(false);

		// Fetch runs asynchronously; its result arrives in adFetched or adFetchFailed.
		ad.fetch();

		startTimer();
	}

	// Re-requests the ad every hour
	private static void startTimer() {

		stopTimer();

		// 3,600,000 ms is one hour; only onFinish acts, refetching and restarting the timer.
		m_countDownTimer = new CountDownTimer(
				3600000L,
				3600000L) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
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
