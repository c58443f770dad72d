// Stand-in for the native methods of cobalt.android.ApkAssetDirectory (library "popbugs"): a handle
// for an AssetManager, which Engine.readFile reads through.
package stubs.engine;

import android.content.res.AssetManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cobalt.android.ApkAssetDirectory", isInAndroidSdk = false)
public class ShadowApkAssetDirectory {
    private static final Map<Long, AssetManager> directories = new ConcurrentHashMap<Long, AssetManager>();

    @Implementation
    protected static long create(AssetManager assets) {
        long handle = Engine.newHandle();
        directories.put(handle, assets);
        return handle;
    }

    @Implementation
    protected static void destroy(long handle) {
        directories.remove(handle);
    }
}
