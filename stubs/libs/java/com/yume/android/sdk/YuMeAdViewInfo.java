// Stand-in for the YuMe SDK's YuMeAdViewInfo: the screen area the app gives an ad.
package com.yume.android.sdk;

public class YuMeAdViewInfo {
	public int width;
	public int height;
	public int left;
	public int top;
	public int statusBarAndTitleBarHeight;
}
