/*
 * Exposes a script function that shows a run of rewarded video ads and relays the ad SDK's
 * callbacks back to scripts as posted calls. bindApi initialises the SDK and registers the
 * function; this object is the video callback for each request.
 */
package com.brinovan.popbugs;

import android.app.Activity;

import com.obrorix.CommercialBreakSDK;
import com.obrorix.adsdks.CommercialBreakSDKVideoCallback;

import java.util.HashMap;
import java.util.Map;

public class CommercialBreak implements CommercialBreakSDKVideoCallback {

	private final Activity activity;
	private final Game game;

	public CommercialBreak(Activity _activity, Game _game) {
		activity = _activity;
		game = _game;
	}

	public void bindApi() {
		CommercialBreakSDK.init(activity, "YOUR_COMMERCIAL_BREAK_APP_KEY", null);
		game.bindAsyncUiThreadedScriptCallback("commBreak.watchRewardedVideo", new Game.AsyncScriptFunction() {
			@Override
			public void run(Game game, Object[] args) {
				if (args.length < 1 || !(args[0] instanceof Number))
					throw new IllegalArgumentException("You must specify a number of ads");

				// Fractional counts truncate, so 2.7 requests at most 2 ads via max_ads.
				final int count = ((Number) args[0]).intValue();
				final Map<String, String> params = new HashMap<>();
				params.put("max_ads", String.valueOf(count));
				params.put("close_button", "true");
				params.put("show_countdown_screen", "true");
				CommercialBreakSDK.showVideoAd(activity, params, CommercialBreak.this);
			}
		});
	}
	@Override
	public void onCommercialBreakStart() {
		game.postScriptCall("advertising.onRewardedVideoReady", true);
	}

	@Override
	public void onCommercialBreakAdStart() {}

	@Override
	public void onCommercialBreakAdComplete() {}

	@Override
	public void onCommercialBreakComplete(int maxAds, int successAds) {
		// Scripts get the over notice first, then the count of ads that finished successfully.
		game.postScriptCall("advertising.onRewardedVideoOver");
		game.postScriptCall("advertising.onCommercialBreakComplete", successAds);
	}

}
