/*
 * Stores install sub-id and referrer strings in private shared preferences; c and d each overwrite
 * their own key and write asynchronously through apply.
 */
package com.fyber.reporters.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class a {

	private SharedPreferences preferences;

	public a(Context context) {
		// Both setters below write into this single "FyberPreferences" file.
		preferences = context.getSharedPreferences("FyberPreferences", Context.MODE_PRIVATE);
	}

	public final void c(final String subId) {
		preferences.edit().putString("InstallSubId", subId).apply();
	}

	public final void d(final String referrer) {
		preferences.edit().putString("InstallReferrer", referrer).apply();
	}
}
