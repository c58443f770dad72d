/*
 * Reports purchases and gameplay events to an app events logger created for the given activity.
 * bindApi registers four script functions; each validates its four arguments, rejecting short or
 * mistyped lists with IllegalArgumentException, packs the string and float details into a Bundle,
 * and logs the numeric score or currency amount as the event's value to sum. logPurchase is called
 * directly with store SKU details.
 */
package com.brinovan.popbugs;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalyticsClient
{
	private final AppEventsLogger logger;

	public FacebookAnalyticsClient(Activity activity)
	{
		this.logger = AppEventsLogger.newLogger(activity);
	}

	public void logPurchase(SkuDetails details)
	{
		// Price arrives in micro-units and is divided by one million, e.g. 990000 becomes 0.99, in
		// the SKU's own currency code.
		this.logger.logPurchase
		(
		    BigDecimal.valueOf(details.getPriceAmountMicros() / 1000000.0),
		    Currency.getInstance(details.getCurrencyCode())
		);

		Util.logd("FacebookAnalytics", "Logging purchase of " + details.getProductId());
	}

	public void bindApi(Game game)
	{
		game.bindAsyncUiThreadedScriptCallback
		(
			"fbAppEvents.levelWin", new Game.AsyncScriptFunction()
			{
				@Override
				public void run(Game game, Object[] args)
				{
					// Expected order is world, level, score, time; arguments beyond the fourth are
					// ignored.
					if (args.length < 4 || !(args[0] instanceof String) || !(args[1] instanceof String) || !(args[2] instanceof Number) || !(args[3] instanceof Number))
						throw new IllegalArgumentException("fbAppEvents.levelWin() needs world, level, scoreEarned, timeElapsed");

					final String world = ((String)args[0]);
					final String level = ((String)args[1]);
					// Numbers are narrowed here: a score of 12.9 logs as 12, while the time keeps
					// its fraction as a float.
					final int scoreEarned = ((Number)args[2]).intValue();
					final float elapsedTime = ((Number)args[3]).floatValue();

					Bundle parameters = new Bundle();
					parameters.putString("world", world);
					parameters.putString("level", level);
					parameters.putFloat("elapsedTime", elapsedTime);

					// The score is the summed value, so it is not duplicated in the parameter
					// bundle.
					logger.logEvent("levelWin", scoreEarned, parameters);
				}
			}
		);

		game.bindAsyncUiThreadedScriptCallback
		(
			"fbAppEvents.levelFail", new Game.AsyncScriptFunction()
			{
				@Override
				public void run(Game game, Object[] args)
				{
					// Same argument layout and Bundle shape as levelWin, so both events can be
					// compared by world and level.
					if (args.length < 4 || !(args[0] instanceof String) || !(args[1] instanceof String) || !(args[2] instanceof Number) || !(args[3] instanceof Number))
						throw new IllegalArgumentException("fbAppEvents.levelFail() needs world, level, scoreEarned, timeElapsed");

					final String world = ((String)args[0]);
					final String level = ((String)args[1]);
					final int scoreEarned = ((Number)args[2]).intValue();
					final float elapsedTime = ((Number)args[3]).floatValue();

					Bundle parameters = new Bundle();
					parameters.putString("world", world);
					parameters.putString("level", level);
					parameters.putFloat("elapsedTime", elapsedTime);

					logger.logEvent("levelFail", scoreEarned, parameters);
				}
			}
		);

		game.bindAsyncUiThreadedScriptCallback
		(
			"fbAppEvents.earnCurrency", new Game.AsyncScriptFunction()
			{
				@Override
				public void run(Game game, Object[] args)
				{
					// Here the number comes second: currency type, amount, item type, item id.
					if (args.length < 4 || !(args[0] instanceof String) || !(args[1] instanceof Number) || !(args[2] instanceof String) || !(args[3] instanceof String))
						throw new IllegalArgumentException("fbAppEvents.earnCurrency() needs cType, cAmount, iType, itemId");

					final String cType = ((String)args[0]);
					final int cAmount = ((Number)args[1]).intValue();
					final String iType = ((String)args[2]);
					final String itemId = ((String)args[3]);

					Bundle parameters = new Bundle();
					parameters.putString("currencyType", cType);
					parameters.putString("itemType", iType);
					parameters.putString("itemId", itemId);

					// The amount, truncated to int, is the value summed for this event; the three
					// strings go into parameters.
					logger.logEvent("earnCurrency", cAmount, parameters);
				}
			}
		);

		game.bindAsyncUiThreadedScriptCallback
		(
			"fbAppEvents.spendCurrency", new Game.AsyncScriptFunction()
			{
				@Override
				public void run(Game game, Object[] args)
				{
					if (args.length < 4 || !(args[0] instanceof String) || !(args[1] instanceof Number) || !(args[2] instanceof String) || !(args[3] instanceof String))
						throw new IllegalArgumentException("fbAppEvents.spendCurrency() needs cType, cAmount, iType, itemId");

					final String cType = ((String)args[0]);
					final int cAmount = ((Number)args[1]).intValue();
					final String iType = ((String)args[2]);
					final String itemId = ((String)args[3]);

					Bundle parameters = new Bundle();
					parameters.putString("currencyType", cType);
					parameters.putString("itemType", iType);
					parameters.putString("itemId", itemId);

					// Mirrors earnCurrency under a different event name, so spending and earning
					// share parameter keys.
					logger.logEvent("spendCurrency", cAmount, parameters);
				}
			}
		);
	}
}
