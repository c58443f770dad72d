/*
 * The constructor and bindApi are both empty, so no script functions are bound.
 */
package com.brinovan.popbugs;

import android.app.Activity;

public class GameAnalyticsClient
{
    public GameAnalyticsClient(Activity activity, Game game, GameView gameView)
    {
    }

    public void bindApi()
    {
    }
}
