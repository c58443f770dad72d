// Stand-in for the YuMe SDK's YuMeAdStatus: the detail sent with an event.
package com.yume.android.sdk;

public enum YuMeAdStatus {
	NONE, CACHED_AD_EXPIRED
}
