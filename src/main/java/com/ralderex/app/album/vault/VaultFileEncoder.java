/*
 * Moves files into and out of the vault and rotates their leading bytes. encodeFile renames the
 * source to the vault path, then rotates the first PrivacyPaths.fileLimit bytes in place through a
 * memory-mapped buffer. It then writes a data record holding the type and source path. restoreFile
 * reverses this: it decodes unless a lock file exists, renames the file back, and deletes the
 * record and lock file. Files are renamed, never copied.
 */
package com.ralderex.app.album.vault;

import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.album.vault.storage.DataRecordWriter;
import com.ralderex.app.album.vault.storage.PrivacyPaths;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class VaultFileEncoder {
    private static VaultFileEncoder instance = null;

    /**
     * The record path is derived from the vault path, so restoreFile can find and delete the
     * record from that path alone.
     */
    private void saveDataRecord(VaultFile file) {
        try {
            File recordFile = new File(PrivacyPaths.getDataRecordPath(file.privacyPath));
            DataRecordWriter.saveFileDataRecord(file.type, file.sourcePath, recordFile);
        } finally {
            MediaFileUtils.close(null);
        }
    }

    public static VaultFileEncoder getInstance() {
        if (instance == null) {
            synchronized (VaultFileEncoder.class) {
                if (instance == null) {
                    instance = new VaultFileEncoder();
                }
            }
        }
        return instance;
    }

    /**
     * 编码文件头字节
     *
     * @param file 大于8个字节以上的文件
     */
    public void encode(File file) throws IOException {
        // Files no longer than fileLimit are left untouched. get returns the same buffer with its
        // position advanced, so clear resets the position to 0 and put overwrites the start of the
        // file.
        int COUNT = PrivacyPaths.fileLimit;
        if (file.length() > COUNT) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                FileChannel fc = raf.getChannel();
                MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, (long) COUNT);
                byte[] midBuffer = new byte[COUNT];
                ByteBuffer temp = mbb.get(midBuffer);
                encodeHeader(midBuffer);
                temp.clear();
                mbb.put(midBuffer);
            } finally {
                MediaFileUtils.close(raf);
            }
        }
    }

    /**
     * 解码文件头字节
     *
     * @param file 大于8byte以上的文件
     */
    public void decode(File file) throws IOException {
        // Mirror of encode with the same length test and mapping, but it applies decodeHeader
        // instead.
        int COUNT = PrivacyPaths.fileLimit;
        if (file.length() > COUNT) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                MappedByteBuffer mbb = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (long) COUNT);
                byte[] midBuffer = new byte[COUNT];
                ByteBuffer temp = mbb.get(midBuffer);
                decodeHeader(midBuffer);
                temp.clear();
                mbb.put(midBuffer);
            } finally {
                MediaFileUtils.close(raf);
            }
        }
    }

    /**
     * 解码文件头
     *
     * @param header 大于8byte以上的文件头
     */
    public void decodeHeader(byte[] header) {
        // Rotates the first eight bytes left by one and leaves the rest alone, so
        // [a,b,c,d,e,f,g,h] becomes [b,c,d,e,f,g,h,a]. The array needs at least eight bytes.
        byte headerTmp = header[0];
        for (int i = 1; i < 8; i++) {
            header[i - 1] = header[i];
        }
        header[7] = headerTmp;
    }

    /**
     * 编码文件头
     *
     * @param header 大于8byte以上的文件头
     */
    public void encodeHeader(byte[] header) {
        // Rotates the whole array right by one, shifting from the end so no byte is overwritten
        // before it moves. For eight bytes, [a,b,c,d,e,f,g,h] becomes [h,a,b,c,d,e,f,g].
        int len = header.length - 1;
        byte headerTmp = header[len];
        for (int i = len - 1; i > -1; i--) {
            header[i + 1] = header[i];
        }
        header[0] = headerTmp;
    }

    /**
     * 编码至私密空间
     *
     * @param file 私密空间文件
     * @return 加密是否成功
     */
    public boolean encodeFile(VaultFile file) {
        try {
            // The replace affects only this File object. file.privacyPath keeps its original form
            // for the database row and the record path. Parent folders are created so the rename
            // has a target directory.
            File privacyFile = new File(file.privacyPath.replace("/sdcard", "/storage/emulated/0"));
            if (!privacyFile.getParentFile().exists()) {
                privacyFile.getParentFile().mkdirs();
            }
            // An existing target is never overwritten; the false result lets importFile retry with
            // another path.
            if (privacyFile.exists()) {// 是否存在文件
                return false;
            }
            //java自身的文件移动
            if (!new File(file.sourcePath).renameTo(privacyFile)) {
                return false;
            }
            //对文件进行编码
            encode(privacyFile);

            //保存还原数据
            saveDataRecord(file);
        } catch (Exception e) {
            // Also reached when encoding or saving the record fails after the rename has already
            // moved the file.
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * 从私密空间文件还原到指定目录
     * @param sourcePath 原文件路径
     * @param privacyPath 私密空间文件路径
     * @return true成功,false失败
     */
    public boolean restoreFile(String sourcePath, String privacyPath) throws IOException {
        File privacyFile = new File(privacyPath);
        File lockFile = new File(PrivacyPaths.getVideoLockPath(privacyPath));
        File sourceFile = new File(sourcePath);
        //文件存放目录是否存在
        if (!sourceFile.getParentFile().exists()) {
            sourceFile.getParentFile().mkdirs();
        }
        // When the lock file exists, the bytes are moved back without decoding. The record and
        // lock file are deleted only after a successful rename, so a failed restore leaves
        // everything in place.
        if(!sourceFile.exists()) {
            if (!lockFile.exists()) {
                decode(privacyFile);
            }
            boolean success = new File(privacyPath).renameTo(sourceFile);
            if (success) {
                File recoveryFile = new File(PrivacyPaths.getDataRecordPath(privacyPath));
                if (recoveryFile.exists()) {
                    recoveryFile.delete();
                }
                lockFile.delete();
            }
            return success;
        } else {//文件已存在
            // An existing destination is never overwritten. This unchecked exception sends
            // restorePrivacyFile to its conflict-path retry.
            throw new VaultFileExistsException();
        }
    }
}
