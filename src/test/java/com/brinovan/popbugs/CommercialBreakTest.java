/*
 * Drives a rewarded commercial break from start to finish under Robolectric. setUp installs a
 * LoopbackProxy that answers the in-house ad request with one video ad, launches MainActivity and
 * waits for the game to set its start script. watch runs commBreak.watchRewardedVideo on the game
 * thread, builds the break activity from the intent MainActivity started, and idles past its
 * countdown. video and root then reach into the break's view tree, and adCalls reads back the
 * advertising.* calls the game received. The tests check the order of those callbacks, the ad
 * count they report and how many ad requests went out.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.custom.CustomProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.Engine;
import testsupport.LoopbackProxy;

@RunWith(RobolectricTestRunner.class)
public class CommercialBreakTest {
    private ActivityController<MainActivity> controller;
    /**
     * Set by watch and kept so a test can push a configuration change into the running break.
     */
    private ActivityController<CommercialBreakSDKActivity> breakController;
    /**
     * The record of the game MainActivity created. Its scriptCalls list is filled from the game
     * thread, which is why adCalls reads it under its lock.
     */
    private Engine.GameRecord rec;
    private LoopbackProxy proxy;

    @Before
    public void setUp() throws Exception {
        proxy = LoopbackProxy.install();
        // The canned reply for the ad endpoint: status 200 and a body with one video and an empty
        // click-through and end card.
        proxy.answer("api.commercialbreak.example/v1/inhouse_ad?api_key=YOUR_COMMERCIAL_BREAK_APP_KEY", 200,
                "{\"data\":{\"ad\":{\"video\":\"https://cdn.example/ad.mp4\",\"click_through\":\"\",\"end_card\":\"\"}}}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        rec = Engine.lastGame();
        // Polls up to 3000 times, 10 ms apart (about 30 s), until the game has set its start
        // script, because the script calls in the tests need a started game.
        for (int i = 0; i < 3000 && rec.startScript == null; i++) { idleMainLooper(); Thread.sleep(10); }
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        proxy.uninstall();
    }

    /** The script calls commBreak.watchRewardedVideo; returns the break activity it starts, past its countdown. */
    private Activity watch(Object... args) throws Exception {
        // Runs the call on the game thread, where script calls run. A missing function becomes an
        // AssertionError instead of a checked exception.
        rec.game.execGameThreadTask(() -> {
            try { rec.game.callScriptFunction("commBreak.watchRewardedVideo", args); } catch (NoSuchMethodException e) { throw new AssertionError(e); }
        });
        idleMainLooper();
        // Builds the break from the intent MainActivity actually started, so whatever the binding
        // put in that intent reaches the break.
        breakController = Robolectric.buildActivity(CommercialBreakSDKActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        Activity a = breakController.get();
        // Before the countdown ends, the first child of the ads' layout must be the progress bar.
        assertTrue(((ViewGroup) root(a).getChildAt(0)).getChildAt(0) instanceof CustomProgressBar);
        // Advances the main looper clock by 3 s so the countdown is over before the test touches
        // the ads.
        idleMainLooper(3, TimeUnit.SECONDS);
        return a;
    }

    /** The root layout of the break: the ads' layout, then the close button. */
    private static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the next ad's video, fetched from the in-house API. */
    private static VideoView video(Activity a) throws Exception {
        ViewGroup ads = (ViewGroup) root(a).getChildAt(0);
        // Polls up to 1000 times, 10 ms apart, until the ads' layout gets its first child, which
        // is cast to VideoView.
        for (int i = 0; i < 1000 && ads.getChildCount() == 0; i++) { idleMainLooper(); Thread.sleep(10); }
        return (VideoView) ads.getChildAt(0);
    }

    /** The advertising.* calls the game has had, in order, once the UI and game threads have run what they had. */
    private List<String> adCalls() throws Exception {
        idleMainLooper();
        // An empty game-thread task returns only after the tasks queued before it, so calls the UI
        // thread forwarded have been recorded by the time the list is read.
        rec.game.execGameThreadTask(() -> {});
        List<String> found = new ArrayList<>();
        synchronized (rec.scriptCalls) {
            // substring(12) drops the 12-character "advertising." prefix. For example,
            // "advertising.onRewardedVideoOver" with empty params becomes "onRewardedVideoOver[]".
            for (Engine.ScriptCall c : rec.scriptCalls) if (c.name.startsWith("advertising.")) found.add(c.name.substring(12) + Arrays.toString(c.params));
        }
        return found;
    }

    @Test
    public void rewardedBreakPlaysTheAdsAndTellsTheScript() throws Exception {
        // A break of 2 ads, with the count passed as the double 2.0.
        Activity a = watch(2.0);
        // Ready is reported as soon as the break opens, before any ad has finished.
        assertEquals("[onRewardedVideoReady[true]]", adCalls().toString());
        // Completing the first ad's video moves the break on to the second ad.
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        Configuration rotated = new Configuration(a.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Setting the width to the height, together with the landscape orientation, makes the
        // change look like a rotation.
        rotated.screenWidthDp = rotated.screenHeightDp;
        breakController.configurationChange(rotated); // the break goes on through a rotation
        // The second completion ends the 2-ad break, so the activity finishes and reports a count
        // of 2.
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());
        // One ad request per ad shown: the rotation did not add a fetch.
        assertEquals(2, proxy.requests.size());
        assertEquals("[onRewardedVideoReady[true], onRewardedVideoOver[], onCommercialBreakComplete[2]]", adCalls().toString());
    }

    @Test
    public void closeEndsTheBreakWithWhatWasPlayedAndACountIsRequired() throws Exception {
        // A call with no count throws IllegalArgumentException out of the game-thread task.
        assertThrows(IllegalArgumentException.class, () -> watch());
        Activity a = watch(3.0);
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        VideoView second = video(a);
        // Child 1 of the root is the close button, and clicking it during the second ad ends the
        // break.
        root(a).getChildAt(1).performClick();
        // A completion that arrives after close is not counted: the break reports 1, the one ad
        // that played through.
        shadowOf(second).getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());
        assertEquals("[onRewardedVideoReady[true], onRewardedVideoOver[], onCommercialBreakComplete[1]]", adCalls().toString());
    }
}
