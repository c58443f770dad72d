/*
 * Wraps the YuMe video-ad SDK in a lazily created singleton that also acts as the SDK's callback
 * interface. initYuMeSDK either passes an earlier successful init straight to PerkYumeAd or
 * configures a prefetching preroll and hands itself to the SDK. The SDK then reports back through
 * YuMeApp_EventListener, which records the init outcome in a static flag and forwards init and
 * completion results to PerkYumeAd when its streaming-mode flag is set. sdkIsAdAvailable and
 * displayAd query and play the prefetched ad, returning false when the SDK throws. Context and
 * screen-size requests from the SDK are answered from CommercialBreakSDKUtils.m_context.
 */
package com.obrorix.adsdks;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obrorix.CommercialBreakSDKUtils;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAdStatus;
import com.yume.android.sdk.YuMeAdViewInfo;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterface;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeSdkUsageMode;
import com.yume.android.sdk.YuMeStorageMode;

/**
 *YuMe SDK
 */
public class YuMeInterface implements YuMeAppInterface {

	/**
	 * Static, so it outlives any single call; only the INIT_SUCCESS and INIT_FAILED events change
	 * it, and initYuMeSDK reads it to skip a second SDK init.
	 */
	private static boolean m_bIsYumeInitSuccess = false;
	private static YuMeInterface yumeInterface = null;
	/**
	 * Reused as the output buffer each time YuMeApp_GetAdViewInfo reads the display size.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Assigned only by the constructor and only on API level 16 or higher; below that it stays
	 * null.
	 */
	private YuMeSDKInterface yumeSDK = null;

