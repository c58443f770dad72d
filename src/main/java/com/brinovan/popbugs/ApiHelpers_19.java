/*
 * Puts the decor view into sticky immersive fullscreen, hiding the status and navigation bars
 * while laying content out behind them, and registers a listener that reapplies the same flags 500
 * ms after the system drops them.
 */
package com.brinovan.popbugs;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(19)
class ApiHelpers_19
{
	public static void setSystemUiVisibility(final View decorView)
	{
		decorView.setSystemUiVisibility
		(
		    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
		    View.SYSTEM_UI_FLAG_FULLSCREEN |
		    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		);

		Runnable reenterFullscreen = new Runnable()
		{
			@Override
			public void run()
			{
				decorView.setSystemUiVisibility
				(
				    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				    View.SYSTEM_UI_FLAG_FULLSCREEN |
				    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				);
			}
		};

		decorView.setOnSystemUiVisibilityChangeListener
		(
			new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Reapplies only when neither the immersive-sticky nor the hide-navigation bit
					// is reported; a visibility carrying just one of them, say HIDE_NAVIGATION
					// alone, leaves the mask nonzero and skips the reapply.
					if ((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0)
					{
						decorView.removeCallbacks(reenterFullscreen);
						decorView.postDelayed(reenterFullscreen, 500);
					}
				}
			}
		);
	}
}
