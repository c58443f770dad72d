// Stand-in for the native methods of cobalt.android.FilePack (library "popbugs"): a pack is a zip
// file, read whole into memory when opened; 0 from create means it could not be opened.
package stubs.engine;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cobalt.android.FilePack", isInAndroidSdk = false)
public class ShadowFilePack {
    private static final Map<Long, Map<String, byte[]>> packs = new ConcurrentHashMap<Long, Map<String, byte[]>>();

    @Implementation
    protected static long create(String packFile) {
        try (InputStream in = new FileInputStream(packFile)) {
            return open(in);
        } catch (IOException e) {
            return 0L;
        }
    }

    @Implementation
    protected static long createFromAsset(AssetManager assets, String packAsset) {
        try (InputStream in = assets.open(packAsset)) {
            return open(in);
        } catch (IOException e) {
            return 0L;
        }
    }

    @Implementation
    protected static void destroy(long handle) {
        packs.remove(handle);
    }

    @Implementation
    protected static byte[] getFileContents(long handle, String filePath) {
        Map<String, byte[]> files = packs.get(handle);
        if (files == null)
            throw new IllegalStateException("no pack " + handle);
        while (filePath.startsWith("/"))
            filePath = filePath.substring(1);
        byte[] data = files.get(filePath);
        return data == null ? null : data.clone();
    }

    private static long open(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry = zip.getNextEntry();
        // A stream that is not a zip yields no entry: the pack cannot be opened.
        if (entry == null)
            return 0L;
        for (; entry != null; entry = zip.getNextEntry())
            if (!entry.isDirectory())
                files.put(entry.getName(), Engine.readAll(zip));
        long handle = Engine.newHandle();
        packs.put(handle, files);
        return handle;
    }
}
