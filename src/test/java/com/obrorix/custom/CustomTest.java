/*
 * Tests the SDK's helpers: the async HTTP client, the synchronous web-service call, ad-block
 * detection, and drawing of the progress ring and density-scaled images. The async client must add
 * the API key and a Device-Info header and call back on the main thread. The synchronous call must
 * keep error bodies and report 500 when the connection fails. The network tests go through the
 * loopback proxy. seen collects callback values in order, and awaitSeen polls the main looper
 * until enough have arrived.
 */
package com.obrorix.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.obrorix.CommercialBreakSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import testsupport.LoopbackProxy;

@RunWith(RobolectricTestRunner.class)
public class CustomTest {
    /**
     * Holds mixed values from the callbacks; assertions compare its toString.
     */
    private final List<Object> seen = new ArrayList<>();
    private LoopbackProxy proxy;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        proxy = LoopbackProxy.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key k1 must appear as api_key on requests.
        CommercialBreakSDK.init(activity, "k1", null);
    }

    @After
    public void tearDown() throws Exception {
        proxy.uninstall();
    }

    private void awaitSeen(int n) throws InterruptedException {
        // Polls up to about 10 s in 10 ms steps. It returns without failing if fewer values
        // arrive, leaving the assertion to show what is missing.
        for (int i = 0; i < 1000 && seen.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void getSendsKeyAndDeviceInfoAndAnswersOnTheUiThread() throws Exception {
        proxy.answer("api.example/list", 200, "ok\nfine");
        new MyAsyncHttpClient().get("https://api.example/list", "a=1", new MyCallback() {
            public void onStart() { seen.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onFinished(WebServiceResponse r) { seen.add((Looper.myLooper() == Looper.getMainLooper()) + " " + r.responseStatusCode + " " + r.responseString); }
        });
        awaitSeen(2);
        // Both callbacks ran on the main looper. The body gains a trailing newline, so "ok\nfine"
        // becomes "ok\nfine\n".
        assertEquals("[true, true 200 ok\nfine\n]", seen.toString());
        LoopbackProxy.Request r = proxy.await(1);
        // The caller's query comes first, with api_key appended after it.
        assertEquals("/list?a=1&api_key=k1", r.path);
        assertTrue(r.headers.get("Device-Info").contains(Build.MODEL));
    }

    @Test
    public void errorBodyIsKeptAndAFailureGives500() {
        proxy.answer("api.example/bad", 404, "{\"error\":{\"message\":\"no ad\"}}");
        proxy.answer("api.example/gone", 0, "");
        WebServiceResponse bad = WebService.getAPIResponse("https://api.example/bad", ""), gone = WebService.getAPIResponse("https://api.example/gone", "");
        // The 404 body comes back with a trailing newline. The dropped connection gives status 500
        // and an empty string.
        assertEquals("404 {\"error\":{\"message\":\"no ad\"}}\n 500 ", bad.responseStatusCode + " " + bad.responseString + " " + gone.responseStatusCode + " " + gone.responseString);
    }

    @Test
    public void adBlockIsDetectedOnBlackListsAndOn403WhileOnline() throws Exception {
        // A 200 answer for google.com is set so requests there succeed.
        proxy.answer("google.com", 200, "");
        proxy.answer("ads.example/ok", 200, "black list");
        proxy.answer("ads.example/listed", 404, "On our Black List");
        proxy.answer("ads.example/missing", 404, "Not found");
        proxy.answer("ads.example/forbidden", 403, "Forbidden");
        // Expected results in order: ok gives false, a 404 whose body mentions the black list
        // gives true, a plain 404 gives false, and a 403 gives true. The first domain has no
        // scheme and the second has https.
        for (String domain : new String[] { "ads.example/ok", "https://ads.example/listed", "ads.example/missing", "ads.example/forbidden" })
            CBSPerkSecurity.detectAdBlock(activity, domain, seen::add);
        awaitSeen(4);
        // With no active network, the same 403 must be reported as false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CBSPerkSecurity.detectAdBlock(activity, "ads.example/forbidden", seen::add);
        awaitSeen(5);
        assertEquals("[false, true, false, true, false]", seen.toString());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void progressRingAndDensityScaledImage() {
        CustomProgressBar bar = new CustomProgressBar(activity);
        // At 25 % the bar draws a full 360° ring, then a 90° arc (25 % of 360) in the accent
        // color.
        bar.setProgress(25);
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        ShadowCanvas.ArcPaintHistoryEvent ring = drawn.getDrawnArc(0), arc = drawn.getDrawnArc(1);
        assertEquals(2, drawn.getArcPaintHistoryCount());
        assertEquals("360.0 90.0 " + Color.parseColor("#63e4ff"), ring.sweepAngle + " " + arc.sweepAngle + " " + arc.paint.getColor());

        Bitmap image = Base64Images.decodeBase64(
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAI0lEQVR42u3NsQ0AAAjAoP7/tJ7hIAk7TZ1ILBaLxWKx+E+8ffodDqIehz0AAAAASUVORK5CYII=");
        assertEquals("60x30", image.getWidth() + "x" + image.getHeight()); // 40x20 at 3x density / 2
    }
}
