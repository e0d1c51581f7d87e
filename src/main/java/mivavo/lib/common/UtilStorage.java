package mivavo.lib.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its downloaded and unpacked files. There are two roots, the app's external
 * files folder and, when that is missing or too full, its internal files folder. Folder arguments
 * are paths under a root, such as "jalnotia.englishlistening" or
 * "jalnotia.englishlistening/phrase/data".
 */
public class UtilStorage {

    private static final String TAG = "UtilStorage";

    private static File[] getRoots(Context context) {
        return new File[]{context.getExternalFilesDir(null), context.getFilesDir()};
    }

    /**
     * The folder under the first root with at least minFreeSpace bytes usable, made first when
     * create is true. Null when no root has that much room.
     */
    public static File getStorageDirByMinFreeSpace(Context context, String folder, long minFreeSpace, boolean create) {
        for (File root : getRoots(context)) {
            if (root != null && root.getUsableSpace() >= minFreeSpace) {
                File dir = new File(root, folder);
                if (create && !dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            }
        }
        return null;
    }

    /**
     * The file folder/name under whichever root holds it, or null when it is in neither.
     */
    public static File getCacheFile(Context context, String folder, String name) {
        for (File root : getRoots(context)) {
            if (root == null) {
                continue;
            }
            File file = new File(new File(root, folder), name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Where to write folder/subFolder/name: under the first root with at least minFreeSpace bytes
     * usable, its folders made. The file itself is not created; with deleteExisting an old copy is
     * removed. Null when no root has that much room.
     */
    public static File createCacheFile(Context context, long minFreeSpace, String folder, String subFolder,
                                       String name, boolean deleteExisting) {
        File dir = getStorageDirByMinFreeSpace(context, folder + File.separator + subFolder, minFreeSpace, true);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        if (deleteExisting && file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * Copies the asset path (a file, or a folder with everything in it) to destDir/path.
     */
    public static void copyFileOrDir(AssetManager assetManager, Context context, String path, String destDir) {
        try {
            String[] children = assetManager.list(path);
            if (children.length == 0) {
                copyAssetFile(assetManager, path, new File(destDir, path));
            } else {
                new File(destDir, path).mkdirs();
                for (String child : children) {
                    copyFileOrDir(assetManager, context, path + "/" + child, destDir);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copyFileOrDir " + path, e);
        }
    }

    private static void copyAssetFile(AssetManager assetManager, String path, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = assetManager.open(path); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
