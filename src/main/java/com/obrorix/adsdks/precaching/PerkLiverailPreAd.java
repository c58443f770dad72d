/*
 * Preloads a LiveRail VPAID AdView off-screen and plays it inside the caller's layout on demand,
 * keeping all state in static fields. requestAd creates a hidden AdView and copies the publisher
 * id, optional verticals and a skin message from a Bundle into the parameter map. It then
 * registers the shared listeners, starts loading and restarts an hourly reload timer; AdLoaded
 * marks the ad available. showAd attaches the view full-size to the parent and starts it on the UI
 * thread, or reports failure at once. AdVideoComplete and AdError reach finishAd, which detaches
 * the view and, only after showAd, notifies the callback and requests a fresh AdView.
 */
package com.obrorix.adsdks.precaching;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.obrorix.adsdks.AdSDKCallback;
import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PerkLiverailPreAd {
	static boolean m_bIsInProccess;
	static boolean m_bIsAdAvaiable;

	static RelativeLayout m_parentView;

	static String m_strIdentifier;
	static String m_strUrl;

	static AdSDKCallback m_callback;
	static boolean m_bIsFromInit;

	static CountDownTimer m_countDownTimer;

	// Interstitial
	private static AdView adViewLiverail = null;
	/**
	 * The listeners are static finals, so every AdView built by requestAd reports to the same
	 * handlers and static fields.
	 */
	private static final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {

			m_bIsInProccess = false;
			m_bIsAdAvaiable = true;
		}
	};

	private static final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {

		}
	};

	private static final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {

		}
	};

	private static final VPAIDEventListener onAdVideoComplete = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {
			finishAd(true);
		}
	};

	/**
	 * AdStopped and AdUserClose are registered but take no action, so a shown ad ends only through
	 * AdVideoComplete or AdError.
	 */
	private static final VPAIDEventListener onAdUserClose = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {
		}
	};

	/**
	 * During preload, m_bIsFromInit is true, so finishAd only detaches the view: there is no
	 * callback and no reload until the timer fires.
	 */
	private static final VPAIDEventListener onAdError = new VPAIDEventListener() {
		public void onEvent(VPAIDEvent event) {

			m_bIsInProccess = false;
			m_bIsAdAvaiable = false;
			finishAd(false);
		}
	};

	// ///Show Ad///////////////////////////
	public static void showAd(final RelativeLayout parentView, String identifier,
			String url, AdSDKCallback callback) {

		m_bIsFromInit = false;

		m_strIdentifier = identifier;
		m_strUrl = url;

		m_parentView = parentView;
		m_callback = callback;

		// The flag is cleared before playing, so a repeated showAd reports failure until the next
		// AdLoaded.
		if (m_bIsAdAvaiable) {
			m_bIsAdAvaiable = false;

			CommercialBreakSDKActivity.m_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (adViewLiverail != null) {
							// The ad fills the parent layout in both directions.
							RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							parentView.addView(adViewLiverail,
									adViewLayoutParams);

							// The view was created GONE in requestAd and must be made visible
							// before starting.
							adViewLiverail.setVisibility(View.VISIBLE);
							adViewLiverail.startAd();
						}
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

	public static void requestAd(String identifier, String url) {

		m_bIsInProccess = true;
		// Cleared so a showAd that arrives while the new view loads reports failure instead of
		// starting an unloaded view.
		m_bIsAdAvaiable = false;
		m_bIsFromInit = true;

		m_strIdentifier = identifier;
		m_strUrl = url;

		// A new AdView on each request; the old reference is dropped.
		adViewLiverail = new AdView(CommercialBreakSDKUtils.m_context);
		adViewLiverail.setDebug(false);
		adViewLiverail.setVisibility(View.GONE);

		Map<String, String> parameters = new HashMap<String, String>();

		Bundle bundle = new Bundle();
		bundle.putString("LR_PUBLISHER_ID", identifier);

		try {
			// Verticals are added only for a non-empty url; e.g. a null url leaves just
			// LR_PUBLISHER_ID and LR_LAYOUT_SKIN_MESSAGE.
			if (url != null && url.length() > 0) {
				bundle.putString("LR_VERTICALS", url);
			}
		} catch (Exception ex) {
		}
		bundle.putString("LR_LAYOUT_SKIN_MESSAGE",
				"Commercial Break Ads | {COUNTDOWN} seconds.");

		if (bundle != null) {
			// Only LR_-prefixed keys are copied, and all keys put above carry that prefix, so the
			// map gets two or three entries.
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				if (key.startsWith("LR_")) {
					parameters.put(key, bundle.get(key).toString());
				}
			}
		}

		adViewLiverail.addEventListener("AdLoaded", onAdLoaded);
		adViewLiverail.addEventListener("AdImpression", onAdImpression);
		adViewLiverail.addEventListener("AdStopped", onAdStopped);
		adViewLiverail.addEventListener("AdError", onAdError);
		adViewLiverail.addEventListener("AdVideoComplete", onAdVideoComplete);
		adViewLiverail.addEventListener("AdUserClose", onAdUserClose);
		// Loading starts here; AdLoaded or AdError arrives later through the listeners.
		adViewLiverail.initAd(parameters);

		startTimer();
	}

	///////////////////Finish ///////////////
	
	private static void finishAd(boolean success) {
		// The view is detached from the parent whether or not the result is reported.
		if(m_parentView != null && adViewLiverail != null){
			m_parentView.removeViewInLayout(adViewLiverail);	
		}

		if (!m_bIsFromInit) {
			// The reference is cleared before requestAd builds the next view; m_callback must be
			// non-null here.
			adViewLiverail = null;
			m_callback.onAdFinished(success);
			requestAd(m_strIdentifier, m_strUrl);
		}
	}

	// Re-requests the ad every hour
	private static void startTimer() {

		stopTimer();

		// 3,600,000 ms is one hour; only onFinish acts, building a new AdView with the stored
		// identifier and url.
		m_countDownTimer = new CountDownTimer(
				3600000L,
				3600000L) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				requestAd(m_strIdentifier, m_strUrl);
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
