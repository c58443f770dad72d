package com.brinovan.popbugs;

import static com.brinovan.popbugs.GameActivityTest.writePack;
import static org.junit.Assert.*;

import cobalt.android.FileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void patchDataIsFlushedInstalledAndMounted() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "patch");
        File src = new File(app.getCacheDir(), "download.dat");
        writePack(src, "a.lua");
        assertFalse(app.installPatchFile(src));

        // Another app version's data is flushed and the version code (1) written big-endian.
        dir.mkdirs();
        Util.writeFileContents(new File(dir, ".version"), new byte[] { 0, 0, 1, 2 });
        writePack(new File(dir, "patch-1.dat"), "old.lua");
        app.checkPatchData();
        assertArrayEquals(new byte[] { 0, 0, 0, 1 }, Util.readFileContents(new File(dir, ".version")));
        assertFalse(new File(dir, "patch-1.dat").exists());

        // The first free slot; a leftover just past the gap goes; the source is moved.
        assertTrue(app.installPatchFile(src));
        assertFalse(src.exists());
        writePack(new File(dir, "patch-3.dat"), "stale.lua");
        writePack(src, "b.lua");
        assertTrue(app.installPatchFile(src));
        assertTrue(new File(dir, "patch-2.dat").exists());
        assertFalse(new File(dir, "patch-3.dat").exists());
        assertFalse(app.installPatchFile(src));

        // The same version keeps the patches.
        app.checkPatchData();
        assertTrue(new File(dir, "patch-1.dat").exists());

        // Newest first; a pack that won't open is deleted with all that follow it (the newer ones).
        writePack(new File(dir, "patch-3.dat"), "c.lua");
        Util.writeFileContents(new File(dir, "patch-2.dat"), new byte[] { 1, 2, 3 });
        FileSystem.MountPointList mounts = new FileSystem.MountPointList();
        app.mountPatchFilePacks(mounts);
        assertEquals(1, mounts.size());
        assertNotNull(Engine.readFile(mounts, "c.lua"));
        assertFalse(new File(dir, "patch-2.dat").exists() || new File(dir, "patch-3.dat").exists());
        assertTrue(new File(dir, "patch-1.dat").exists());
    }
}