	private YuMeInterface() {

		// Reads the API level from the string SDK field, so level 16 or higher is required before
		// the SDK implementation is created.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 16) {
			if (yumeSDK == null)
				yumeSDK = new YuMeSDKInterfaceImpl();
		}
	}

	/**
	 * Synchronized so two threads making the first call together still get the same instance.
	 */
	public synchronized static YuMeInterface getYuMeInterface() {
		if (yumeInterface == null)
			yumeInterface = new YuMeInterface();
		return yumeInterface;
	}

	/**
	 * Throws so the singleton cannot be copied through clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void initYuMeSDK(String identifier, String url) {

		// Once init has succeeded the SDK is not initialised again; the stored result goes
		// straight to PerkYumeAd, the same call INIT_SUCCESS makes.
		if (m_bIsYumeInitSuccess) {
			if (PerkYumeAd.m_bIsFromStreamingMode) {
				PerkYumeAd.doInit(m_bIsYumeInitSuccess);
			}
			showInfo("PerkYumeAd.doInit");

		} else {
			try {

				// Requests a preroll block in prefetch mode, so the SDK downloads the ad ahead of
				// time into internal storage before anyone asks to show it.
				YuMeAdParams adParams = new YuMeAdParams();
				// Ads Server URL
				adParams.adServerUrl = url;
				adParams.domainId = identifier;
				adParams.storageSize = 10f;
				adParams.adTimeout = 8;
				adParams.videoTimeout = 8;
				adParams.eAdBlockType = YuMeAdBlockType.PREROLL;
				adParams.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
				adParams.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
				// Init completes asynchronously: the outcome arrives later in
				// YuMeApp_EventListener, and any exception thrown here leaves m_bIsYumeInitSuccess
				// unchanged.
				yumeSDK.YuMeSDK_Init(adParams, this);
			} catch (YuMeException e) {
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * True only when the SDK reports a prefetched ad; a thrown exception also yields false.
	 */
	public boolean sdkIsAdAvailable() {

		boolean bRetVal = false;
		try {
			bRetVal = yumeSDK.YuMeSDK_IsAdAvailable();
			if (!bRetVal) {
				showError("YuMeSDK_IsAdAvailable(): No Prefetched Ad Present.");
			}

		} catch (YuMeException e) {
			showError(e.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bRetVal;
	}

	/**
	 * True means the show call returned without throwing, not that playback finished; completion
	 * arrives later as AD_COMPLETED.
	 */
	public boolean displayAd(FrameLayout fLayout) {
		boolean retVal = false;
		try {
			yumeSDK.YuMeSDK_ShowAd(fLayout);
			retVal = true;
		} catch (YuMeException e) {
			showError(e.getMessage());
		} catch (Exception ex) {
		}
		return retVal;
	}

	@Override
	public void YuMeApp_EventListener(YuMeAdBlockType adBlockType,
			YuMeAdEvent yumeAdEvent, YuMeAdStatus adStatus) {

		// Only the two init outcomes and AD_COMPLETED reach PerkYumeAd, and only while its
		// streaming-mode flag is set; the other events just log.
		switch (yumeAdEvent) {
		case INIT_SUCCESS:
			showInfo("INIT_SUCCESS.");

			m_bIsYumeInitSuccess = true;

			if (PerkYumeAd.m_bIsFromStreamingMode) {
				PerkYumeAd.doInit(m_bIsYumeInitSuccess);
			}
			showInfo("PerkYumeAd.doInit");
			break;
		case INIT_FAILED:
			showError("INIT_FAILED.");

			// Cleared so the next initYuMeSDK call attempts SDK init again instead of reusing a
			// result.
			m_bIsYumeInitSuccess = false;

			if (PerkYumeAd.m_bIsFromStreamingMode) {
				PerkYumeAd.doInit(m_bIsYumeInitSuccess);
			}
			showInfo("PerkYumeAd.doInit");
			break;
		case AD_READY_TO_PLAY:
			showInfo("AD_READY_TO_PLAY.");

			break;
		case AD_NOT_READY:

			// An expired cached ad and a plain not-ready state differ only in the message; neither
			// is forwarded.
			if (adStatus == YuMeAdStatus.CACHED_AD_EXPIRED) {
				showInfo("CACHED_AD_EXPIRED.");
			} else {
				showInfo("AD_NOT_READY.");
			}
			showInfo("PerkYumeAd.doFinish 1");

			break;
		case AD_PLAYING:
			showInfo("AD_PLAYING.");
			break;
		case AD_COMPLETED:
			showInfo("AD_COMPLETED.");
			showInfo("PerkYumeAd.doFinish 2");

			if (PerkYumeAd.m_bIsFromStreamingMode) {
				// A completed ad is reported as success; a stopped ad produces no PerkYumeAd call.
				PerkYumeAd.doFinish(true);
			}
			break;
		case AD_STOPPED:
			showInfo("AD_STOPPED.");

			break;
		default:
			break;
		}
	}

	@Override
	public Context YuMeApp_GetActivityContext() {

		return getActivityContext();
	}

	@Override
	public Context YuMeApp_GetApplicationContext() {

		return getApplicationContext();
	}

	@Override
	public YuMeAdViewInfo YuMeApp_GetAdViewInfo() {
		// Stays null when no context is set; otherwise the ad view covers the whole default
		// display from the origin, e.g. a 1080x1920 screen gives width 1080, height 1920, left 0,
		// top 0.
		YuMeAdViewInfo adViewInfo = null;
		Context context = getApplicationContext();
		if (context != null) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			// Fill AdView Size
			adViewInfo = new YuMeAdViewInfo();
			adViewInfo.width = displayMetrics.widthPixels;
			adViewInfo.height = displayMetrics.heightPixels;
			adViewInfo.left = 0;
			adViewInfo.top = 0;
			adViewInfo.statusBarAndTitleBarHeight = PerkYumeAd.STATUS_BAR_AND_TITLE_BAR_HEIGHT;
		}
		return adViewInfo;
	}

	@Override
	public String YuMeApp_GetUpdatedQSParams() {
		// Supplies no updated query-string parameters.
		return null;
	}

	// --------------------------------------------------------------------------
	// returns the activity context
	// --------------------------------------------------------------------------
	public Context getActivityContext() {
		// Activity and application context are the same shared object, so
		// CommercialBreakSDKUtils.m_context must be set before the SDK calls back.
		return CommercialBreakSDKUtils.m_context;
	}

	public Context getApplicationContext() {
		return CommercialBreakSDKUtils.m_context;
	}

	public void showInfo(String infoMsg) {
	}

	public void showError(String errMsg) {
	}
}
