package cobalt.android;

import android.content.res.AssetManager;

/**
 * ApkAssetDirectory object managed by corresponding native AssetDirectory implementation.
 *
 * <p>
 *  This is just a wrapper for AssetManager to give Java callers direct control over its
 *  lifetime.
 * </p>
 */
public class ApkAssetDirectory {
    static {
        // Loading the library here binds create and destroy before any instance can be
        // constructed.
        System.loadLibrary(Config.SHARED_LIBRARY_NAME);
    }

    /**
     * Construct wrapper for AssetManager object.
     *
     * @param assets Asset manager to wrap.
     */
    public ApkAssetDirectory(AssetManager assets){
        if (assets == null){
            throw new IllegalArgumentException();
        }
        // The AssetManager reference is kept beside the native handle so MountPointList can find
        // an existing wrapper by identity through getAssetManager.
        this.handle = create(assets);
        this.assetManager = assets;
    }

    /**
     * Release resources and close the wrapper immediately.
     *
     * @throws Throwable Error while finalizing.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Destroy native object immediately.
     */
    public void close() {
        // A zero handle marks a closed wrapper, so close may run again, including from finalize,
        // and destroy is called at most once.
        if (handle != 0L){
            destroy(handle);
            handle = 0L;
        }
    }

    /**
     * Get the wrapped AssetManager object.
     */
    public AssetManager getAssetManager() {
        return this.assetManager;
    }

    private static native long create(AssetManager assets);
    private static native void destroy(long handle);

    // Handle to underlying ApkAssetDirectory native object.
    private long handle;

    // Wrapped AssetManager object.
    private AssetManager assetManager;
}
