// Stand-in for the AerServ SDK's AerServEvent: the events an interstitial reports to its listener.
package com.aerserv.sdk;

public enum AerServEvent {
	AD_LOADED, PRELOAD_READY, AD_FAILED, AD_IMPRESSION, VIDEO_START, AD_CLICKED, AD_COMPLETED, AD_DISMISSED,
	VC_READY, VC_REWARDED
}
