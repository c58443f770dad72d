/*
 * Launches MainActivity with a patch directory already in place and checks the game it creates.
 * The checks cover the start script, the mount order, the patch entry being readable, the exact
 * set of script bindings, the immersive full-screen flags and the portrait orientation request.
 * They also cover touch forwarding, focus changes on pause and resume, and teardown on destroy.
 * waitFor polls the main looper until a condition holds, and writePack writes a zip with a single
 * entry.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so posted UI
        // work runs. The condition is checked once more after the loop, so a timeout fails the
        // test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void writePack(File file, String name) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name));
            // The entry's content is its own name.
            zip.write(name.getBytes());
        }
    }

    @Test
    public void launchedGameStartsRunsFramesAndFollowsTheActivity() throws Exception {
        File patchDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "patch");
        patchDir.mkdirs();
        // A four-byte .version file beside patch-1.dat. The readFile assertion on patched.lua
        // further down checks that the pack in this directory was mounted.
        Util.writeFileContents(new File(patchDir, ".version"), new byte[] { 0, 0, 0, 1 });
        writePack(new File(patchDir, "patch-1.dat"), "patched.lua");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final Engine.GameRecord rec = Engine.lastGame();
        // Three rendered frames show the game loop is running before anything else is checked.
        waitFor(() -> rec.renders.get() >= 3);

        assertEquals("main.lua", rec.startScript);
        assertNotNull(rec.startScriptContents);
        String[] mounts = new String[rec.mountPoints.size()];
        for (int i = 0; i < mounts.length; i++) mounts[i] = rec.mountPoints.getMountPoint(i);
        assertArrayEquals(new String[] { "/", "/", "~/save", "~/cache" }, mounts);
        assertNotNull(Engine.readFile(rec.mountPoints, "patched.lua"));
        // The set must match exactly, so adding or removing any script binding breaks this
        // assertion.
        assertEquals(new HashSet<>(Arrays.asList("commBreak.watchRewardedVideo", "fbAppEvents.levelWin",
                "fbAppEvents.levelFail", "fbAppEvents.earnCurrency", "fbAppEvents.spendCurrency",
                "fyberSdk.showOfferWall", "fyberSdk.checkReward", "myAppFree.isIapToUnlock", "myAppFree.showDialog")),
                rec.callbacks.keySet());
        assertTrue(rec.screenWidth > 0 && rec.screenHeight > 0 && rec.ticks.get() > 0);

        View decor = activity.getWindow().getDecorView();
        // The bitwise OR of six flags: the decor view must carry exactly this combination.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());

        View gameView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // x of 10.7 is recorded as 10, so the game receives coordinates truncated rather than
        // rounded.
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.7f, 20f, 0));
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15f, 25f, 0));
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 16f, 26f, 0));
        waitFor(() -> rec.touches.size() == 3);
        // Each entry is action, slot, x and y; a single pointer gets slot 0.
        assertEquals(Arrays.asList("down 0 10 20", "move 0 15 25", "up 0 16 26"), rec.touches);

        controller.pause();
        // Pausing takes focus away from the game. The change arrives asynchronously, hence
        // waitFor.
        waitFor(() -> Boolean.FALSE.equals(rec.focused));
        controller.resume();
        waitFor(() -> Boolean.TRUE.equals(rec.focused));
        controller.pause().stop().destroy();
        assertTrue(rec.destroyed);
        // Exactly one render-context drop over the whole run, pause and resume included.
        assertEquals(1, rec.renderContextDrops.get());
    }
}
