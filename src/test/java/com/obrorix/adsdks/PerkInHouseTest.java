/*
 * Tests the in-house ad player against the loopback proxy, which answers the ad API with a JSON ad
 * description. start() sets that answer, starts the ad, and polls until a video view is attached
 * or the callback reports an end. The tests cover the click-through with the app key filled in,
 * resuming at the clicked position, and the 10-second preparation limit. They also cover failure
 * on an empty video, a player error or a late API answer. Finally, they check an end card whose
 * links open dialer, email, store and browser intents or close the ad.
 */
package com.obrorix.adsdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.obrorix.CommercialBreakSDK;
import com.obrorix.CommercialBreakSDKActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import testsupport.LoopbackProxy;

@RunWith(RobolectricTestRunner.class)
public class PerkInHouseTest {
    /**
     * Callback outcomes in order: true for a completed ad, false for a failure.
     */
    private final List<Boolean> results = new ArrayList<>();
    private LoopbackProxy proxy;
    private Activity activity;
    private RelativeLayout parent;

    @Before
    public void setUp() throws Exception {
        proxy = LoopbackProxy.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommercialBreakSDK.init(activity, "key", null);
        CommercialBreakSDKActivity.m_activity = activity;
        parent = new RelativeLayout(activity);
    }

    @After
    public void tearDown() throws Exception {
        proxy.uninstall();
    }

    /** Starts an ad that the in-house API answers with; returns its video view, null if it ended first. */
    private VideoView start(String ad) throws Exception {
        // The prefix targets only the in-house ad endpoint, and the ad JSON is wrapped under
        // data.ad.
        proxy.answer("api.commercialbreak.example/v1/inhouse_ad", 200, "{\"data\":{\"ad\":" + ad + "}}");
        // The result count before starting lets the loop notice this ad ending without ever
        // showing a view.
        int ended = results.size();
        PerkInHouse.startAd(parent, results::add);
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper so the network answer can
        // be posted and applied.
        for (int i = 0; i < 1000 && parent.getChildCount() == 0 && results.size() == ended; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getChildAt returns null when no view was added, which is how an ad that ended first
        // gives null.
        return (VideoView) parent.getChildAt(0);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsTheVideoToCompletionOpensTheClickThroughAndResumes() throws Exception {
        // The %%AppKey%% placeholder in the click-through must be replaced by "key", the value
        // passed to init.
        VideoView v = start("{\"video\":\"https://cdn.example/ad.mp4\",\"click_through\":\"https://click.example/?k=%%AppKey%%\",\"end_card\":\"\"}");
        assertEquals("https://cdn.example/ad.mp4", shadowOf(v).getVideoURIString());
        v.seekTo(1500);
        // A touch at 1.5 s opens the click-through. After the player moves to 4 s and pauses,
        // onResume must seek back to 1500, the clicked position, and restart playback.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("https://click.example/?k=key", shadowOf(activity).getNextStartedActivity().getDataString());
        v.seekTo(4000);
        v.pause();
        PerkInHouse.onResume();
        assertEquals(1500, v.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        // Calling the prepared listener by hand marks the video prepared, which turns off the 10 s
        // limit. Idling 11 s therefore reports nothing.
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        idleFor(11); // prepared: the 10 s limit is off
        assertTrue(results.isEmpty());
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList(true), results);
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void failsOnAnEmptyVideoAPlayerErrorOrTenSecondsUnprepared() throws Exception {
        // An empty video URL ends the ad before any view is attached, so start returns null and
        // the first false is recorded.
        assertNull(start("{\"video\":\"\",\"end_card\":\"\"}"));
        // The second ad fails through its error listener.
        shadowOf(start("{\"video\":\"https://cdn.example/bad.mp4\"}")).getOnErrorListener().onError(null, 1, 0);
        // The third ad is never prepared. After 9 s only the first two failures are in, and the
        // tenth second adds the third.
        start("{\"video\":\"https://cdn.example/slow.mp4\"}");
        idleFor(9);
        assertEquals(2, results.size());
        idleFor(1);
        assertEquals(Arrays.asList(false, false, false), results);
        assertEquals(0, parent.getChildCount());

        // The API answers after the 10 s: the ad has failed and the late answer plays nothing.
        PerkInHouse.startAd(parent, results::add);
        idleFor(10);
        // Waits for the fourth request to reach the proxy, then idles about half a second. Had the
        // late answer been applied, it would show up as a view or a result.
        proxy.await(4);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(false, false, false, false), results);
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void endCardFollowsTheVideoAndHandlesItsLinks() throws Exception {
        VideoView v = start("{\"video\":\"https://cdn.example/ad.mp4\",\"click_through\":\"https://click.example/\",\"end_card\":\"https://cards.example/end.html\"}");
        // Child 1 is the end-card web view, loaded at once but hidden until the video completes.
        WebView card = (WebView) parent.getChildAt(1);
        assertEquals("https://cards.example/end.html", shadowOf(card).getLastLoadedUrl());
        assertEquals(View.GONE, card.getVisibility());
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, card.getVisibility());
        WebViewClient client = shadowOf(card).getWebViewClient();
        // The app itself must handle each listed link.
        for (String link : new String[] { "tel:555", "mailto:me@mail.example", "market://details?id=x", "apsalar:go", "https://more.example/" })
            assertTrue(client.shouldOverrideUrlLoading(card, link));
        StringBuilder started = new StringBuilder();
        // Inserting each intent at the front rebuilds the order the links were clicked in. Email
        // intents carry their address in EXTRA_EMAIL, not in data.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) // newest first
            started.insert(0, i.getAction() + ' ' + (i.getData() != null ? i.getData() : i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]) + ';');
        // The fourth link opens the ad's click-through URL. The plain https link is loaded into
        // the card instead, as the next assertion shows.
        assertEquals("android.intent.action.DIAL tel:555;android.intent.action.SEND me@mail.example;"
                + "android.intent.action.VIEW market://details?id=x;android.intent.action.VIEW https://click.example/;", started.toString());
        assertEquals("https://more.example/", shadowOf(card).getLastLoadedUrl());
        assertTrue(results.isEmpty());
        // The closewindow: scheme ends the ad with success and removes both views.
        client.shouldOverrideUrlLoading(card, "closewindow:");
        assertEquals(Arrays.asList(true), results);
        assertEquals(0, parent.getChildCount());
    }
}
