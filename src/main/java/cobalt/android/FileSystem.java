package cobalt.android;

import android.content.res.AssetManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Holder for file system configuration types.
 */
public class FileSystem {
    /**
     * List of file system mount points that compose a FileSystem object.
     *
     * <p>
     *  Mount points define the absolute path under which a given file system source appears.
     * </p>
     *
     * <p>
     *  File system sources can be any one of the following types:
     *  <ul>
     *      <li>File packs ({@link cobalt.android.FilePack}).</li>
     *      <li>APK assets ({@link cobalt.android.ApkAssetDirectory}).</li>
     *      <li>Android AssetManager ({@link android.content.res.AssetManager}).</li>
     *      <li>Readable file system paths ({@link java.io.File}).</li>
     *  </ul>
     * </p>
     */
    public static class MountPointList {
        /**
         * File system mount point that is backed by a directory
         * in the write directory.
         *
         * <p>
         *  To mount a directory in the writable file system,
         *  start the mount point with this character followed
         *  by a forward slash. Example: "~/foo".
         * </p>
         */
        public static final char WRITE_TREE_ROOT = '~';

        /**
         * Source object marking mount points that are backed by
         * a directory on the system file system.
         */
        public static final Object FILE_SYSTEM_SOURCE = new Object();

        /**
         * Add a FilePack to the list at the given mount point.
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the pack will appear. To map from the writable directory,
         *                   begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param pack File pack contents that will appear beneath the mount point in the global file system.
         * @param packPath Path within the given pack (with forward slashes) at
         *                 which the mount point will appear (e.g. "/" will cause mount point
         *                 to be backed by the file pack's root, "/myfiles" will make mount point
         *                 point to a subdirectory within the file pack).
         */
        public void add(String mountPoint, FilePack pack, String packPath) {
            // Validation runs before any list is touched, so a rejected call leaves the list
            // unchanged.
            validateMountPoint(mountPoint);

            if (pack == null || packPath == null)
                throw new IllegalArgumentException();

            // All three lists are appended together, so index i names the same mount point in each
            // of them.
            this.mountPoints.add(mountPoint);
            this.mountSources.add(pack);
            this.mountSourcePaths.add(packPath);
        }

        /**
         * Add a FilePack to the list at the given mount point.
         *
         * <p>
         *  This override will treat the entire file pack as mount point source, which is the same
         *  as calling {@link #add(String, FilePack, String)} with an empty pack path.
         * </p>
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the pack will appear. To map from the writable directory,
         *                   begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param pack File pack contents that will appear beneath the mount point.
         */
        public void add(String mountPoint, FilePack pack) {
            add(mountPoint, pack, "");
        }

        /**
         * Add an APK assets directory to the list at the given mount point.
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the directory will appear. To map from the writable
         *                   directory, begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param assets Directory of APK assets that will appear beneath the mount point in
         *               the global file system.
         * @param assetsPath Path within the given set of assets (with forward slashes) at which
         *                   the mount point will appear (e.g. "/" will cause mount point to be
         *                   backed by the APK assets root directory, "/myfiles" will make mount point
         *                   point to a subdirectory within the APK asset library).
         */
        public void add(String mountPoint, ApkAssetDirectory assets, String assetsPath) {
            validateMountPoint(mountPoint);

            if (assets == null || assetsPath == null)
                throw new IllegalArgumentException();

            this.mountPoints.add(mountPoint);
            this.mountSources.add(assets);
            this.mountSourcePaths.add(assetsPath);
        }

        /**
         * Add an APK assets directory to the list at the given mount point.
         *
         * <p>
         *  This override will treat the entire APK assets directory as mount point source, which
         *  is the same as calling {@link #add(String, ApkAssetDirectory, String)} with an empty
         *  assets path.
         * </p>
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the directory will appear. To map from the writable
         *                   directory, begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param assets Directory of APK assets that will appear beneath the mount point.
         */
        public void add(String mountPoint, ApkAssetDirectory assets) {
            add(mountPoint, assets, "");
        }

        /**
         * Add global Android asset manager to the list at the given mount point.
         *
         * <p>
         *  Note that the essential mount point source here is an {@link ApkAssetDirectory}, which
         *  means that if an APK assets directory has already been registered for the given asset
         *  manager object, that one will be automatically re-used here. Otherwise a new one will
         *  be created.
         * </p>
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the directory will appear. To map from the writable
         *                   directory, begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param assets Android application-wide asset manager that will appear beneath the mount
         *               point in the global file system.
         * @param assetsPath Path within the given set of assets (with forward slashes) at which
         *                   the mount point will appear (e.g. "/" will cause mount point to be
         *                   backed by the root assets directory, "/myfiles" will make mount point
         *                   point to a subdirectory within the global asset library).
         */
        public void add(String mountPoint, AssetManager assets, String assetsPath) {
            // Validation comes first, so an invalid mount point never causes a new wrapper to be
            // created.
            validateMountPoint(mountPoint);

            if (assets == null || assetsPath == null)
                throw new IllegalArgumentException();

            // Scan assets, see if we already have a proxy.
            for (Object assetSource : this.mountSources)
            {
                // Only ApkAssetDirectory entries can wrap an AssetManager; FilePack entries and
                // FILE_SYSTEM_SOURCE are skipped.
                if (!(assetSource instanceof ApkAssetDirectory))
                    continue;

                ApkAssetDirectory existingWrapper = (ApkAssetDirectory)assetSource;
                // Comparison is by reference, not equals, so only the very same AssetManager
                // object reuses a wrapper, and the first match wins.
                if (existingWrapper.getAssetManager() == assets)
                {
                    // Yes, so just add another mount point pointing to that.
                    add(mountPoint, existingWrapper, assetsPath);
                    // Returning at once matters: the add above appended to mountSources, and
                    // continuing this for-each loop would throw ConcurrentModificationException.
                    return;
                }
            }

            // Not found, create a proxy.
            add(mountPoint, new ApkAssetDirectory(assets), assetsPath);
        }

