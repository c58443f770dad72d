/*
 * Runs the wallpaper-settings script in a game activity and lets it send byte commands to the
 * running wallpaper. It mounts the same files/wallpaper directory as the wallpaper engine, so both
 * see the same saved data. It also binds android.sendWallpaperServiceCommand, which requires a
 * byte array as its first argument and broadcasts it through
 * WallpaperService.sendWallpaperCommand.
 */
package com.brinovan.popbugs;

import android.os.Build;

import cobalt.android.FileSystem;

import java.io.File;

//
// Settings for the application going when a user attempts
// to change live wallpaper settings
//
public class WallpaperSettingsActivity
extends BaseGameActivity
{
    public WallpaperSettingsActivity()
    {
        setFeatures(1);
        setStartScript("wallpaper-settings.lua");
    }

    @Override
    public FileSystem.MountPointList getMountPoints()
    {
        FileSystem.MountPointList mountPoints = super.getMountPoints();
        File savesDir = new File(getFilesDir(), "wallpaper");
        // mkdir returns false when the directory already exists, which is ignored.
        savesDir.mkdir();
        mountPoints.add("~/wallpaper", savesDir);
        return mountPoints;
    }

    @Override
    public void onInitialized(Game game)
    {
        super.onInitialized(game);

        game.setScriptValue("android.serial", Build.SERIAL);

        game.bindAsyncUiThreadedScriptCallback("android.sendWallpaperServiceCommand", new Game.AsyncScriptFunction()
        {
            @Override public void run(Game game, Object[] args)
            {
                // Calls with no arguments or a non-byte-array first argument are rejected; any
                // extra arguments are ignored.
                if (args.length < 1 || !(args[0] instanceof byte[]))
                {
                    throw new IllegalArgumentException("a byte-encoded payload must be specified");
                }
                // The application context supplies the package name that sendWallpaperCommand uses
                // to keep the broadcast within this app.
                WallpaperService.sendWallpaperCommand(getApplicationContext(), (byte[])args[0]);
            }
        });
    }
}
