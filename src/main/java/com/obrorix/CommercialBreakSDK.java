package com.obrorix;

import android.app.Activity;
import android.content.Intent;

import com.obrorix.adsdks.CommercialBreakSDKVideoCallback;

import java.util.Map;

public class CommercialBreakSDK {
	
	/**
	 * Keeps the activity and app key for the ad classes. The third argument is not used.
	 */
	public static void init(Activity activity, String appKey, Object options) {
		CommercialBreakSDKUtils.m_context = activity;
		CommercialBreakSDKUtils.m_appKey = appKey;
	}
	
	/**
	 * Starts a commercial break. Each param ("max_ads", "show_countdown_screen", "close_button")
	 * goes into the intent as a string extra; a callback can't go in an Intent, so it is handed
	 * over in a static field and replaces that of any earlier break.
	 */
	public static void showVideoAd(Activity activity, Map<String, String> params, CommercialBreakSDKVideoCallback callback) {
		CommercialBreakSDKActivity.m_videoCallback = callback;
		Intent intent = new Intent(activity, CommercialBreakSDKActivity.class);
		for (Map.Entry<String, String> param : params.entrySet())
			intent.putExtra(param.getKey(), param.getValue());
		activity.startActivity(intent);
	}
}
