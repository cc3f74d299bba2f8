/*
 * Builds paths for the hidden vault on external storage. The root is a dot-prefixed folder named
 * after the device's ANDROID_ID, with a data/ folder inside it, and each file is named after the
 * current time in milliseconds. Record, lock and thumbnail paths add a suffix to a privacy file
 * path. The root path is worked out once and cached in a static field. Each directory getter
 * creates its folder if it is missing, so getPrivacyFilePath creates both levels as it runs.
 */
package com.ralderex.app.album.vault.storage;

import android.provider.Settings;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;

public class PrivacyPaths {

    public static int fileLimit = 8;
    private static String privacyDirectory;
    private static String thumbnailSuffix = ".thumbnail";
    private static String conflictSuffix = ".conflict";
    private static String separator = "_";

    public static String generatePrivacyName() {
        return "" + System.currentTimeMillis();
    }

    public static String getDataRecordPath(String privacyFile) {
        // Appends "_", so ".../data/123" becomes ".../data/123_".
        return privacyFile+separator;
    }

    public static String getPrivacyDataDirectory() {
        String path = getPrivacyDirectory() + "data/";
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir makes only one level; this works because getPrivacyDirectory has just made the
            // root.
            dir.mkdir();
        }
        return path;
    }

    public static String getPrivacyDirectory() {
        if (privacyDirectory == null) {
            privacyDirectory = MediaFileUtils.getExternalStoragePublicDirectoryPath("." +
                    "magicphoto_privacy_root_" +
                    Settings.Secure.getString(MagicPhotoApplication.getInstance().getContentResolver(
                    ), Settings.Secure.ANDROID_ID)) + "/";
        }

        // Checked on every call, not only when the path is first built, so a root that was deleted
        // gets created again.
        File dir = new File(privacyDirectory);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return privacyDirectory;
    }

    public static String getPrivacyFilePath() {
        return getPrivacyDataDirectory() + generatePrivacyName();
    }

    public static String getSourceConflictPath(String source) {
        File file = new File(source);
        // Puts a random number from 0 to 999, with no padding, in front of the name, e.g. /a/b.jpg
        // becomes /a/417b.jpg.
        return file.getParent() + "/" + (int) (Math.random() * 1000) + file.getName();
    }

    public static String getVideoLockPath(String privacyFile) {
        return privacyFile + ".lock";
    }

    public static String getVideoThumbnailPath(String privacyFile) {
        return privacyFile + thumbnailSuffix;
    }
}
