package cobalt.android;

import android.content.res.AssetManager;

import java.io.File;

/**
 * FilePack object managed by corresponding native FileSystem implementation.
 *
 * <p>
 *  A file pack is a simple, read-only store of files grouped together into a single container
 *  (e.g. like in a zip file).
 * </p>
 */
public class FilePack {
    static {
        // Loading the library here binds the native methods before any pack is opened.
        System.loadLibrary(Config.SHARED_LIBRARY_NAME);
    }

    /**
     * Open file pack for reading.
     *
     * @param packFile Singular readable file that contains all files to be included in pack.
     */
    public FilePack(File packFile)
    {
        if (packFile == null)
            throw new IllegalArgumentException();

        this.handle = create(packFile.getPath());
        // Zero from create means the pack could not be opened, so no instance is ever left holding
        // a zero handle after construction.
        if (this.handle == 0L)
            throw new IllegalArgumentException();
    }

    /**
     * Open file pack for reading.
     *
     * @param assets Asset manager that has access to the given pack asset.
     * @param packAsset Name of asset (relative to assets root) bundled into application
     *                  apk that contains all files to be included in pack.
     */
    public FilePack(AssetManager assets, String packAsset)
    {
        if (assets == null)
            throw new IllegalArgumentException();

        if (packAsset == null)
            throw new IllegalArgumentException();

        this.handle = createFromAsset(assets, packAsset);
        if (this.handle == 0L)
            throw new IllegalArgumentException();

        // Stored only after the native pack opened, so the reference is held exactly while an
        // asset-backed handle is live.
        this.assetManager = assets;
    }

    /**
     * Release resources and close file immediately.
     *
     * @throws Throwable Error while finalizing.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Close file pack immediately.
     */
    public void close() {
        // A zero handle marks a closed pack, so repeated close calls and the later finalize are
        // no-ops and destroy runs at most once.
        if (this.handle != 0L) {
            destroy(this.handle);
            this.handle = 0L;
        }

        // Cleared on close whichever constructor was used, so a closed pack holds no asset
        // manager.
        this.assetManager = null;
    }

    /**
     * Get contents of file contained in pack.
     *
     * @param filePath Relative path to file (forward slashes).
     */
    public byte[] getFileContents(String filePath) {
        if (filePath == null)
            throw new IllegalArgumentException();

        // Reading after close fails here instead of passing a zero handle to native code.
        if (this.handle == 0L)
            throw new IllegalStateException();

        return getFileContents(this.handle, filePath);
    }

    private static native long create(String packFile);
    private static native long createFromAsset(AssetManager assets, String packAsset);
    private static native void destroy(long handle);
    private static native byte[] getFileContents(long handle, String filePath);

    // Handle to underlying FilePack native object.
    private long handle;

    // Asset manager in case this is a pack of APK assets.
    private AssetManager assetManager;
}
