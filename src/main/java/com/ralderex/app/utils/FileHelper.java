/*
 * Reads whole files or streams into UTF-8 strings by copying 8 KB chunks into memory. readFile
 * opens and closes the file itself and turns any failure into an empty string; readText leaves
 * both the stream and its errors to the caller.
 */
package com.ralderex.app.utils;

import com.ralderex.app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    /** The file's text (UTF-8); empty if it cannot be read. */
    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readText(in);
        } catch (Exception e) {
            Logger.error(e);
            return "";
        } finally {
            MediaFileUtils.close(in);
        }
    }

    /** The rest of the stream as UTF-8 text; the stream is left open. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding happens once at the end, so a multi-byte character split across two chunks
        // still comes out whole.
        return out.toString("UTF-8");
    }
}
