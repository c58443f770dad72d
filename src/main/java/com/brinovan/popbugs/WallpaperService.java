/*
 * Runs the game as a live wallpaper. Each Engine sets up a GL surface and a Renderer that creates
 * the Game, and it registers a receiver that passes byte payloads from sendWallpaperCommand to the
 * script function android.onWallpaperServiceReceivedCommand. The Game is initialized on the first
 * surface creation, then ticked and rendered every frame on the GL thread. Game work is routed
 * onto that thread through queueEvent and execGameThreadTask. A restart requested by the script is
 * deferred to the start of the next frame, where the Game is replaced.
 */
package com.brinovan.popbugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import cobalt.android.FileSystem;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class WallpaperService
extends GLWallpaperService
{
    @Override
    public Engine onCreateEngine()
    {
        return new Engine();
    }

    /**
     * Throws for a null context or payload. setPackage keeps delivery inside this app's package,
     * and the action matches the filter each Engine registers.
     */
    public static void sendWallpaperCommand(Context context, byte[] args)
    {
        if (context == null || args == null)
            throw new IllegalArgumentException();

        Intent intent = new Intent("com.brinovan.popbugs.wp.send_command");
        intent.putExtra("args", args);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Shares game, nextStartArgs, isGameRestartPending and gameIsInitialized with its inner
     * Renderer. It implements Game.ThreadBridge so the Game can post work back through this
     * engine.
     */
    private class Engine
    extends GLWallpaperService.GLEngine
    implements Game.ThreadBridge
    {
        private Renderer renderer;
        private Game game;
        private BroadcastReceiver commandReceiver;

        public Engine()
        {
            Util.logv("PopBugs WP", "Starting Engine initialization");
            {
                SurfaceHolder holder = getSurfaceHolder();

                // RGBX_8888 gives a 32-bit surface whose alpha channel is ignored.
                holder.setFormat(PixelFormat.RGBX_8888);

                setEGLConfigChooser(new GameView.ConfigChooser());
                setEGLContextFactory(new GameView.ContextFactory());
            }

            // Asks the engine to keep its EGL context while paused; onSurfaceCreated still handles
            // a fresh context by resetting the render context.
            setPreserveEGLContextOnPause(true);

            // Constructing the Renderer creates the Game, so game is non-null from here until a
            // restart or onDestroy.
            renderer = new Renderer();
            setRenderer(renderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);

            // onReceive runs on the main thread and only queues work, so the script call happens
            // on the thread that owns the Game. The intent is declared final so the Runnable can
            // capture it.
            commandReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, final Intent intent)
                {
                    queueGameThreadEvent(new Runnable() {
                        @Override public void run()
                        {
                            // game is null once onDestroy has cleared it.
                            if (game == null) return;

                            byte[] args = intent.getByteArrayExtra("args");
                            try
                            {
                                // The NoSuchMethodException is ignored, so a script without this
                                // handler simply drops the command.
                                game.callScriptFunction("android.onWallpaperServiceReceivedCommand", new Object[]{ args });
                            }
                            catch (NoSuchMethodException e)
                            {}
                        }
                    });
                }
            };
            IntentFilter commandFilter = new IntentFilter("com.brinovan.popbugs.wp.send_command");
            // From API 33, registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
            // other apps' broadcasts out, matching the package-limited intent from
            // sendWallpaperCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(commandReceiver, commandFilter);
            }
            Util.logv("PopBugs WP", "Finished Engine initialization");
        }

        @Override
        public void onDestroy()
        {
            Util.logv("PopBugs WP", "onDestroy");
            // Unregistering first stops new commands from being queued while the Game is being
            // torn down.
            unregisterReceiver(commandReceiver);
            if (game != null)
            {
                try
                {
                    // Teardown runs as a game-thread task, so dropRenderContext and close run on
                    // the thread that renders.
                    game.execGameThreadTask(new Runnable() {
                        @Override
                        public void run()
                        {
                            game.dropRenderContext();
                            game.close();
                            // Cleared on the render thread, so onDrawFrame never sees it vanish mid-frame.
                            game = null;
                        }
                    });
                }
                catch (Exception e)
                {
                }
                // Also cleared here regardless of the task, so later callbacks on this thread see
                // null even if scheduling threw.
                game = null;
            }
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            // If game is null, the execGameThreadTask call throws inside the try and is only
            // logged.
            if (visible)
            {
                Util.logv("PopBugs WP", "Resuming renderer");
                // The order is mirrored: when shown, rendering resumes before the game regains
                // focus; when hidden, the game loses focus before rendering pauses.
                super.onVisibilityChanged(true);

                Util.logv("PopBugs WP", "Resuming game state");
                try
                {
                    game.execGameThreadTask(new Runnable() {
                        public void run()
                        {
                            // gameIsInitialized stays false until initGame has run on the first
                            // surface creation, so earlier notifications are dropped.
                            if (game == null || !gameIsInitialized) return;
                            game.notifyRegainedFocus();
                        }
                    });
                }
                catch (Exception e)
                {
                    Util.logd("PopBugs WP", "Ignored exception notifying of visibility status change", e);
                }
            }
            else
            {
                Util.logv("PopBugs WP", "Pausing game state");
                try
                {
                    game.execGameThreadTask(new Runnable() {
                        public void run()
                        {
                            if (game == null || !gameIsInitialized) return;
                            game.notifyLostFocus();
                        }
                    });
                }
                catch (Exception e)
                {
                    Util.logd("PopBugs WP", "Ignored exception notifying of visibility status change", e);
                }

                Util.logv("PopBugs WP", "Pausing renderer");
                super.onVisibilityChanged(false);
            }
        }

        @Override
        public void queueGameThreadEvent(Runnable action)
        {
            queueEvent(action);
        }

        /**
         * Both queue methods go through queueEvent, so "UI thread" events also run on the GL
         * thread in the wallpaper.
         */
        @Override
        public void queueUiThreadEvent(Runnable action)
        {
            queueEvent(action);
        }

        /**
         * "/" maps to the Application's base data pack, and "~/wallpaper" maps to a directory
         * under the app files. WallpaperSettingsActivity mounts the same directory, so both share
         * saved data. mkdir returns false when the directory already exists, and that result is
         * ignored.
         */
        private FileSystem.MountPointList getMountPoints()
        {
            FileSystem.MountPointList mountPoints = new FileSystem.MountPointList();
            mountPoints.add("/", ((Application)getApplication()).getBaseDataPack());
            File savesDir = new File(getFilesDir(), "wallpaper");
            savesDir.mkdir();
            mountPoints.add("~/wallpaper", savesDir);
            return mountPoints;
        }

        /**
         * Runs on the GL thread. The audio session is dropped before init, mounts are set before
         * the script values, and the display size set here is later replaced by onSurfaceChanged.
         */
        private void initGame()
        {
            Util.logv("PopBugs WP", "Starting Game init");
            game.dropAudioSession();
            game.init(getMountPoints());

            game.setScriptValue("android.serial", Build.SERIAL);
            Locale locale = Locale.getDefault();
            game.setScriptValue("UserLocale.language", locale.getLanguage());
            game.setScriptValue("UserLocale.country", locale.getCountry());

            // The callback runs on the game thread and only records the request. The actual
            // restart happens in onDrawFrame, outside the script call that asked for it.
            game.bindGameThreadedScriptCallback("util.requestRestart", new Game.ScriptFunction() {
                public Object[] run(Game game, Object[] args)
                {
                    //
                    // When multiple restarts are requested in the same tick,
                    // the arguments of the last request win.
                    //
                    nextStartArgs = args;
                    isGameRestartPending = true;

                    return null;
                }
            });

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics ();
            display.getMetrics(metrics);
            game.setScreenSize(metrics.widthPixels,  metrics.heightPixels);

            Util.logv("PopBugs WP", "Starting game");
            // Uses the arguments of the last restart request, or an empty array on first start.
            // Clearing nextStartArgs afterwards makes a later restart without a request start with
            // no arguments.
            game.startGame("wallpaper.lua", (nextStartArgs != null) ? nextStartArgs : new Object[0]);
            nextStartArgs = null;

            gameIsInitialized = true;
        }

        private Object[]  nextStartArgs;

        private boolean   isGameRestartPending;
        private boolean   gameIsInitialized;

        private class Renderer implements GLSurfaceView.Renderer
        {
            private int     width;
            private int     height;

            public Renderer()
            {
                Util.logv("PopBugs WP", "Starting Renderer initialization");
                game = new Game(Engine.this);
                Util.logv("PopBugs WP", "Finished Renderer initialization");
            }

            public void onSurfaceCreated(GL10 gl, EGLConfig config)
            {
                Util.logv("PopBugs WP", "GL surface created");
                // Later surface creations, such as after a lost context, rebuild the Game's GL
                // objects instead of reinitializing it.
                if (!gameIsInitialized)
                {
                    initGame();
                }
                else
                {
                    game.dropRenderContext();
                    game.resetRenderContext();
                }
            }

            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                Util.logv("PopBugs WP", "GL surface changed");
                // The size is kept so that a restarted Game can be given the real surface size.
                game.setScreenSize(width, height);
                this.width  = width;
                this.height = height;
            }

            public void onDrawFrame(GL10 gl)
            {
                if (game == null) return;

                // The restart runs between frames on the GL thread. The old Game is closed, a new
                // one is created and initialized, and its size is restored before ticking resumes
                // in the same frame.
                if (isGameRestartPending)
                {
                    Util.logv("PopBugs WP", "processing pending restart");
                    game.close();
                    game = null;
                    gameIsInitialized = false;

                    game = new Game(Engine.this);
                    initGame();
                    // Width and height stay 0 until onSurfaceChanged runs, and in that case the
                    // display size from initGame is kept.
                    if (width != 0 && height != 0)
                    {
                        game.setScreenSize(width, height);
                    }

                    isGameRestartPending = false;
                }

                // In continuous render mode, this tick-then-render pair runs once per frame.
                game.tick();
                game.render();
            }
        }
    }
}
