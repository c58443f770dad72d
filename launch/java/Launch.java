// Starts the program under Robolectric, playing its hosts' part and nothing more: the launcher
// starts the game activity, then the wallpaper host starts the live wallpaper's engine. Prints what
// the engine stand-in received from each game. Run it with: mvn -q test -Dtest=Launch
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;


import cobalt.android.FileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

import stubs.engine.Engine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a test so Robolectric can supply the Android framework. The wallpaper part relies on
 * Engine.lastGame() returning the game that the wallpaper created, not the activity's game.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Number of rendered frames runFrames waits for. It gives up after 1000 rounds of about 10 ms
     * each, so each stage waits roughly ten seconds at most.
     */
    private static final int FRAMES = 60;

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The activity class is taken from the package's launch intent and loaded by name, so the
        // run starts whatever activity the manifest marks for the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> activity =
                (Class<? extends android.app.Activity>) Class.forName(launcher.getComponent().getClassName());
        System.out.println("== Game: " + launcher.getComponent().getShortClassName());
        // setup() drives the activity through create, start and resume. Its GL thread then creates
        // the surface, initialises the game and runs its start script.
        Robolectric.buildActivity(activity, launcher).setup();
        print(runFrames());

        System.out.println("== Live wallpaper");
        // The engine calls follow the order a wallpaper host uses: create, surface created,
        // surface changed to a 1080x1920 portrait size, then visible.
        WallpaperService service = Robolectric.buildService(
                com.brinovan.popbugs.WallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        print(runFrames());
    }

    /** Lets the game thread run while the UI thread's queue is served. */
    private static Engine.GameRecord runFrames() throws InterruptedException {
        // The record is returned even if fewer than FRAMES frames were rendered, so the printout
        // shows the real count rather than failing.
        Engine.GameRecord game = Engine.lastGame();
        for (int i = 0; i < 1000 && game.renders.get() < FRAMES; i++) {
            // Idling the main looper runs UI-thread tasks the game has queued. The sleep gives the
            // game thread time to tick and render between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return game;
    }

    private static void print(Engine.GameRecord game) {
        FileSystem.MountPointList mounts = game.mountPoints;
        for (int i = 0; i < mounts.size(); i++) {
            Object source = mounts.getMountSource(i);
            // Directory mounts are recognised by identity with the shared FILE_SYSTEM_SOURCE
            // marker and shown with their path. Every other source is shown by its class name.
            String kind = source == FileSystem.MountPointList.FILE_SYSTEM_SOURCE
                    ? "directory " + mounts.getMountPath(i) : source.getClass().getSimpleName();
            System.out.println("mount " + mounts.getMountPoint(i) + " <- " + kind);
        }
        // Null contents means the start script was not found in any mount.
        String script = game.startScriptContents == null ? "(not found)"
                : new String(game.startScriptContents).trim();
        System.out.println("start script " + game.startScript + ": " + script);
        System.out.println("script values " + game.values);
        // The names are copied into a TreeSet so they print in sorted order from run to run.
        System.out.println("bound script functions " + new TreeSet<String>(game.callbacks.keySet()));
        System.out.println("screen " + game.screenWidth + "x" + game.screenHeight);
        System.out.println("frames ticked " + game.ticks.get() + ", rendered " + game.renders.get());
    }
}
