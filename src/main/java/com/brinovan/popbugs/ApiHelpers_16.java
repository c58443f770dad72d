/*
 * Dims the system bars into low-profile mode with a stable layout, and installs a listener that
 * restores that dimming half a second after the system clears it.
 */
package com.brinovan.popbugs;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
class ApiHelpers_16
{
	public static void setSystemUiVisibility(final View decorView)
	{
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);

		Runnable redimButtons = new Runnable()
		{
			@Override
			public void run()
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		};

		decorView.setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Re-dims once the low-profile flag has been cleared, whether or not layout-stable is
					// still set.
					if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)
					{
						// Cancelling any pending run first means several quick visibility changes
						// leave only one re-dim queued, 500 ms after the latest.
						decorView.removeCallbacks(redimButtons);
						decorView.postDelayed(redimButtons, 500);
					}
				}
			}
		);
	}
}
