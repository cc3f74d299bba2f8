/*
 * Moves media into and out of the private vault. An import resolves the path, moves and
 * header-encodes the file through VaultFileEncoder, then saves a VaultFile row. A restore looks
 * the row up, moves the file back and deletes the row. Bulk import and restore run on new threads
 * and report progress by posting VaultExecutorCounter events on the default EventBus. The
 * singleton holds one shared EncodeListener.
 */
package com.ralderex.app.album.vault;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.album.vault.model.query.VaultFileDao;
import com.ralderex.app.album.vault.storage.PrivacyFlags;
import com.ralderex.app.album.vault.storage.PrivacyPaths;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class VaultDataManager {
    public static VaultDataManager instance;
    /**
     * Only one listener is kept, so registering another replaces it. itemsToPrivacy calls it with
     * no null check, so registerVaultCallback must run first.
     */
    public EncodeListener callback;
    private List<String> galleryPackages = Arrays.asList(new String[]{"com.android.gallery", "com.miui.gallery", "com.oppo.gallery3d", "cn.nubia.gallery3d", "com.google.android.apps.photos"});

    public interface EncodeListener {
        void encodeFinished(List<Uri> list);
    }

    private VaultDataManager() { init(); }

    private void init() { }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, so later calls
     * return the existing one directly.
     */
    public static VaultDataManager getInstance() {
        if (instance == null) {
            synchronized (VaultDataManager.class) {
                if (instance == null) {
                    instance = new VaultDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Prepares the folder's rows for display. fileId is copied from the database id. Type 1 files
     * use their vault path as thumbnail; all others get an empty one. Rows whose vault file is
     * missing are dropped from the returned list only, and their database rows remain.
     */
    public List<VaultFile> getPrivacyFileByFolderId(int folderId) {
        List<VaultFile> list = VaultFileDao.getInstance().selectFileByFolderId(folderId);
        Iterator<VaultFile> iterator = list.iterator();
        while (iterator.hasNext()) {
            VaultFile file = iterator.next();
            file.setFileId(file.getId());
            switch (file.type) {
                case 1:
                    file.thumbnailPath = file.privacyPath;
                    break;
                default:
                    file.thumbnailPath = "";
                    break;
            }
            if (!new File(file.privacyPath).exists()) {
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * 对文件进行加密转移到私密空间
     *
     * @param filePath 大于8byte以上的文件路径
     * @return 加密成功返回true，否则false
     */
    private boolean importFile(String filePath, int imageFolderType, int fileType) throws UnsupportedEncodingException {
        // decode the file path
        String resultPath = Uri.parse(filePath).getPath();
        // init the source file
        File sourceFile = new File(resultPath);
        if (!sourceFile.exists()) {
            if (PrivacyFlags.enabled) {
                Logger.d("VaultDataManager", "source:" + resultPath + " not found!");
            }
            return false;
        }
        VaultFile file = new VaultFile();
        file.folderId = imageFolderType;
        file.type = fileType;
        file.createTime = System.currentTimeMillis();
        file.displayName = sourceFile.getName();
        file.sourcePath = resultPath;
        file.privacyPath = PrivacyPaths.getPrivacyFilePath();
        // encode
        if (!VaultFileEncoder.getInstance().encodeFile(file)) {
            // encodeFile returns false when the target already exists, so one retry is made with
            // the path from a new getPrivacyFilePath call. The row is saved only after a
            // successful move and encode, so a failed import leaves no record.
            file.privacyPath = PrivacyPaths.getPrivacyFilePath();
            if (!VaultFileEncoder.getInstance().encodeFile(file)) {
                if (PrivacyFlags.enabled) {
                    Logger.d("VaultDataManager", "encode image faild:" + resultPath);
                }
                return false;
            }
        }
        //插入数据库
        file.save();
        return true;
    }

    /**
     * 对选择的图片进行加密
     *
     * @param fileSource       文件全路径
     * @param imageFolderId 选择你的对应的私密空间文件夹图片下
     */
    public boolean imageToPrivacy(String fileSource, Integer imageFolderId) {
        // A null folder id defaults to 1, and files are imported as type 1. Exceptions are logged
        // and reported as false.
        boolean isSucceed = false;

        if (imageFolderId == null) {
            imageFolderId = 1;
        }

        try {
            isSucceed = importFile(fileSource, imageFolderId, 1);
        } catch (Exception e) {
            Logger.error(e);
        }


        return isSucceed;
    }

    /**
     * 将图片添加到私密空间的线程组
     *
     * @param filesPath        图片url
     * @param imageFolderId 选择你的对应的私密空间文件夹图片下
     */
    public void itemsToPrivacy(final List<Uri> filesPath, final Integer imageFolderId) {
        if (filesPath != null) {
            // The whole batch runs on one new thread, in list order. After each item, whether it
            // succeeds or fails, a type 16 counter is posted. Its isFinished is true only when no
            // items remain, so subscribers can spot the last one. An empty list posts no counter
            // at all.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Iterator<Uri> it = filesPath.iterator();
                    List<Uri> resultPath = new ArrayList<>();
                    while (it.hasNext()) {
                        try {
                            Uri path = it.next();
                            Log.d("devtest01", "haha: " + path.toString());
                            if (VaultDataManager.this.imageToPrivacy(path.toString(), imageFolderId)) {
                                resultPath.add(path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This removes the failing Uri from the caller's own list, so that
                            // list must support removal.
                            it.remove();
                        } finally {
                            VaultExecutorCounter counter = new VaultExecutorCounter(16);
                            counter.isFinished = !it.hasNext();
                            EventBus.getDefault().post(counter);
                        }
                    }
                    // The listener receives only the Uris that imported successfully, in their
                    // original order. An empty input still triggers the rescan and an empty
                    // callback.
                    MediaFileUtils.scanMediaFile(MagicPhotoApplication.getInstance());
                    callback.encodeFinished(resultPath);
                }
            }).start();
        }
    }

    public VaultDataManager registerVaultCallback(EncodeListener listener) {
        callback = listener;
        return this;
    }

    /**
     * 恢复图片到源文件中
     *
     * @param context 上下文
     * @param fileId  数据库文件id
     */
    public void restorePrivacyFile(final Context context, final long fileId) {
        // A missing row ends the thread with nothing posted. Otherwise a type 17 counter with
        // isFinished true is posted in every outcome, including the early return, since that
        // return sits inside the try.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VaultFile file = VaultFileDao.getInstance().queryForPrivacyFile(fileId);
                if (file != null) {
                    String privacyPath = file.privacyPath;
                    String sourcePath = file.sourcePath;
                    try {
                        try {
                            // A false result and an existing destination are both routed into the
                            // catch, which retries once under getSourceConflictPath. If the retry
                            // fails, the row is kept and the file stays in the vault. An exception
                            // thrown during the retry is logged by the outer catch.
                            if (!VaultFileEncoder.getInstance().restoreFile(sourcePath, privacyPath)) {
                                throw new VaultFileExistsException();
                            }
                        } catch (VaultFileExistsException e) {
                            if (PrivacyFlags.enabled) {
                                Logger.d("VaultDataManager", "restore file faild,create new sourceFile and try again!");
                            }
                            sourcePath = PrivacyPaths.getSourceConflictPath(sourcePath);
                            if (!VaultFileEncoder.getInstance().restoreFile(sourcePath, privacyPath)) {
                                return;
                            }
                        }

                        // Reached only after a successful restore. Type 2 files also have a
                        // separate thumbnail, which is deleted here. The media scan and the row
                        // deletion follow, so the database never keeps a row for a file that has
                        // left the vault.
                        if (2 == file.type) {
                            //delete thumbnail
                            File thumbnailFile = new File(PrivacyPaths.getVideoThumbnailPath(privacyPath));
                            thumbnailFile.delete();
                        }
                        //更新嵌入式存储
                        MediaScannerConnection.scanFile(context, new String[]{sourcePath}, null, null);
                        //底层文件恢复成功，删除数据库记录
                        file.delete();
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        VaultExecutorCounter counter = new VaultExecutorCounter(17);
                        counter.isFinished = true;
                        EventBus.getDefault().post(counter);
                    }
                }
            }
        }).start();
    }
}
