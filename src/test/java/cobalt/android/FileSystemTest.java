/*
 * Checks FileSystem.MountPointList. Each add overload stores a mount point, a source and a path at
 * the next index. Invalid arguments throw IllegalArgumentException and leave the list as it was.
 */
package cobalt.android;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mountsEachKindOfSourceInOrder() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        FilePack pack = new FilePack(assets, "data.dat");
        FileSystem.MountPointList list = new FileSystem.MountPointList();
        list.add("/", pack);
        // An asset mount is stored as an ApkAssetDirectory wrapping the AssetManager, with the
        // third argument kept as its path inside the assets.
        list.add("/assets", assets, "/sub");
        list.add("~/save", tmp.getRoot());
        list.add("/more", assets);
        assertEquals(4, list.size());
        assertSame(pack, list.getMountSource(0));
        // A pack mount has an empty path.
        assertEquals("", list.getMountPath(0));
        assertSame(assets, ((ApkAssetDirectory) list.getMountSource(1)).getAssetManager());
        assertEquals("/sub", list.getMountPath(1));
        // A directory is stored as the shared FILE_SYSTEM_SOURCE marker, with the directory's own
        // path as its mount path.
        assertSame(FileSystem.MountPointList.FILE_SYSTEM_SOURCE, list.getMountSource(2));
        assertEquals(tmp.getRoot().getPath(), list.getMountPath(2));
        // The same AssetManager reuses its wrapper.
        assertSame(list.getMountSource(1), list.getMountSource(3));
        assertEquals("~/save", list.getMountPoint(2));
    }

    @Test
    public void rejectsBadMountPointsAndSourcesWithoutChangingTheList() throws IOException {
        FileSystem.MountPointList list = new FileSystem.MountPointList();
        File file = tmp.newFile("plain");
        // The rejected cases are "~" alone, "~foo", a null mount point, a plain file, and a
        // directory that does not exist. The accepted cases below show that a leading tilde must
        // be followed by a slash, while a tilde later in the name is allowed.
        Object[][] bad = { { "~", tmp.getRoot() }, { "~foo", tmp.getRoot() }, { null, tmp.getRoot() },
                { "/f", file }, { "/m", new File(tmp.getRoot(), "missing") } };
        for (Object[] b : bad) {
            try {
                list.add((String) b[0], (File) b[1]);
                fail(b[0] + " " + b[1]);
            } catch (IllegalArgumentException e) {
            }
        }
        list.add("~/", tmp.getRoot());
        list.add("/a~b", tmp.getRoot());
        list.add("", tmp.getRoot());
        // Three entries from three valid adds show that none of the five failed adds changed the
        // list.
        assertEquals(3, list.size());
    }
}
