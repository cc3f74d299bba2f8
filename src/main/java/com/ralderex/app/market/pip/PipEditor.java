/*
 * Builds and saves a picture-in-picture image. A named frame zip is unpacked into the app's files
 * folder, its config.json and SVG layout are read, and the photo, a back layer and an optional top
 * mask are prepared for PIPSurfaceView. init must finish before any other instance call, because
 * each of them reads the config, paths, photoBitmap or backZone that init fills. save renders the
 * same layers off the calling thread into a JPEG that is as wide as the view.
 */
package com.ralderex.app.market.pip;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.market.adapter.bean.PIPConfigBean;
import com.ralderex.app.market.widget.PIPBackView;
import com.ralderex.app.market.widget.PIPSurfaceView;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.utils.FileHelper;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.image.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

/**
 * pip 照片编辑器
 */
public class PipEditor {

    private Context context;
    private PIPSurfaceView surfaceView;
    /**
     * Clip shapes parsed from the layout SVG; only the first one is used, both on screen and in
     * the saved image.
     */
    private List<Path> paths;
    private com.ralderex.app.market.widget.backzone.BackZone backZone;
    /**
     * Null when the config has no mask image, which renderResult treats as nothing to draw.
     */
    private Bitmap maskBitmap;
    /**
     * Owned here: it is recycled before a new photo loads and again in free.
     */
    private Bitmap photoBitmap;
    private PIPConfigBean config;
    private String configName;
    private Uri lastUri;

    /**
     * Pip config 存储的文件夹路径，该处放压缩包
     */
    public static final String pipFilesDir = FileUtils.getFilesDirForPipFile(MagicPhotoApplication.getInstance());
    public static final String configDirName = "pip_config" + File.separator;

    public PipEditor(final Context context, PIPSurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
    }

