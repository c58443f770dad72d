/*
 * Main activity built on BaseGameActivity. It adds two app-private directories to the mount points
 * from the base class, and it reports app activation and deactivation to the Facebook events
 * logger. It also logs each lifecycle call. Every override calls super before doing its own work.
 */
package com.brinovan.popbugs;

import android.content.Intent;
import android.os.Bundle;

import cobalt.android.FileSystem;

import com.facebook.AppEventsLogger;

import java.io.File;

public class MainActivity extends BaseGameActivity {

    @Override
    public FileSystem.MountPointList getMountPoints() {
        FileSystem.MountPointList mountPoints = super.getMountPoints();

        // mkdir returns false when the folder already exists, and the path is mounted either way.
        File saveDirectory = new File(getFilesDir(), "save");
        saveDirectory.mkdir();
        // Scripts see the internal files "save" folder as "~/save".
        mountPoints.add("~/save", saveDirectory);

        // Lives under the app cache directory, which Android may clear when storage runs low, so
        // only rebuildable data belongs in "~/cache".
        File cacheDirectory = new File(getCacheDir(), "gameCache");
        cacheDirectory.mkdir();
        mountPoints.add("~/cache", cacheDirectory);

        return mountPoints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.logv("PopBugs", "Activity.onCreate();");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.logv("PopBugs", "Activity.onDestroy();");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.logv("PopBugs", "Activity.onStart();");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.logv("PopBugs", "Activity.onStop();");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, so each visible stretch of the activity is reported
        // as one session.
        AppEventsLogger.deactivateApp(this);
        Util.logv("PopBugs", "Activity.onPause();");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        Util.logv("PopBugs", "Activity.onResume();");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first; this override only logs it.
        super.onActivityResult(requestCode, resultCode, data);

        Util.logv("PopBugs", "onActivityResult(" + requestCode + ", " + resultCode + ")");
    }
}
