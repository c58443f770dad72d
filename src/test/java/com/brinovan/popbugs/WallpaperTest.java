/*
 * Tests the live-wallpaper service against Engine, whose GameRecord objects log each game's start
 * script, parameters, mounts, values, focus, renders and script calls. startWallpaper() creates
 * the service engine, drives it through surface creation, a 200x300 size and visibility, then
 * waits until the game renders twice. The tests then check four things. Visibility must map to
 * game focus. A script-requested restart must replace the game with new parameters at the same
 * screen size. The command receiver must live exactly as long as the engine. The settings
 * activity's script must be able to pass a byte array to the running wallpaper game.
 */
package com.brinovan.popbugs;

import static com.brinovan.popbugs.GameActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Holds the wallpaper's game record, set by startWallpaper(). Later games are read from
     * Engine.lastGame().
     */
    private Engine.GameRecord game;

    private android.service.wallpaper.WallpaperService.Engine startWallpaper() throws Exception {
        android.service.wallpaper.WallpaperService.Engine engine =
                Robolectric.buildService(WallpaperService.class).create().get().onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 200, 300);
        engine.onVisibilityChanged(true);
        game = Engine.lastGame();
        // Two renders show the game has started and drawn, so its recorded start data can be
        // checked.
        waitFor(() -> game.renders.get() >= 2);
        return engine;
    }

    /** The script calls a bound function from the game thread. */
    private static Object[] script(final Engine.GameRecord rec, final String name, final Object... args) throws Exception {
        // A one-slot holder is used because a lambda can only write through an effectively final
        // reference. The value is read right after execGameThreadTask returns.
        final Object[][] ret = new Object[1][];
        rec.game.execGameThreadTask(() -> {
            try {
                ret[0] = rec.game.callScriptFunction(name, args);
            } catch (NoSuchMethodException e) {
                // A missing script function fails the test instead of being returned as null.
                throw new AssertionError(e);
            }
        });
        return ret[0];
    }

    @Test
    public void wallpaperRunsPausesRestartsAndCloses() throws Exception {
        android.service.wallpaper.WallpaperService.Engine engine = startWallpaper();
        assertEquals("wallpaper.lua", game.startScript);
        assertEquals(0, game.startParams.length);
        assertEquals("~/wallpaper", game.mountPoints.getMountPoint(1));
        assertTrue(game.values.containsKey("android.serial") && game.values.containsKey("UserLocale.language"));
        assertEquals(200, game.screenWidth);

        engine.onVisibilityChanged(false);
        assertEquals(Boolean.FALSE, game.focused);
        engine.onVisibilityChanged(true);
        assertEquals(Boolean.TRUE, game.focused);

        Engine.GameRecord first = game;
        // requestRestart returns nothing, and the restart happens later. The test therefore waits
        // for a new game record that has rendered, checks that the old one was destroyed, and
        // checks that the new one received the restart arguments.
        assertNull(script(first, "util.requestRestart", "level", 2.0));
        waitFor(() -> Engine.lastGame() != first && Engine.lastGame().renders.get() > 0);
        Engine.GameRecord second = Engine.lastGame();
        assertTrue(first.destroyed);
        assertArrayEquals(new Object[] { "level", 2.0 }, second.startParams);
        assertEquals(200, second.screenWidth);

        // A receiver for this action must be registered while the engine is alive and unregistered
        // by onDestroy.
        Intent command = new Intent("com.brinovan.popbugs.wp.send_command");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(command));
        engine.onDestroy();
        assertTrue(second.destroyed);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(command));
    }

    @Test
    public void settingsCommandsReachTheRunningWallpaper() throws Exception {
        startWallpaper();
        Engine.GameRecord wallpaper = game;
        ActivityController<WallpaperSettingsActivity> controller =
                Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        final Engine.GameRecord settings = Engine.lastGame();
        // The settings game starts after setup returns, so its start script is polled for.
        waitFor(() -> settings.startScript != null);
        assertEquals("wallpaper-settings.lua", settings.startScript);
        // The wallpaper mount must be the last mount point of the settings game.
        assertEquals("~/wallpaper", settings.mountPoints.getMountPoint(settings.mountPoints.size() - 1));
        assertTrue(settings.values.containsKey("android.serial"));

        byte[] command = { 7, 8 };
        // The wallpaper game must get the same bytes as the first parameter of a call to its
        // onWallpaperServiceReceivedCommand script function.
        script(settings, "android.sendWallpaperServiceCommand", (Object) command);
        waitFor(() -> !wallpaper.scriptCalls.isEmpty());
        assertEquals("android.onWallpaperServiceReceivedCommand", wallpaper.scriptCalls.get(0).name);
        assertArrayEquals(command, (byte[]) wallpaper.scriptCalls.get(0).params[0]);

        // A string in place of a byte array, and a null command passed straight to
        // sendWallpaperCommand, must both be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> {
            script(settings, "android.sendWallpaperServiceCommand", "text");
            waitFor(() -> false);
        });
        assertThrows(IllegalArgumentException.class, () -> WallpaperService.sendWallpaperCommand(controller.get(), null));
        controller.pause().stop().destroy();
    }
}
