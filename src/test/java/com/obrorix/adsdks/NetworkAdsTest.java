/*
 * Tests the ad network adapters against SDK classes whose static fill flags decide whether an ad
 * is available. The callback records true for a played ad and false for no fill, appending each
 * outcome to results in order. setUp initializes the commercial-break SDK with a built activity
 * and a fresh parent layout. tearDown turns fill back on for every SDK class. The pre-cache test
 * checks that each network shows a preloaded ad and loads another after each show finishes.
 */
package com.obrorix.adsdks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServInterstitial;
import com.brightroll.androidsdk.Ad;
import com.liverail.library.AdView;
import com.obrorix.CommercialBreakSDK;
import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.adsdks.precaching.PerkAerservPreAd;
import com.obrorix.adsdks.precaching.PerkBrightRollPreAd;
import com.obrorix.adsdks.precaching.PerkLiverailPreAd;
import com.obrorix.adsdks.precaching.PerkTremorPreAd;
import com.tremorvideo.sdk.android.videoad.TremorVideo;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAdsTest {
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Every callback appends its outcome, so list order is reporting order and list length shows
     * each ad reported once.
     */
    private final AdSDKCallback cb = results::add;
    private RelativeLayout parent;

    @Before
    public void setUp() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CommercialBreakSDK.init(a, "key", null);
        // The static field is set directly so the adapters use the test activity.
        CommercialBreakSDKActivity.m_activity = a;
        parent = new RelativeLayout(a);
    }

    @After
    public void tearDown() {
        fill(true);
    }

    private static void fill(boolean on) {
        // The chained assignment gives all five fill flags the same value.
        AerServInterstitial.fill = Ad.fill = AdView.fill = TremorVideo.fill = YuMeSDKInterfaceImpl.fill = on;
    }

    /** Runs the main looper, with pauses for the SDKs' own timer threads. */
    private static void drain() throws InterruptedException {
        // Fifteen rounds of idling plus a 10 ms sleep, about 150 ms in all, give background timers
        // time to post results to the main looper.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void eachNetworkReportsAPlayedAdOrNoFillOnce() throws Exception {
        Runnable[] ads = {
            () -> PerkAerservAd.startAd(parent, "plc", cb),
            () -> PerkBrightRollAd.startAd(parent, "123", cb),
            () -> PerkLiverailAd.startAd(parent, "pub", "games", cb),
            () -> PerkTremorAd.startAd(parent, "app", "plc", cb),
            () -> PerkYumeAd.startAd(parent, "domain", "https://yume.example/", cb) };
        for (Runnable ad : ads) {
            for (boolean on : new boolean[] { true, false }) {
                fill(on);
                ad.run();
                drain();
            }
        }
        // Ten entries, one true then one false per network in the order of ads. No adapter may
        // leave views attached to the parent.
        assertEquals(Arrays.asList(true, false, true, false, true, false, true, false, true, false), results);
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void preCachedAdsShowThePreloadedOneOrFailAtOnceAndPreloadAfterEachFinish() throws Exception {
        Runnable[][] ads = {
            { () -> PerkAerservPreAd.requestAd("plc"), () -> PerkAerservPreAd.showAd(parent, "plc", cb) },
            { () -> PerkBrightRollPreAd.requestAd("123"), () -> PerkBrightRollPreAd.showAd(parent, "123", cb) },
            { () -> PerkLiverailPreAd.requestAd("pub", ""), () -> PerkLiverailPreAd.showAd(parent, "pub", "", cb) },
            { () -> PerkTremorPreAd.requestAd("app", ""), () -> PerkTremorPreAd.showAd("app", "", cb) } };
        // Each network adds three results. The first show gives true. The second show gives true,
        // from the ad preloaded after the first show finished while fill was still on. The last
        // show gives false.
        for (Runnable[] ad : ads) {
            fill(true);
            ad[0].run();
            drain();
            ad[1].run();
            drain();
            fill(false);
            ad[1].run(); // shows the ad preloaded after the first finish; the next preload finds none
            drain();
            ad[1].run();
            assertEquals(Boolean.FALSE, results.get(results.size() - 1)); // at once, with nothing preloaded
            drain();
        }
        // Twelve entries, three per network, in the order of ads.
        assertEquals(Arrays.asList(true, true, false, true, true, false, true, true, false, true, true, false), results);
    }
}
