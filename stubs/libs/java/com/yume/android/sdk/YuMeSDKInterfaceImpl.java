// Stand-in for the YuMe SDK's YuMeSDKInterfaceImpl: init checks the params and sends INIT_SUCCESS
// then AD_READY_TO_PLAY (or AD_NOT_READY); an ad is available while the network has one (the
// static fill flag); ShowAd plays it in the given layout (AD_PLAYING, AD_COMPLETED). Events go to
// the app interface on the main looper; calls before init, or ShowAd with no ad, throw.
package com.yume.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class YuMeSDKInterfaceImpl implements YuMeSDKInterface {
	/** Whether the network has an ad to give; a run or test may turn it off. */
	public static volatile boolean fill = true;

	private YuMeAppInterface app;
	private YuMeAdParams params;

	public void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface appInterface) throws YuMeException {
		if (adParams == null || adParams.domainId == null || appInterface == null)
			throw new YuMeException("Invalid init params");
		params = adParams;
		app = appInterface;
		send(YuMeAdEvent.INIT_SUCCESS);
		send(fill ? YuMeAdEvent.AD_READY_TO_PLAY : YuMeAdEvent.AD_NOT_READY);
	}

	public boolean YuMeSDK_IsAdAvailable() throws YuMeException {
		if (app == null)
			throw new YuMeException("SDK not initialised");
		return fill;
	}

	public void YuMeSDK_ShowAd(FrameLayout adLayout) throws YuMeException {
		if (!YuMeSDK_IsAdAvailable())
			throw new YuMeException("No ad to show");
		if (adLayout == null)
			throw new YuMeException("No ad layout");
		send(YuMeAdEvent.AD_PLAYING);
		send(YuMeAdEvent.AD_COMPLETED);
	}

	private void send(final YuMeAdEvent event) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				app.YuMeApp_EventListener(params.eAdBlockType, event, YuMeAdStatus.NONE);
			}
		});
	}
}
