package com.brinovan.popbugs;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import cobalt.android.FileSystem;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Activity that runs one Game in a GameView, the way WallpaperService.Engine runs the wallpaper.
 * The view's GL thread is the game thread. Subclasses pick the start script and the Google API
 * features from their constructors, and add mount points and script bindings of their own.
 */
public class BaseGameActivity
extends Activity
implements Game.ThreadBridge
{
    private int features;
    private String startScript = "main.lua";

    private Game game;
    private GameView gameView;
    private GoogleApiHelper googleApiHelper;

    protected void setFeatures(int features)
    {
        this.features = features;
    }

    protected void setStartScript(String startScript)
    {
        this.startScript = startScript;
    }

    /**
     * Patch packs come first, newest first, so they override the base pack mounted after them.
     */
    public FileSystem.MountPointList getMountPoints()
    {
        Application app = (Application)getApplication();
        FileSystem.MountPointList mountPoints = new FileSystem.MountPointList();
        app.mountPatchFilePacks(mountPoints);
        mountPoints.add("/", app.getBaseDataPack());
        return mountPoints;
    }

    /** Runs on the game thread after init and before the start script. */
    public void onInitialized(Game game)
    {
        new CommercialBreak(this, game).bindApi();
        new FacebookAnalyticsClient(this).bindApi(game);
        new FyberOffers(this, game, gameView).bindApi();
        new GameAnalyticsClient(this, game, gameView).bindApi();
        new MyAppFreeApi(this, game).bindApi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((Application)getApplication()).checkPatchData();

        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ApiHelpers_19.setSystemUiVisibility(decorView);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            ApiHelpers_16.setSystemUiVisibility(decorView);
        else
            ApiHelpers_11.setSystemUiVisibility(decorView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            ApiHelpers_18.setScreenOrientationUserPortrait(this);

        googleApiHelper = new GoogleApiHelper();
        googleApiHelper.init(this, features);

        game = new Game(this);
        gameView = new GameView(this, game, new Renderer());
        setContentView(gameView);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        googleApiHelper.start(this);
    }

    @Override
    protected void onStop()
    {
        googleApiHelper.stop();
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same order as the wallpaper: the renderer resumes before the game hears it regained
        // focus. The events are queued, not waited for, since the first resume comes before the
        // surface exists.
        gameView.onResume();
        queueGameThreadEvent(new Runnable() {
            public void run()
            {
                if (game == null || !game.isGameStarted()) return;
                game.notifyRegainedFocus();
            }
        });
    }

    @Override
    protected void onPause()
    {
        queueGameThreadEvent(new Runnable() {
            public void run()
            {
                if (game == null || !game.isGameStarted()) return;
                game.notifyLostFocus();
            }
        });
        gameView.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Runnable close = new Runnable() {
            public void run()
            {
                game.dropRenderContext();
                game.close();
                game = null;
            }
        };
        // As the wallpaper does, the game is closed on the game thread before the view goes. A game
        // that never started would hold that task back for good, so it is only queued.
        if (game.isGameStarted())
        {
            try
            {
                game.execGameThreadTask(close);
            }
            catch (Exception e)
            {
                Util.logd("PopBugs", "Ignored exception closing the game", e);
            }
        }
        else
        {
            queueGameThreadEvent(close);
        }
        googleApiHelper.destroy();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        googleApiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void queueGameThreadEvent(Runnable action)
    {
        gameView.queueEvent(action);
    }

    @Override
    public void queueUiThreadEvent(Runnable action)
    {
        runOnUiThread(action);
    }

    private class Renderer implements GLSurfaceView.Renderer
    {
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // On a later surface the game state is kept and only the render context is rebuilt.
            if (!game.isGameStarted())
            {
                game.init(getMountPoints());
                onInitialized(game);

                // The display size serves until onSurfaceChanged gives the real surface size.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                game.setScreenSize(metrics.widthPixels, metrics.heightPixels);

                game.startGame(startScript);
            }
            else
            {
                game.dropRenderContext();
                game.resetRenderContext();
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            game.setScreenSize(width, height);
        }

        public void onDrawFrame(GL10 gl)
        {
            // Cleared once onDestroy's close has run on this thread.
            if (game == null) return;

            game.tick();
            game.render();
        }
    }
}
