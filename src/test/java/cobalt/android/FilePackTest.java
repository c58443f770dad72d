/*
 * Checks that FilePack reads the same entries whether it is opened from the packaged data.dat
 * asset or from a file copy of it. A missing or unreadable pack must throw
 * IllegalArgumentException when constructed, and reads after close must fail.
 */
package cobalt.android;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilePackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void readsFilesFromAssetAndFilePacks() throws Exception {
        FilePack fromAsset = new FilePack(assets, "data.dat");
        // The temp copy gives the file constructor exactly the asset's bytes, so the two packs can
        // be compared entry by entry.
        File copy = tmp.newFile("patch-0.dat");
        try (InputStream in = assets.open("data.dat")) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FilePack fromFile = new FilePack(copy);
        byte[] script = fromAsset.getFileContents("main.lua");
        assertTrue(script.length > 0);
        // Byte-for-byte equality shows that both sources return the same entry data.
        assertArrayEquals(script, fromFile.getFileContents("main.lua"));
        assertNull(fromFile.getFileContents("nothing.lua"));

        fromFile.close();
        // A second close must not throw.
        fromFile.close();
        try {
            // Once closed, a pack must reject reads with IllegalStateException.
            fromFile.getFileContents("main.lua");
            fail();
        } catch (IllegalStateException e) {
        }
        try {
            // A null name is expected to be rejected with IllegalArgumentException.
            fromAsset.getFileContents(null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void packsThatCannotOpenThrow() throws Exception {
        File notZip = tmp.newFile("broken.dat");
        Files.write(notZip.toPath(), new byte[] { 1, 2, 3 });
        // One file does not exist, and the other exists but holds three bytes that are not a pack;
        // both must fail in the constructor.
        File[] files = { new File(tmp.getRoot(), "missing.dat"), notZip };
        for (File f : files) {
            try {
                new FilePack(f);
                fail(f.getName());
            } catch (IllegalArgumentException e) {
            }
        }
        try {
            new FilePack(assets, "missing.dat");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
