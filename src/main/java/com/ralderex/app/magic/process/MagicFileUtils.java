/*
 * Resolves an app-private folder named magic_temp_folder under getFilesDir, creating it when
 * absent, and checks whether a named file exists in it; StylizeTask saves its results there.
 */
package com.ralderex.app.magic.process;

import android.content.Context;

import java.io.File;

public class MagicFileUtils {

    public static String getTempFolderPath(Context context) {
        String folderPath = context.getFilesDir().getAbsolutePath() + "/magic_temp_folder";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folderPath;
    }
    /**
     * Goes through getTempFolderPath, so even this lookup creates the folder as a side effect.
     */
    public static boolean isFileExit(Context context,String inputName){
        String filePath = getTempFolderPath(context)+ File.separator+inputName;
        File file = new File(filePath);
        return file.exists();
    }

}
