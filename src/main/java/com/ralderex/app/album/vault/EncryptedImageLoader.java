/*
 * Glide stream loader that turns a vault file path into displayable bytes. It reads the whole file
 * into memory and undoes the rotation on its first eight bytes, so vault images can be shown
 * without restoring them.
 */
package com.ralderex.app.album.vault;

import com.bumptech.glide.load.data.ByteArrayFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EncryptedImageLoader implements StreamModelLoader<String> {
    /**
     * The model string is used as a file path, and width and height are ignored. Any exception
     * yields an empty byte array instead of an error.
     */
    public DataFetcher<InputStream> getResourceFetcher(String url, int width, int height) {
        File file = new File(url);
        byte[] bytes = new byte[((int) file.length())];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            in.read(bytes, 0, 8);
            // The first eight bytes are decoded in place before the rest is read into the same
            // buffer after them.
            VaultFileEncoder.getInstance().decodeHeader(bytes);
            in.read(bytes, 8, ((int) file.length()) - 8);
        } catch (Exception ex) {
            Logger.error(ex);
            bytes = new byte[0];
        } finally {
            MediaFileUtils.close(in);
        }
        return new ByteArrayFetcher(bytes, url);
    }
}
