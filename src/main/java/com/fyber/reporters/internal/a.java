package com.fyber.reporters.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class a {

	private SharedPreferences a;

	public a(Context context) {
		// Mode 0 is MODE_PRIVATE. Both setters below write into this single "FyberPreferences"
		// file.
		a = context.getSharedPreferences("FyberPreferences", 0);
	}

	public final void c(final String subId) {
		// apply() writes in the background and reports no failure.
		a.edit().putString("InstallSubId", subId).apply();
	}

	public final void d(final String referrer) {
		a.edit().putString("InstallReferrer", referrer).apply();
	}
}