        /**
         * Add global Android asset manager to the list at the given mount point.
         *
         * <p>
         *  This override will treat the entire APK assets directory as mount point source, which
         *  is the same as calling {@link #add(String, AssetManager, String)} with an empty
         *  assets path.
         * </p>
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the directory will appear. To map from the writable
         *                   directory, begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param assets Android application-wide asset manager that will appear beneath the mount point.
         */
        public void add(String mountPoint, AssetManager assets) {
            add(mountPoint, assets, "");
        }

        /**
         * Add system file directory to the list at the given mount point.
         *
         * @param mountPoint Path relative to file system root (with forward slashes) at which the
         *                   contents of the directory will appear. To map from the writable
         *                   directory, begin the mount point with {@link #WRITE_TREE_ROOT}.
         * @param path Valid and readable file system directory source object that will appear
         *             beneath the mount point in the global file system.
         */
        public void add(String mountPoint, File path) {
            validateMountPoint(mountPoint);

            // isDirectory is also false for a path that does not exist, so both a missing path and
            // a plain file are rejected here.
            if (path == null || !path.isDirectory())
                throw new IllegalArgumentException();

            this.mountPoints.add(mountPoint);
            // Every directory-backed entry shares this one sentinel, so callers detect it by
            // identity; the directory itself travels in the path list.
            this.mountSources.add(FileSystem.MountPointList.FILE_SYSTEM_SOURCE);
            // getPath keeps the path as the File was built, so a relative File stays relative.
            this.mountSourcePaths.add(path.getPath());
        }

        /**
         * Get number of mount points in list.
         */
        public int size() {
            // The three lists always have equal length, so this count holds for all of them.
            return this.mountPoints.size();
        }

        /**
         * Get mount point path.
         *
         * @param pointIndex index of mount point to fetch in range size() > pointIndex >= 0.
         *
         * @return Path of given mount point (using forward slashes).
         */
        public String getMountPoint(int pointIndex) {
            // An index outside 0 to size() - 1 makes ArrayList throw IndexOutOfBoundsException;
            // the same holds for the two getters below.
            return this.mountPoints.get(pointIndex);
        }

        /**
         * Get source object corresponding to given mount point index.
         *
         * @param pointIndex index of mount point to fetch in range size() > pointIndex >= 0.
         *
         * @return See {@link #add} overrides for possible types of source objects.
         */
        public Object getMountSource(int pointIndex) {
            return this.mountSources.get(pointIndex);
        }

        /**
         * Get path within a given mount source at which the mount point should start.
         *
         * @param pointIndex index of mount point to fetch in range size() > pointIndex >= 0.
         *
         * The structure of the path varies based on the source type:
         * <dl>
         *  <dt>FilePack</dt><dd>This will be a forward-slash path from the pack root to a
         *                       subdirectory within the pack where the mount point should begin
         *                       ("/" if it should begin at the pack root, "/myfiles" if it should
         *                       begin at the pack subdirectory "myfiles", and so on).</dd>
         *  <dt>ApkAssetDirectory</dt><dd>This will be a forward-slash path from the assets root to a
         *                       subdirectory within the set of APK assets where the mount point should
         *                       begin ("/" if it should begin at the assets directory itself,
         *                       "/myfiles" if it should begin at the APK assets subdirectory "myfiles",
         *                       and so on).</dd>
         *  <dt>File</dt><dd>This is the path of the directory given when the mount point
         *                   was added.</dd>
         * </dl>
         */
        public String getMountPath(int pointIndex) {
            return this.mountSourcePaths.get(pointIndex);
        }

        // Validates the given mount point meets underlying native object requirements.
        private void validateMountPoint(String mountPoint) {
            // Rule: a mount point starting with the write tree character must be followed by a
            // slash. "~/foo" and "~/" pass, "~" and "~foo" throw.
            if (mountPoint == null)
                throw new IllegalArgumentException();

            // An empty string and any path not starting with '~' pass unchecked, including "/a~b".
            if (mountPoint.length() > 0 && mountPoint.charAt(0) == WRITE_TREE_ROOT)
                if (mountPoint.length() < 2 || mountPoint.charAt(1) != '/')
                    throw new IllegalArgumentException();
        }

        /**
         * Parallel lists: entry i of each forms one mount point, kept in insertion order; repeated
         * mount points are not rejected.
         */
        private ArrayList<String> mountPoints = new ArrayList<String>();
        private ArrayList<Object> mountSources = new ArrayList<Object>();
        private ArrayList<String> mountSourcePaths = new ArrayList<String>();
    };
}
