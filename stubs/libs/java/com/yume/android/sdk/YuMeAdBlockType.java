// Stand-in for the YuMe SDK's YuMeAdBlockType: where in the content an ad block plays.
package com.yume.android.sdk;

public enum YuMeAdBlockType {
	PREROLL
}
