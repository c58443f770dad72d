// Stand-in for the YuMe SDK's YuMeAppInterface: what the app gives the SDK (events, contexts,
// ad area, query string).
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {
	void YuMeApp_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, YuMeAdStatus adStatus);
	Context YuMeApp_GetActivityContext();
	Context YuMeApp_GetApplicationContext();
	YuMeAdViewInfo YuMeApp_GetAdViewInfo();
	String YuMeApp_GetUpdatedQSParams();
}
