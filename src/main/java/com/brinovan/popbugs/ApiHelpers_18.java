/*
 * Requests user portrait orientation, allowing normal or reverse portrait when the user permits
 * rotation.
 */
package com.brinovan.popbugs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;

@TargetApi(18)
class ApiHelpers_18
{
	public static void setScreenOrientationUserPortrait(final Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
	}
}
