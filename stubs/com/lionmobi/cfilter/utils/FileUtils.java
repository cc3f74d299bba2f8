// Stand-in for the filter library's storage helpers: the app's folders under external storage.
package com.lionmobi.cfilter.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class FileUtils {
    public static String getFilesDirForFilterFile(Context context) {
        return storageDir(context, "filter").getAbsolutePath();
    }

    /** Ends with a separator, so a file name can be appended directly. */
    public static String getFilesDirForPipFile(Context context) {
        return storageDir(context, "pip").getAbsolutePath() + File.separator;
    }

    public static String encodeTempEditFolder(Context context) {
        File dir = storageDir(context, "temp_edit");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * A frame is ready when its downloaded zip is whole (its central directory reads) and holds
     * the config.json the editor loads.
     */
    public static boolean isPIPHasDownloadAndVerifyIntegrity(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        File zip = new File(getFilesDirForPipFile(context) + name + ".zip");
        if (!zip.isFile() || zip.length() == 0) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            return zipFile.getEntry("config.json") != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static File storageDir(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, name);
    }
}
