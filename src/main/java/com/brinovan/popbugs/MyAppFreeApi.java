/*
 * Exposes two script-callable functions backed by the AppValidator library. bindApi registers them
 * with the Game, so it must run before scripts call these names. Results return to scripts as
 * posted calls: "myAppFree.onUnlock" when validation succeeds and "myAppFree.onDialogClosed" when
 * the dialog is dismissed.
 */
package com.brinovan.popbugs;

import android.app.Activity;
import android.content.DialogInterface;

import com.myappfree.appvalidator.AppValidator;

public class MyAppFreeApi implements DialogInterface.OnDismissListener {

    private final Activity activity;
    private final Game game;
    private final DialogInterface.OnDismissListener odListener;

    public MyAppFreeApi(Activity _activity, Game _game) {
        activity = _activity;
        game = _game;
        // The instance is its own dismiss listener, handed to showDialog so that onDismiss below
        // posts the close event.
        odListener = this;
    }

    public void bindApi() {

        // Turns off the library's debug mode before any validation call is made.
        AppValidator.DEBUG = false;

        game.bindAsyncUiThreadedScriptCallback(
                "myAppFree.isIapToUnlock",
                new Game.AsyncScriptFunction() {

                    @Override
                    public void run(Game _game, Object[] args) {

                        // Keeps the game passed to this call for use in the later validated
                        // callback.
                        final Game game = _game;

                        AppValidator.isIapToUnlock(activity, new AppValidator.OnAppValidatorListener() {

                            @Override
                            public void validated() {
                                // Posted only if the validator calls validated; otherwise scripts
                                // receive nothing.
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

                        AppValidator.showDialog(activity, odListener, "You have unlocked a special content for free by using myAppFree");
                    }
                });

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        game.postScriptCall("myAppFree.onDialogClosed");
    }
}
