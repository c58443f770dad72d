/*
 * Provides a system UI visibility helper that leaves the decor view unchanged.
 */
package com.brinovan.popbugs;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(11)
class ApiHelpers_11
{
	public static void setSystemUiVisibility(final View decorView)
	{
		// no-op
	}
}
