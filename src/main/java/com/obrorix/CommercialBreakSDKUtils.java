package com.obrorix;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class CommercialBreakSDKUtils {
	
	public static final String TAG = "CommercialBreakSDK";
	
	public static final String kInHouseAd_API_URL = "https://api.commercialbreak.example/v1/inhouse_ad";
	
	/**
	 * The activity given to CommercialBreakSDK.init.
	 */
	public static Context m_context;
	
	static String m_appKey = "";
	
	public static String getAPIKey(Context context) {
		return m_appKey;
	}
	
	/**
	 * Maker, model and Android release, e.g. "Google Pixel 7 Android 14".
	 */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}
	
	/**
	 * API errors come as {"error":{"message":"..."}}. A body in any other form is logged as it is.
	 */
	public static void checkForCommonError(String _responseString) {
		try {
			Log.w(TAG, new JSONObject(_responseString).getJSONObject("error").getString("message"));
		} catch (Exception e) {
			Log.w(TAG, "API error: " + _responseString);
		}
	}
}
