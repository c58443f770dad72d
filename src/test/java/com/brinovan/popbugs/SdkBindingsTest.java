/*
 * Launches the game and drives its SDK bindings through script calls. launch waits for the start
 * script and the bindings to exist. script runs a bound function on the game thread and then idles
 * the main looper so its UI-thread handler runs. calls collects the parameters of the calls the
 * game made back into the script. Static SDK state is cleared in launch and tearDown so events,
 * validated packages and coins from one test do not leak into the next. The tests cover analytics
 * events and activation, the offer wall and reward checks with and without a network, unlock
 * validation and its dialog, and two small internal classes.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.AppEventsLogger;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.myappfree.appvalidator.AppValidator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class SdkBindingsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Engine.GameRecord rec;

    /** Launches the game and waits until it has started with the SDK bindings made. */
    private void launch() throws Exception {
        // events is static; clearing it here makes indexes 0, 1 and 2 in the tests refer to this
        // run.
        AppEventsLogger.events.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        rec = Engine.lastGame();
        // Waits up to about 30 s for the start script, and the assertion then confirms the
        // bindings are in place.
        for (int i = 0; i < 3000 && rec.startScript == null; i++) { idleMainLooper(); Thread.sleep(10); }
        assertTrue(rec.callbacks.containsKey("myAppFree.showDialog"));
    }

    @After
    public void tearDown() {
        AppValidator.validatedPackages.clear();
        VirtualCurrencyRequester.unclaimedCoins.clear();
        // controller stays null when a test never calls launch, as fyberOwnClasses does not.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The script calls a bound function from the game thread; its handler then runs on the UI thread. */
    private void script(final String name, final Object... args) throws Exception {
        // execGameThreadTask brings a binding's exceptions back to the test, which is how the
        // assertThrows cases see argument errors.
        rec.game.execGameThreadTask(new Runnable() {
            public void run() {
                try { rec.game.callScriptFunction(name, args); } catch (NoSuchMethodException e) { throw new AssertionError(e); }
            }
        });
        idleMainLooper();
    }

    /** The parameters of the calls to name the game has made, once the UI and game threads have run what they had. */
    private List<List<Object>> calls(String name) throws Exception {
        // Idles first so UI handlers forward their results, then queues an empty game-thread task
        // so those results are recorded before the list is read.
        idleMainLooper();
        rec.game.execGameThreadTask(new Runnable() { public void run() {} });
        List<List<Object>> found = new ArrayList<>();
        synchronized (rec.scriptCalls) {
            // Arrays.asList keeps the boxed params as they came, so 25.0 compares as a Double and
            // 0 as an Integer.
            for (Engine.ScriptCall c : rec.scriptCalls) if (c.name.equals(name)) found.add(Arrays.asList(c.params));
        }
        return found;
    }

    @Test
    public void facebookEventsActivationAndPurchase() throws Exception {
        launch();
        // Launching activates the logger with the activity as context; pause clears it and resume
        // sets it again.
        assertSame(activity, AppEventsLogger.activeContext);
        // The third argument becomes valueToSum truncated to a whole number, 120.9 to 120.0. The
        // fourth becomes elapsedTime, 33.5.
        script("fbAppEvents.levelWin", "forest", "1-2", 120.9, 33.5);
        script("fbAppEvents.spendCurrency", "gems", 5.0, "booster", "b7");
        // An amount given as the string "5" is rejected.
        assertThrows(IllegalArgumentException.class, () -> script("fbAppEvents.earnCurrency", "gems", "5", "booster", "b7"));
        // levelFail with one argument short is rejected. Neither rejected call logs an event,
        // which leaves two.
        assertThrows(IllegalArgumentException.class, () -> script("fbAppEvents.levelFail", "forest", "1-2", 120.0));
        assertEquals(2, AppEventsLogger.events.size());
        AppEventsLogger.Event win = AppEventsLogger.events.get(0), spend = AppEventsLogger.events.get(1);
        assertEquals("levelWin 120.0 forest 1-2 33.5", win.name + " " + win.valueToSum + " " + win.parameters.getString("world")
                + " " + win.parameters.getString("level") + " " + win.parameters.getFloat("elapsedTime"));
        assertEquals("spendCurrency 5.0 gems booster b7", spend.name + " " + spend.valueToSum + " " + spend.parameters.getString("currencyType")
                + " " + spend.parameters.getString("itemType") + " " + spend.parameters.getString("itemId"));

        controller.pause();
        assertNull(AppEventsLogger.activeContext);
        controller.resume();
        assertSame(activity, AppEventsLogger.activeContext);

        // price_amount_micros divided by one million gives the value, 1990000 to 1.99, and the
        // currency code goes into fb_currency.
        new FacebookAnalyticsClient(activity).logPurchase(new SkuDetails(
                "{\"productId\":\"gems100\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}"));
        AppEventsLogger.Event purchase = AppEventsLogger.events.get(2);
        assertEquals(1.99, purchase.valueToSum, 1e-9);
        assertEquals("EUR", purchase.parameters.getString("fb_currency"));
    }

    @Test
    public void fyberOfferWallAndRewards() throws Exception {
        launch();
        script("fyberSdk.showOfferWall");
        // The offer wall is started for a result with request code 1002.
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Credits 25 coins for the next reward check to find.
        VirtualCurrencyRequester.credit("coins", 25);
        script("fyberSdk.checkReward", "coins");
        // An empty currency id calls back with "none", 0, an error message and the error name.
        script("fyberSdk.checkReward", "");
        // With no currency argument at all, the check throws instead of calling back.
        assertThrows(IllegalArgumentException.class, () -> script("fyberSdk.checkReward"));

        // With no active network the wall does not open, and the reward check reports a
        // not-connected error with code 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        script("fyberSdk.showOfferWall");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        script("fyberSdk.checkReward", "coins");

        List<List<Object>> rewards = calls("advertising.onReward");
        // The credited count arrives as the double 25.0.
        assertEquals(Arrays.asList("coins", 25.0), rewards.get(0));
        assertEquals(Arrays.asList("none", 0, "Unknown currency id: ", "ERROR_INVALID_CURRENCY_ID"), rewards.get(1));
        assertEquals(Arrays.asList("none", 0, "The device is not connected to the internet", 0), rewards.get(2));
    }

    @Test
    public void myAppFreeUnlocksOnlyWhenValidated() throws Exception {
        launch();
        script("myAppFree.isIapToUnlock");
        // Without validation, no unlock callback is made.
        assertTrue(calls("myAppFree.onUnlock").isEmpty());
        AppValidator.validatedPackages.add(activity.getPackageName());
        script("myAppFree.isIapToUnlock");
        assertEquals(1, calls("myAppFree.onUnlock").size());

        script("myAppFree.showDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have unlocked a special content for free by using myAppFree", shadowOf(dialog).getMessage());
        // The dialog's close reaches the script only after it is dismissed.
        assertTrue(calls("myAppFree.onDialogClosed").isEmpty());
        dialog.dismiss();
        assertEquals(1, calls("myAppFree.onDialogClosed").size());
    }

    @Test
    public void fyberOwnClasses() {
        com.fyber.mediation.exchange.a exchange = new com.fyber.mediation.exchange.a();
        assertSame(exchange, exchange.getInterstitialMediationAdapter().mediationAdapter);
        assertSame(exchange.getInterstitialMediationAdapter(), exchange.getInterstitialMediationAdapter());
        assertNull(exchange.getVideoMediationAdapter());

        Context context = RuntimeEnvironment.getApplication();
        new com.fyber.reporters.internal.a(context).c("sub-1");
        new com.fyber.reporters.internal.a(context).d("ref-2");
        assertEquals("sub-1 ref-2", context.getSharedPreferences("FyberPreferences", 0).getString("InstallSubId", null)
                + " " + context.getSharedPreferences("FyberPreferences", 0).getString("InstallReferrer", null));
    }
}
