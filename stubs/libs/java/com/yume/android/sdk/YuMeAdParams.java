// Stand-in for the YuMe SDK's YuMeAdParams: the settings the SDK is initialised with.
package com.yume.android.sdk;

public class YuMeAdParams {
	public String adServerUrl;
	public String domainId;
	public float storageSize;
	public int adTimeout;
	public int videoTimeout;
	public YuMeAdBlockType eAdBlockType;
	public YuMeSdkUsageMode eSdkUsageMode;
	public YuMeStorageMode eStorageMode;
}
