// Stand-in for the BrightRoll SDK's RTB: the library's init and an ad's bidding settings.
package com.brightroll.androidsdk;

import android.content.Context;

public class RTB {
	static Context context;
	boolean hasPrivacyPolicy, paid;

	public static void init(Context context) {
		RTB.context = context;
	}

	public void setHasPrivacyPolicy(boolean hasPrivacyPolicy) {
		this.hasPrivacyPolicy = hasPrivacyPolicy;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
