/*
 * Bridges the game's script to the Fyber SDK for an offer wall and virtual currency rewards.
 * bindApi registers two script functions, and Game queues their handlers onto the UI thread.
 * fyberSdk.showOfferWall requests an offer wall with this object as the callback, so an available
 * ad launches its intent and a failed request is only logged. fyberSdk.checkReward asks for the
 * currency delta of one currency id and always answers through the script function
 * advertising.onReward, whether the request succeeds or fails.
 */
package com.brinovan.popbugs;

import android.app.Activity;
import android.content.Intent;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;

public class FyberOffers implements RequestCallback
{
    private final Activity activity;
    private final Game game;
    private final GameView gameView;

    public FyberOffers(Activity activity, Game game, GameView gameView)
    {
        this.activity = activity;
        this.game = game;
        this.gameView = gameView;
    }

    // ad available
    @Override
    public void onAdAvailable(Intent intent)
    {
        synchronized (this)
        {
            Util.logd("PopBugs", "Offer is available");
            // The offer wall's result returns to this activity's onActivityResult under request
            // code 1002.
            activity.startActivityForResult(intent, 1002);
        }
    }

    // fyber request failed
    @Override
    public void onRequestError(RequestError requestError)
    {
        synchronized (this)
        {
            Util.logd("PopBugs", "OfferWallRequester onRequestError: " + requestError.getDescription());
        }
    }


    /**
     * Must run while the game holds a native handle, since each bind throws IllegalStateException
     * otherwise.
     */
    public void bindApi()
    {
        game.bindAsyncUiThreadedScriptCallback("fyberSdk.showOfferWall", new Game.AsyncScriptFunction()
        {
            public void run(Game game, Object[] args)
            {
                // offer wall
                synchronized (FyberOffers.this)
                {
                    // Locks the same monitor as onAdAvailable and onRequestError, so issuing a
                    // request and handling its callback don't overlap.
                    OfferWallRequester
                            .create(FyberOffers.this)
                            .closeOnRedirect(true)
                            .request(activity);
                }
            }
        });

        game.bindAsyncUiThreadedScriptCallback("fyberSdk.checkReward", new Game.AsyncScriptFunction()
        {
            public void run(Game game, Object[] args)
            {
                // The exception is thrown inside the queued UI-thread runnable, so nothing here
                // catches it.
                if (args.length < 1 || !(args[0] instanceof String))
                    throw new IllegalArgumentException("You must specify a currency type");

                final String cType = (String)args[0];
                VirtualCurrencyCallback virtualCurrencyCallback = new VirtualCurrencyCallback()
                {
                    @Override
                    public void onRequestError(final RequestError requestError)
                    {
                        Util.logd("PopBugs", "VCS onRequestError: " + requestError.getDescription());
                        // Failures post four values, e.g. ("none", 0, description, ordinal), while
                        // success posts two, so the script can tell them apart by the type "none".
                        game.postScriptCall("advertising.onReward", "none", 0, requestError.getDescription(), requestError.ordinal());
                    }

                    @Override
                    public void onSuccess(final VirtualCurrencyResponse virtualCurrencyResponse)
                    {
                        // A delta of 0 is still posted under cType, not as "none".
                        double amount = virtualCurrencyResponse.getDeltaOfCoins();

                        Util.logd("PopBugs", "VCS response: reward type '" + cType + "', amount == " + amount);
                        game.postScriptCall("advertising.onReward", cType, amount);
                    }

                    @Override
                    public void onError(final VirtualCurrencyErrorResponse virtualCurrencyErrorResponse)
                    {
                        Util.logd("PopBugs", "VCS onError: " + virtualCurrencyErrorResponse.getErrorMessage());
                        game.postScriptCall("advertising.onReward", "none", 0, virtualCurrencyErrorResponse.getErrorMessage(), virtualCurrencyErrorResponse.getErrorCode());
                    }
                };
                // cType is both the requested currency id and the type echoed back to the script
                // on success.
                VirtualCurrencyRequester
                        .create(virtualCurrencyCallback)
                        .forCurrencyId(cType)
                        .notifyUserOnReward(true)
                        .request(activity);
            }
        });
    }
}
