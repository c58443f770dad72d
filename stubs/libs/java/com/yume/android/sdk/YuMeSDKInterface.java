// Stand-in for the YuMe SDK's YuMeSDKInterface: the calls the app makes on the SDK.
package com.yume.android.sdk;

import android.widget.FrameLayout;

public interface YuMeSDKInterface {
	void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface appInterface) throws YuMeException;
	boolean YuMeSDK_IsAdAvailable() throws YuMeException;
	void YuMeSDK_ShowAd(FrameLayout adLayout) throws YuMeException;
}