    /**
     * 初始化pip module
     *
     * @param uri    图片uri
     * @param listener pip初始化完毕 or 初始化失败
     */
    public void init(Uri uri, String configName, OnCompleteListener listener) {
        // configName must not be null. A repeat request still reports onComplete, without
        // reloading anything.
        if (configName.equals(this.configName) && lastUri != null && uri.equals(lastUri)) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        // Stored first so that getConfigDir points at the new frame. The order below matters:
        // loadPhoto reads the config size, and a blur background needs the loaded photo.
        this.configName = configName;
        try {
            unzipConfigZip(context, configName);
            loadConfig();
            loadPhoto(uri);
            parseLayout();
            createBackZone();
            loadMask();
            // An SVG with no path makes paths.get(0) throw, and that lands in onError like any
            // other step's failure. configName keeps its new value even then.
            surfaceView.setConfig(paths.get(0), photoBitmap, maskBitmap, getConfigWidth(), getConfigHeight());
            if (listener != null) {
                listener.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Names of the frames whose zips are copied from assets into pipFilesDir on first use.
     */
    public static String[] localFrameNames = new String[]{"frame0", "frame1", "frame2"};

    public static boolean isLocalFrameName(String frameName) {
        for (String name : localFrameNames) {
            if (TextUtils.equals(frameName, name)) return true;
        }
        return false;
    }

    /**
     * Static and synchronized on the class, so two extractions never overlap, and the nested
     * copyAssetZipToDownloadPath call re-enters the same lock. Any other name must already have
     * its zip in pipFilesDir, or ZipFile throws.
     */
    public static synchronized void unzipConfigZip(Context context, String configName) throws IOException {
        // 将zip包放置在指定目录
        if (isLocalFrameName(configName)) {
            File zipFile = new File(pipFilesDir + configName + ".zip");
            if (!zipFile.exists()) {
                copyAssetZipToDownloadPath(configName);
            }
        }
        if (!checkConfigExist(context, configName)) {
            ZipFile zipFile = new ZipFile(pipFilesDir + configName + ".zip");
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // 如果是文件夹，就创建个文件夹
                if (entry.isDirectory()) {
                    String outPath = getConfigDirPath(context, configName) + (entry.getName());
                    // Re-decodes the path's ISO-8859-1 bytes as GB2312 before the folder is made.
                    outPath = new String(outPath.getBytes("8859_1"), "GB2312");
                    File outDir = new File(outPath);
                    if (isInsideDir(outDir, getConfigDirPath(context, configName))) {
                        outDir.mkdir();
                    }
                    continue;
                }
                // The first segment of the entry name is its top-level folder; for "img/a.png"
                // that is "img".
                String[] entryName = entry.getName().split("/");
                File dirFile = new File(getConfigDirPath(context, configName) + entryName[0]);
                File file = new File(getConfigDirPath(context, configName) + entry.getName());
                // 跳过会写到配置目录之外的条目
                if (!file.getCanonicalPath().startsWith(
                        new File(getConfigDirPath(context, configName)).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (dirFile.exists()) {
                    file.delete();
                }
                // For a root-level entry such as config.json, dirFile is the file's own path, so
                // mkdirs makes an empty folder there; the delete below removes it before
                // createNewFile.
                dirFile.mkdirs();
                // 如果是文件，就先创建一个文件，然后用io流把内容copy过去
                if (file.exists())
                    file.delete();

                file.createNewFile();
                // 将压缩文件内容写入到这个文件中
                InputStream is = zipFile.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream os = new BufferedOutputStream(fos);
                BufferedInputStream bis = new BufferedInputStream(is);
                // Copies in 1024-byte chunks until read returns -1. Closing the buffered streams
                // also closes the entry stream and the file.
                while ((readLen = bis.read(buffer, 0, 1024)) != -1) {
                    os.write(buffer, 0, readLen);
                }
                bis.close();
                os.close();
            }
            zipFile.close();
        }
    }

    /**
     * 加载照片文件
     */
    private void loadPhoto(Uri uri) throws IOException {
        // Frees the previous photo so that repeated init calls do not hold two full bitmaps.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

        int originW = bitmap.getWidth();
        int originH = bitmap.getHeight();
        // Takes the larger of the two ratios so the photo covers the whole frame. A 1200x1200
        // photo in a 600x800 config gives ratios of 0.5 and 0.667, so it becomes 800x800.
        float scaleW = getConfigWidth() / originW;
        float scaleH = getConfigHeight() / originH;
        int scaleInnerW;
        int scaleInnerH;
        if (scaleW > scaleH) {
            scaleInnerW = (int) getConfigWidth();
            scaleInnerH = (int) (originH * scaleW);
        } else {
            scaleInnerH = (int) getConfigHeight();
            scaleInnerW = (int) (originW * scaleH);
        }
        photoBitmap = Bitmap.createScaledBitmap(bitmap, scaleInnerW, scaleInnerH, true);
        // The turn comes after scaling, so an angle of 90 or 270 swaps the scaled width and
        // height.
        int angle = ImageLoader.getPictureRotateAngle(uri.getPath());
        Matrix rotation = new Matrix();
        rotation.postRotate(angle);
        photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), rotation, true);

        // Both calls hand back their source when nothing changes, e.g. a 600-wide photo unturned
        // in a 600-wide config; then the decoded photo is the one kept.
        if (bitmap != photoBitmap) {
            bitmap.recycle();
        }
    }

    /**
     * 创建背景层 类型有图片、颜色，否则由照片生成
     */
    private void createBackZone() {
        // An image file wins over a color, and the blurred photo is the fallback. getBackground()
        // must not be null, and a bad color string throws from parseColor.
        if (!TextUtils.isEmpty(config.getBackground().getImage())) {
            backZone = new com.ralderex.app.market.widget.backzone.BitmapBackZone(getBitmap(config.getBackground().getImage()), getConfigWidth(), getConfigHeight());
        } else if (!TextUtils.isEmpty(config.getBackground().getColor())) {
            backZone = new com.ralderex.app.market.widget.backzone.ColorBackZone(Color.parseColor(config.getBackground().getColor()), (int) getConfigWidth(), (int) getConfigHeight());
        } else {
            backZone = new com.ralderex.app.market.widget.backzone.BlurBackZone(photoBitmap, context, getConfigWidth(), getConfigHeight());
        }
    }

    /**
     * 创建图片最上层 装饰用
     */
    private void loadMask() {
        if (config.getMask() != null && !TextUtils.isEmpty(config.getMask().getPngcover())) {
            // getBitmap may return null here, which leaves the frame without a mask.
            maskBitmap = getBitmap(config.getMask().getPngcover());
        } else {
            maskBitmap = null;
        }
    }

    /**
     * 根据config文件创建对应得遮罩路径
     */
    private void parseLayout() throws IOException, ParseException, XmlPullParserException {
        // A layoutsvg that resolves outside the frame folder raises an IOException, which init
        // passes to onError.
        File layoutFile = new File(getConfigDir() + config.getLayoutsvg());
        if (!isInsideDir(layoutFile, getConfigDir())) {
            throw new IOException("Layout file is outside the config directory: " + config.getLayoutsvg());
        }
        paths = SvgPathParser.parseXMLWithPull(FileHelper.readFile(layoutFile));
    }

    /**
     * 通过文件名获取到bitmap
     */
    public Bitmap getBitmap(String fileName) {
        // Returns null when the name resolves outside the frame folder or its canonical path
        // cannot be read. BitmapFactory also returns null for an unreadable image.
        File file = new File(getConfigDir() + fileName);
        try {
            if (!isInsideDir(file, getConfigDir())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static boolean isInsideDir(File file, String dirPath) throws IOException {
        // The added separator makes both the folder itself and its siblings fail: with dir /a/abc,
        // /a/abc/x.png passes but /a/abcd/x.png does not.
        return file.getCanonicalPath().startsWith(new File(dirPath).getCanonicalPath() + File.separator);
    }


    private String getConfigDir() {
        return getConfigDirPath(context, configName);
    }

    /**
     * 加载pip配置文件
     */
    private void loadConfig() {
        String json = FileHelper.readFile(new File(getConfigDir() + "config.json"));
        config = new Gson().fromJson(json, PIPConfigBean.class);
    }

    /**
     * 保存图片
     */
    public void save(final OnSaveListener listener) {
        // Rendering, writing and both callbacks all run inside this runnable, not on the caller's
        // thread unless the executor happens to run it there.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    String result_file_name = FileUtils.encodeTempEditFolder(context) + File.separator + "sticker_temp_file.jpeg";
                    String result_path = PictureSaver.savePicture(context, renderResult(), result_file_name).getPath();
                    if (listener != null) {
                        listener.onSaveSuccess(result_path);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onSaveError(e);
                    }
                }
            }
        });
    }

    /**
     * 生成编辑好的图像
     */
    private Bitmap renderResult() {
        Matrix otherToInner = new Matrix();
        Matrix imgMatrix = new Matrix(surfaceView.getInnerMatrix());
        // Output width follows the view and height keeps the config's aspect ratio: a 600x800
        // config on a 1080-wide view gives 1080x1440.
        Bitmap result = Bitmap.createBitmap(surfaceView.getWidth(), (int) (getConfigHeight() * surfaceView.getWidth() / getConfigWidth()), Bitmap.Config.ARGB_8888);
        // Maps config space onto the output. For 600x800 into 1080x1440, the translate is (240,
        // 320); scaling by 1.8 about (540, 720) then sends (0,0) to (0,0) and (600,800) to
        // (1080,1440).
        otherToInner.preTranslate((result.getWidth() - getConfigWidth()) / 2f, (result.getHeight() - getConfigHeight()) / 2f);
        float scale = result.getWidth() / getConfigWidth();
        otherToInner.postScale(scale, scale, result.getWidth() / 2, result.getHeight() / 2);
        // Shifts the on-screen photo matrix by half the height gap, using integer division, so the
        // view's content stays centered in the output.
        imgMatrix.postTranslate(0, (result.getHeight() - surfaceView.getHeight()) / 2);
        // Copied so that the stored path keeps its config coordinates for the view.
        Path innerPath = new Path(paths.get(0));
        innerPath.transform(otherToInner);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        // 绘制背景
        canvas.drawBitmap(backZone.drawBack(), otherToInner, paint);
        // Save, clip and restore confine only the photo to the layout shape; the mask is drawn
        // after restore, so it is not clipped.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        // 绘制内容
        canvas.clipPath(innerPath);
        canvas.drawBitmap(photoBitmap, imgMatrix, paint);
        canvas.restore();
        // 绘制遮罩
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, otherToInner, paint);
        }
        return result;
    }

    /**
     * 刷新内层图片
     */
    public void showInner() {
        surfaceView.refreshInner();
    }

    /**
     * 显示背景
     */
    public void showBack(PIPBackView backView) {
        // getBackZone builds the back layer if it is missing; that still needs a loaded config
        // and, for a blur, the photo.
        backView.refresh(getBackZone().drawBack(), null, (int) getConfigWidth(), (int) getConfigHeight());
    }

    public float getConfigWidth() {
        return config.getWidth();
    }

    public float getConfigHeight() {
        return config.getHeight();
    }

    /**
     * After this, init must run again before any rendering, since the photo is gone and
     * backZone.destory has been called.
     */
    public void free() {
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        if (backZone != null) {
            backZone.destory();
        }
    }

    /**
     * 获取背景管理器
     */
    public com.ralderex.app.market.widget.backzone.BackZone getBackZone() {
        if (backZone == null) {
            createBackZone();
        }
        return backZone;
    }

    public static boolean checkConfigExist(Context context, String configName) {
        // Looks for a non-empty folder named after the config inside the config's own folder, so
        // the result depends on the zip holding a top-level folder of that name.
        File configDir = new File(getConfigDirPath(context, configName) + configName);
        if (configDir.isDirectory() && configDir.listFiles().length > 0) {
            return true;
        }
        return false;
    }

    public static String getConfigDirPath(Context context, String configName) {
        // Ends with a separator so that callers can append file or entry names directly.
        return context.getFilesDir() + File.separator + configDirName + File.separator + configName + File.separator;
    }

    /**
     * 拷贝Asset中zip文件至下载目录
     */
    protected static synchronized void copyAssetZipToDownloadPath(String configName) throws IOException {
        // The source is pip_config/<name>/<name>.zip in assets; a target zip that already exists
        // is left as it is.
        String zipLoadPath = pipFilesDir + configName + ".zip";
        File downloadPath = new File(pipFilesDir);
        if (!downloadPath.exists())
            downloadPath.mkdirs();
        File zipFile = new File(zipLoadPath);
        if (zipFile.exists())
            return;
        // 在下载目录中生成一个相应的zip，文件名称和资源名称对应
        AssetManager assetManager = MagicPhotoApplication.getInstance().getResources().getAssets();
        String assetRelativePath = configDirName + configName + "/" + configName + ".zip";
        InputStream inputStream = assetManager.open(assetRelativePath);
        FileOutputStream fileOutputStream = new FileOutputStream(zipLoadPath);
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, len);
        }
        fileOutputStream.close();
        inputStream.close();
    }

    public static void deleteFrame(Context context, String configName) {
        // An empty name would point the folder delete at the whole pip_config folder, so the
        // method returns first.
        if (TextUtils.isEmpty(configName)) return;
        File zipFile = new File(pipFilesDir + configName + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        File configFileDir = new File(context.getFilesDir() + File.separator + configDirName + File.separator + configName);
        if (configFileDir.exists() && configFileDir.isDirectory()) {
            deleteTree(configFileDir);
        }
    }

    /** Deletes the folder's contents first, since File.delete leaves a non-empty folder. */
    private static void deleteTree(File file) {
        // listFiles returns null for a plain file, and the loop condition turns that into an
        // immediate delete.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /**
     * onComplete also fires when init skips reloading; onError receives whatever a step threw.
     */
    public interface OnCompleteListener {
        void onComplete();

        void onError(Exception e);
    }

    public interface OnSaveListener {
        void onSaveSuccess(String filePath);

        void onSaveError(Exception e);
    }
}
