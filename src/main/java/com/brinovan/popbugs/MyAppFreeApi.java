package com.brinovan.popbugs;

import android.app.Activity;
import android.content.DialogInterface;

import com.myappfree.appvalidator.AppValidator;

/**
 * This class also serves as the dismiss listener for the dialog it shows.
 */
public class MyAppFreeApi implements DialogInterface.OnDismissListener {

    private final Activity activity;
    private final Game game;

    public MyAppFreeApi(Activity _activity, Game _game) {
        activity = _activity;
        game = _game;
    }

    public void bindApi() {

        // Set before any AppValidator call made through the bound callbacks.
        AppValidator.DEBUG = false;

        game.bindAsyncUiThreadedScriptCallback(
                "myAppFree.isIapToUnlock",
                new Game.AsyncScriptFunction() {

                    @Override
                    public void run(final Game game, Object[] args) {

                        AppValidator.isIapToUnlock(activity, new AppValidator.OnAppValidatorListener() {

                            @Override
                            public void validated() {
                                // The script hears onUnlock only when validation succeeds. No
                                // failure call is posted.
                                game.postScriptCall("myAppFree.onUnlock");
                            }
                        });
                    }
                });

        game.bindAsyncUiThreadedScriptCallback(
                "myAppFree.showDialog",
                new Game.AsyncScriptFunction() {

                    @Override
                    public void run(Game game, Object[] args) {

                        // Script arguments are ignored, and the message is fixed. Every dismissal
                        // reaches onDismiss below.
                        AppValidator.showDialog(activity, MyAppFreeApi.this, "You have unlocked a special content for free by using myAppFree");
                    }
                });

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Posted on every dismissal, however the dialog was closed.
        game.postScriptCall("myAppFree.onDialogClosed");
    }
}
