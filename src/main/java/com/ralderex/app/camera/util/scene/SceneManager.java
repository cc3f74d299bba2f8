/*
 * Singleton that builds the sticker scene list from two sources, bundled asset folders (source
 * type 16) and market sub-categories cached in preferences, and tracks each scene's materials and
 * downloaded files. loadData fixes the order: clear the list, add asset scenes with their
 * contents, append market scenes when the cached version matches, index files already on disk,
 * then fetch each market scene's material list from cache or network. When every market scene
 * reports ready, incomplete scenes download their missing files on background threads. Results
 * come back as handler messages that update counts and notify the one registered listener.
 */
package com.ralderex.app.camera.util.scene;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.camera.util.sticker.StickerIntroStore;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.MaterialCategory;
import com.ralderex.app.common.model.MaterialItem;
import com.ralderex.app.common.model.SceneContent;
import com.ralderex.app.common.model.SceneItem;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.common.utils.net.CategoryCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneManager implements Handler.Callback {

    private static SceneManager instance;

    private String categoryDetailKey = "market_category_detail";
    private AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Used as its own lock by the methods that synchronize on it; each loadData clears and
     * rebuilds it.
     */
    private List<SceneItem> sceneCategories = new ArrayList<>();
    private List<SceneItem> pendingScenes = new ArrayList<>();
    /**
     * Stickers per scene id, filled from assets by loadAssetScenes and from disk by
     * loadLocalSceneElements; getSceneContent reads it.
     */
    private SparseArray<SceneContent> sceneContents = new SparseArray<>();
    /**
     * Material descriptions per scene id, taken from the cached or freshly fetched category JSON;
     * downloadScene uses them to decide which files to fetch.
     */
    private SparseArray<List<MaterialItem>> materialsByScene = new SparseArray<>();

    /**
     * One listener at a time; setting another replaces it.
     */
    private SceneLoadListener loadCallback;

    private SceneManager() {

        // Handler(Callback) binds to the Looper of the thread that first calls getInstance, so
        // download messages are handled on that thread, which must have a Looper.
        handler = new Handler(this);
        sceneRequester = new MarketRepository(appContext());
        assetManager = appContext().getAssets();
    }

    public SceneContent getSceneContent(int sceneId) {
        return sceneContents.get(sceneId);
    }

    Handler handler;
    MarketRepository sceneRequester;

    /**
     * Matches on stickerItem.id, the id carried by download messages and folder names; returns
     * null when no scene has it.
     */
    private SceneItem findSceneById(int sceneId) {
        synchronized (sceneCategories) {
            for (SceneItem item : sceneCategories) {
                if (item.stickerItem.id == sceneId)
                    return item;
            }
            return null;
        }

    }

    private void setDownloadedCount(int sceneId, int downloaded) {
        SceneItem scene = findSceneById(sceneId);
        if (scene != null)
            scene.downloadedCount = downloaded;
    }

    private void putSceneMaterials(int sceneId, List<MaterialItem> sticker) {
        synchronized (materialsByScene) {
            materialsByScene.put(sceneId, sticker);
        }
    }

    /**
     * Builds <scenes root>/scene_id<id>/ and fetches each listed material whose file name, the
     * URL's last path segment, is not already there. Example: id 7 and an img ending in /x/42.png
     * save as scene_id7/42.png. The intro is stored before the request so loadLocalSceneElements
     * can attach it later; each result returns to handler as message 101 or 102.
     */
    private void downloadScene(SceneItem scene) {
        int sceneId = scene.stickerItem.id;

        StringBuffer buffer = new StringBuffer("");
        buffer.append(MediaFileUtils.getFilesDirForScene(MagicPhotoApplication.getInstance()));
        buffer.append("/").append("scene_id").append(sceneId).append("/");

        File sceneDir = new File(buffer.toString());
        if (!sceneDir.exists()) {
            sceneDir.mkdirs();
        }

        // No materials loaded for the scene means nothing is downloaded.
        List<MaterialItem> list = materialsByScene.get(sceneId);
        if (list != null)
            for (int i = 0; i < list.size(); i++) {
                MaterialItem item = list.get(i);

                String url = item.img;

                String fileName = url.substring(url.lastIndexOf("/") + 1);
                if (!new File(buffer + fileName).exists()) {

                    StickerIntroStore.putStickerIntro(sceneId, fileName, item.intro);
                    ApiClient.downloadSceneFile(url, fileName, buffer.toString(), sceneId, handler);
                }

            }
    }

    private List<MaterialItem> loadCachedMaterials(int sceneId) {

        // Starting from an empty list means a missing or unparseable cache gives an empty result,
        // which loadSceneMaterials treats as needing a fetch.
        List<MaterialItem> list = new ArrayList<>();

        String json = SceneMaterialStore.getLocalSceneMaterialData(sceneId);
        if (!TextUtils.isEmpty(json)) {
            MaterialCategory category = sceneRequester.parseMaterialCategoryData(json);
            if (category != null)
                list = category.items;
        }

        return list;
    }

    private void clearSceneCategories() {
        synchronized (sceneCategories) {
            sceneCategories.clear();
        }
    }

    /**
     * The readiness set is reset before any request starts, because onSceneReady compares its size
     * with the scene count; negative ids and asset scenes are skipped here and in that count
     * alike.
     */
    private void checkAllScenes() {

        completedScenes.clear();

        // scenes with source type 16 come from the bundled assets
        for (SceneItem item : sceneCategories) {
            int sceneId = item.sceneId;
            if (sceneId >= 0 && item.sourceType != 16)
                loadSceneMaterials(sceneId);
        }

    }

    private Set<Integer> completedScenes = new HashSet<>();

    /**
     * Uses the cached material list unless it is empty or over two hours old; otherwise it
     * requests the list, saves the JSON and time under the callback's tag, then reloads from that
     * cache. onFail does nothing, so a failed scene does not count as ready in this pass.
     */
    private void loadSceneMaterials(final int sceneId) {

        boolean needUpdate = SceneMaterialStore.updateTimeExpired(sceneId);
        List<MaterialItem> list = loadCachedMaterials(sceneId);

        if (needUpdate || list.isEmpty()) {

            sceneRequester.requestSceneMaterialCategory(sceneId,
                    "tmpTag", new CategoryCallback() {
                        @Override
                        public void onFail(int tag, String error) {

                        }

                        @Override
                        public void onSuccess(int tag, String json) {

                            SceneMaterialStore.saveLocalSceneMaterialData(tag, json);
                            SceneMaterialStore.saveSceneMaterialUpdateTime(tag, System.currentTimeMillis());

                            putSceneMaterials(sceneId, loadCachedMaterials(sceneId));

                            onSceneReady(sceneId);
                        }
                    });
        } else {

            putSceneMaterials(sceneId, list);
            onSceneReady(sceneId);
        }
    }

    private void onAllScenesReady() {

        downloadIncompleteScenes();
    }

    private void onSceneReady(int sceneId) {
        // The listener hears of every ready scene, before the all-ready check.
        if (loadCallback != null)
            loadCallback.onSceneIndexUpdated();

        // A set, so repeated readiness for one scene counts once. All scenes are ready when the
        // count equals the number of scenes checkAllScenes loads (asset scenes load nothing).
        completedScenes.add(sceneId);

        int loading = 0;
        for (SceneItem item : sceneCategories)
            if (item.sceneId >= 0 && item.sourceType != 16)
                loading++;
        // With three market scenes and two asset scenes, downloads start once the set holds the
        // three market ids.
        if (completedScenes.size() == loading) {
            onAllScenesReady();
        }
    }

    private AssetManager assetManager;

    /**
     * Each folder under assets/scenes becomes a scene, with its category id and localized title
     * from scene_intro.json and one sticker per file. Any exception, such as a file name whose
     * part before the last dot is not a number, ends the whole loop silently, so later folders are
     * skipped.
     */
    private void loadAssetScenes() {

        try {

            String[] sceneNames = assetManager.list("scenes");
            for (String sceneName : sceneNames) {

                int categoryId = SceneMaterialStore.getAssetSceneCategoryId(sceneName);
                // With no stored language the key is DEFAULT; getAssetSceneText tries that key and
                // then falls back to its default entry.
                String lang = PreferenceUtils.getLocalSettingShared(appContext())
                        .getString("lion_language", "DEFAULT");
                String sceneText = SceneMaterialStore.getAssetSceneText(sceneName, lang);

                SceneItem scene = new SceneItem(sceneName, categoryId, sceneText);

                synchronized (sceneCategories) {
                    sceneCategories.add(scene);
                }

                String[] sceneFiles = assetManager.list("scenes" + File.separator + sceneName);
                List<StickerBean > list  = new ArrayList<>();
                for (String sceneFile : sceneFiles) {
                    StickerBean bean = new StickerBean(scene.sceneName);
                    bean.setName(sceneFile);
                    bean.setPath("scenes" + File.separator + sceneName + File.separator + sceneFile);
                    bean.setCategory(String.valueOf(scene.sceneId));

                    // indexOf > 0 leaves names that start with a dot untouched; only the last
                    // extension is removed, so 3.png gives index 3.
                    if(sceneFile.indexOf(".") > 0){
                        sceneFile = sceneFile.substring(0,sceneFile.lastIndexOf("."));
                    }
                    String intro = SceneMaterialStore.getAssetSceneIntro(sceneName,Integer.valueOf(sceneFile));

                    bean.setIntro(intro);
                    // Source type 16 marks asset stickers, which the loading, counting and
                    // download steps skip; stickers indexed from disk get 17.
                    bean.setSrcType(16);
                    bean.setUseType(32);
                    list.add(bean);
                }

                synchronized (sceneContents) {
                    sceneContents.put(scene.sceneId, new SceneContent(scene.sceneId, list));
                }
            }

        } catch (Exception e) {

        }

    }

    /**
     * Runs only once every market scene's materials are known, since downloadScene needs them;
     * each incomplete scene gets its own background task.
     */
    private void downloadIncompleteScenes() {

        for (SceneItem scene : sceneCategories)
            if (!scene.isComplete() && scene.sourceType != 16){
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadScene(scene);
                    }
                });
            }

    }

    /**
     * Creates the instance under a class lock on first use; the first caller's thread owns the
     * handler.
     */
    public static SceneManager getInstance() {

        synchronized (SceneManager.class) {
            if (instance == null)
                instance = new SceneManager();
        }
        return instance;
    }


    private Context appContext() {

        return MagicPhotoApplication.getInstance();
    }

    public List<SceneItem> getSceneCatList() {
        return sceneCategories;
    }

    /**
     * Reads the scene id from arg2 and, for 101, a file path from obj. When the count reaches the
     * category's total, the folder is rescanned, which resets the count to the files on disk, and
     * the listener is told. A 102 only notifies, leaving the count unchanged. Returning true marks
     * every message handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // one scene file downloaded
            case 101:
                int sceneId = msg.arg2;
                final String newFile = (String) msg.obj;

                SceneItem scene = findSceneById(sceneId);
                if (scene != null) {
                    scene.downloadedCount++;
                    if (scene.downloadedCount == scene.stickerItem.total) {

                        loadLocalSceneElements(sceneId);

                        if (loadCallback != null)
                            loadCallback.onSceneDownloadSuccess(sceneId);
                    }
                }
                break;

            // scene file download failed
            case 102:
                sceneId = msg.arg2;
                if (loadCallback != null)
                    loadCallback.onSceneDownloadFail(sceneId);

                break;
        }
        return true;
    }

    /**
     * Order matters: clearing first keeps repeated calls from duplicating scenes, market scenes
     * must be in the list before disk indexing walks it, and indexing precedes checkAllScenes so
     * downloaded counts reflect files already present.
     */
    public void loadData() {

        clearSceneCategories();
        loadAssetScenes();

        refreshSceneCatList();
        loadLocalAllElements();
        checkAllScenes();
    }

    public void loadLocalAllElements() {
        synchronized (sceneCategories) {
            for (SceneItem sceneItem : sceneCategories)
                if (sceneItem.sourceType != 16) {
                    loadLocalSceneElements(sceneItem.sceneId);
                }
        }
    }

    /**
     * Walks every scene_id<n> folder under the scenes root, but only the one whose number equals
     * sceneId builds content: one sticker per file, with the intro saved by downloadScene. An
     * empty folder leaves earlier content and count as they were.
     */
    public void loadLocalSceneElements(final int sceneId) {

        String scenesPath = MediaFileUtils.getFilesDirForScene(appContext());
        File scenesRoot = new File(scenesPath);

        StringBuffer stringBuffer = new StringBuffer();
        // A root created here is empty, so nothing is indexed on first run.
        if (!scenesRoot.exists()) {
            scenesRoot.mkdirs();
            stringBuffer.append("root.mkdir\n");
        } else {
            File[] sceneDirs = scenesRoot.listFiles();

            if (sceneDirs != null && sceneDirs.length > 0) {

                for (File file : sceneDirs) {
                    String fileName = file.getName();
                    stringBuffer.append("--- " + fileName + "; " + file.getAbsolutePath() + "\n");

                    if (!fileName.contains("scene_id"))
                        continue;

                    int folderSceneId = Integer.valueOf(fileName.replace("scene_id", ""));

                    if (folderSceneId == sceneId) {
                        String[] stickerFiles = file.list();

                        List<StickerBean> list  = new ArrayList<>();

                        for (String stickerFile : stickerFiles) {
                            StickerBean bean = new StickerBean(fileName);
                            bean.setName(stickerFile);
                            bean.setPath(scenesPath + File.separator + fileName  + File.separator +stickerFile);
                            bean.setCategory(String.valueOf(folderSceneId));
                            bean.setIntro(StickerIntroStore.getStickerIntro(folderSceneId, stickerFile));

                            bean.setSrcType(17);
                            bean.setUseType(32);
                            list.add(bean);
                            stringBuffer.append("------ " + stickerFile + "\n");
                        }

                        if (list.size() != 0) {
                            sceneContents.put(sceneId, new SceneContent(sceneId, list));
                            setDownloadedCount(sceneId, list.size());
                        }
                    }
                }

            } else {
                stringBuffer.append("root list none\n");
            }
        }
    }

    /**
     * Adds market scenes only when cached market JSON exists for the in-app language and the
     * stored server version equals the local sticker version (both default to "0"); otherwise the
     * list keeps just the asset scenes.
     */
    protected void refreshSceneCatList() {

        synchronized (sceneCategories) {

            String key = "market_data_" + AnalyticsUtils.getInAppLanguage(appContext());
            String content = PreferenceUtils.getLocalStickerDataShared(appContext()).getString(key, "");

            String serverVersion = PreferenceUtils.getLocalStatShared(appContext()).getString("server_market_version", "0");
            String localVersion = PreferenceUtils.getLocalStatShared(appContext()).getString("current_sticker_version", "0");

            if (!serverVersion.equals(localVersion) || TextUtils.isEmpty(content))
                return;

            List<StickerItem> subCategories = sceneRequester.getSceneSubCategoryData();
            for (StickerItem subCategory : subCategories) {
                SceneItem scene = new SceneItem(subCategory);
                sceneCategories.add(scene);
            }
        }
    }

    public void removeSceneLoadCallback() {
        loadCallback = null;
    }

    public void setSceneLoadCallback(SceneLoadListener callback) {
        this.loadCallback = callback;
    }

    /**
     * isComplete is checked again on the worker, since the scene may finish between scheduling and
     * running.
     */
    public void tryDownloadScene(final SceneItem scene) {

        if (!scene.isComplete()) {

            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!scene.isComplete()) {
                        downloadScene(scene);
                    }
                }
            });
        }

    }

    /**
     * Download callbacks arrive through handleMessage on the handler's thread; onSceneIndexUpdated
     * fires once per ready scene.
     */
    public interface SceneLoadListener {
        public void onSceneIndexUpdated();

        public void onSceneDownloadSuccess(int sceneId);

        public void onSceneDownloadFail(int sceneId);
    }
}
