/*
 * Shows a device album as a swipeable full-screen photo pager, with buttons to share, edit, apply
 * effects, open the camera, show details or delete the current photo. onCreate sets up the views,
 * then starts one of two loader paths. A passed album loads its media directly. Otherwise the
 * album list loads first, and onAlbumLoad picks an album to load. Loaded media lands in
 * onAlbumMediaLoad, which fills the adapter and picks the first page once; native ads arriving
 * from AdManager are then inserted just after the page being viewed. Throughout, analytics events
 * record stay time, pages viewed and the button used.
 */
package com.ralderex.app.album.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mopub.nativeads.BaseNativeAd;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.album.adapter.pager.MediaPagerAdapter;
import com.ralderex.app.album.fragment.AlbumPageView;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.ads.InterstitialShower;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.AdIds;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.views.AlertDialogHelper;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.EditResultActivity;
import com.ralderex.app.main.activity.EditShareActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.main.model.adapter.FunctionAdapter;
import com.ralderex.app.matisse.Matisse;
import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.filter.ImageFilter;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;
import com.ralderex.app.matisse.internal.model.AlbumLoader;
import com.ralderex.app.matisse.internal.loader.AlbumMediaLoader;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.matisse.internal.utils.SelectionChecker;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.SlideAnimationUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.util.ads.AdHeap;
import com.ralderex.app.util.ads.BeautyInterstitialAd;
import com.ralderex.app.util.ads.CameraBeautyInterstitialAd;
import com.ralderex.app.util.ads.InterstitialAd;
import com.ralderex.app.util.ads.MagicInterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own pager listener, as the click listener for the back button only, and as the
 * callback for both the album-list loader and the album-media loader.
 */
public class MediaPreviewActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener, View.OnClickListener, AlbumLoader.AlbumCallback, AlbumMediaLoader.AlbumMediaCallbacks {

    protected ViewPager pager;
    protected MediaPagerAdapter adapter;
    private View header, footer;

    private TextView pageIndexText;

    /**
     * Index of the page last reported as selected; -1 means none yet, which onPageSelected uses to
     * skip resetting a previous page.
     */
    protected int currentPosition = -1;

    private Uri contentUri = null;
    /**
     * Start time in milliseconds for the stay-time analytics; initViews overwrites it from the
     * intent, falling back to the current time.
     */
    public long createTimeMillis = 0;
    /**
     * Starts at 1 to count the first page shown, and onPageSelected adds one per reported
     * selection; it feeds formatPreviewCount.
     */
    public int previewCount = 1;

    private String imagePath = null;
    /**
     * Set when no album was passed and the album list is loaded instead; onBackPressed then
     * returns to the gallery screen.
     */
    private boolean fromGalleryList = false;

    private AdManager adManager;
    private LocalServerConfig serverConfig;

    private final String logPrefix = "zhangsan-MediaPreview-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder chain runs only when the shared config has no mime type set, so a config set
        // up earlier is left as it is.
        if (MatisseConfig.getInstance().mimeTypeSet == null) {
            Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .showSingleMediaType(true)
                    .countable(true)
                    .capture(true)
                    .addFilter(new ImageFilter(MimeType.ofNeedImage()))
                    .gridExpectedSize(getResources()
                            .getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(new ImageEngine());
        }
        setContentView(R.layout.activity_base_media_preview);
        // Must load before initViews and showFromAd, since both read serverConfig (the function
        // order and the interstitial limit and switches).
        serverConfig = DisplayUtils.getLocalServerConfiguration(this);
        initViews();
        // 引导页进入不加载广告
        if (!(getIntent().hasExtra("from") && "_from_guide".equals(getIntent().getStringExtra("from")))) {
            initAds();
        }
        // Runs on every create, including the guide entry that skips initAds, since interstitial
        // choice depends only on the "from" extra.
        showFromAd();
    }

    /**
     * Buckets a stay in seconds by exclusive upper bounds; for example 45 seconds fails the 10 and
     * 30 checks and returns "stay_60", and 300 or more returns "stayLonger_300".
     */
    private String formatStayTime(long second) {
        if (second < 10) {
            return "stay_10";
        } else if (second < 30) {
            return "stay_30";
        } else if (second < 60) {
            return "stay_60";
        } else if (second < 120) {
            return "stay_120";
        } else if (second < 300) {
            return "stay_300";
        } else {
            return "stayLonger_300";
        }
    }

    /**
     * Buckets a page-view count: 3 or fewer, 4 to 10, 11 to 25, and anything above; for example 12
     * falls in the third bucket.
     */
    private String formatPreviewCount(int count) {
        if (count <= 3) {
            return "<=3张";
        } else if (count > 3 && count <= 10) {
            return "4~10张";
        } else if (count > 10 && count <= 25) {
            return "10~25张";
        } else {
            return "25张以上";
        }
    }

    private AlbumLoader albumLoader;
    /**
     * Guards the one-time choice of the first page in onAlbumMediaLoad, so later reloads of the
     * cursor keep the user's place.
     */
    private boolean albumLoaded;
    private AlbumMediaLoader albumMediaLoader = new AlbumMediaLoader();

    private void initViews() {

        // A caller can pass its own start time so that stay-time events cover time before this
        // screen opened.
        createTimeMillis = getIntent().getLongExtra("createTimeMillis", System.currentTimeMillis());

        header = findViewById(R.id.header);
        footer = findViewById(R.id.footer);

        pageIndexText = (TextView) findViewById(R.id.pager_index_text);

        findViewById(R.id.btn_camera).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_info).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_share).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_edit).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_delete).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_magic).setOnClickListener(clickListener);
        findViewById(R.id.btn_recent_back).setOnClickListener(this);

        // 处理魔法功能开关
        List<FunctionAdapter.FunctionType> mainFunctionList = DisplayUtils.transString2MainFunction(AnalyticsUtils.getFunctionOrder(this,serverConfig), ";");
        // The magic button is shown only when the function order from the server config contains
        // F_ART; otherwise it is removed from the layout.
        findViewById(R.id.btn_recent_magic).setVisibility(mainFunctionList.contains(FunctionAdapter.FunctionType.F_ART) ? View.VISIBLE : View.GONE);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        // The adapter starts with no items; onAlbumMediaLoad fills it once the loader returns a
        // cursor.
        adapter = new MediaPagerAdapter(
                getSupportFragmentManager(), null);
        pager.setAdapter(adapter);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("image_uri")) {
                // Kept for onAlbumLoad, which resolves it to a file path to choose the album and
                // starting page.
                imageUri = intent.getParcelableExtra("image_uri");
            }

            HashMap<String, String> eventMap = new HashMap<>();
            if (intent.hasExtra("from")) {
                String from = intent.getStringExtra("from");
                eventMap.put("from", from);
            }
            if (intent.hasExtra("applyList")) {
                List<String> list = new ArrayList<String>();
                list.addAll(intent.getStringArrayListExtra("applyList"));
                // Every entry uses the same map key, so only the last string in the list stays in
                // the logged event.
                for (String arts : list) {
                    eventMap.put("appliedEdit", arts);
                }
            }
            if (intent.hasExtra("useList")) {
                List<String> list = new ArrayList<String>();
                list.addAll(intent.getStringArrayListExtra("useList"));
                for (String arts : list) {
                    eventMap.put("usedEdit", arts);
                }
            }
            if (eventMap.size() > 0) {
                AnalyticsUtils.logEvent(this, "结果页", eventMap);
            }
        }

        // With an album extra, its media loads straight away; otherwise the album list loads first
        // and onAlbumLoad picks which album's media to load.
        if (intent.hasExtra("extra_album")) {
            albumMediaLoader.onCreate(this, this);
            Album album = getIntent().getParcelableExtra("extra_album");
            albumMediaLoader.load(album);
        } else {
            fromGalleryList = true;
            albumLoader = new AlbumLoader();
            albumLoader.onCreate(this, this);
            albumLoader.loadAlbums();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page counter is one-based, so selecting index 0 of 8 pages shows "1/8".
        if (adapter.getCount() > 0) {
            updatePageIndex(position + 1, adapter.getCount());
        }
        // Only a real move from a known page resets the previous page's view and updates the
        // chrome; the first selection, while currentPosition is still -1, skips both.
        if (currentPosition != -1 && currentPosition != position) {
            ((AlbumPageView) adapter.instantiateItem(pager, currentPosition)).resetView();
            // 新增广告位不显示文字
            setChromeVisible(adapter.getMediaItem(position).id == Item.ITEM_ID_AD);
        }
        // Counts each reported selection, including returns to a page seen before.
        previewCount++;
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void updateVisibility() {
        if (header == null || footer == null) {
            return;
        }

        // Shows both bars only when both are gone; in any other state both are hidden, so a mixed
        // state is hidden on the next toggle.
        if (header.getVisibility() == View.GONE && footer.getVisibility() == View.GONE) {
            SlideAnimationUtils.showTitleSetAnimation(header);
            SlideAnimationUtils.showBottomSetAnimation(footer);
        } else {
            SlideAnimationUtils.hiddenTitleSetAnimation(header);
            SlideAnimationUtils.hiddenBottomSetAnimation(footer);
        }
    }

    private void setChromeVisible(boolean visible) {
        // Passing true hides the info and camera buttons and the page counter and shows the foot
        // blocker; this is the layout used for ad pages.
        if (visible) {
            findViewById(R.id.btn_recent_info).setVisibility(View.GONE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
            findViewById(R.id.foot_blocker).setVisibility(View.VISIBLE);
            pageIndexText.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_recent_info).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.foot_blocker).setVisibility(View.GONE);
            pageIndexText.setVisibility(View.VISIBLE);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each button acts on the page under the pager right now; a null item, as when nothing
            // is loaded yet, stops with a toast.
            Item item = adapter.getMediaItem(pager.getCurrentItem());
            if (item == null) {
                Toast.makeText(MediaPreviewActivity.this, R.string.please_select_picture, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = item.getContentUri();
            // On failure contentUri is null.
            contentUri = null;
            // Turns the item's content URI into a file URI through its resolved path; if resolving
            // or building fails, contentUri stays null and share, edit and magic pass null on.
            try {
                contentUri = Uri.fromFile(new File(PathResolver.getPath(MediaPreviewActivity.this, uri)));
            } catch (Exception ignore) {

            }
            HashMap<String, String> map = new HashMap<String, String>();
            switch (v.getId()) {
                case R.id.btn_recent_delete:
                    AlertDialogHelper.ConfirmDialogListener dialogListener = new AlertDialogHelper.ConfirmDialogListener() {
                        @Override
                        public void positiveEvent() {
                            // Deletion works from the item's content URI captured at click time
                            // and runs only after the user confirms the dialog.
                            boolean deleted = false;
                            try {
                                String path = PathResolver.getPath(MediaPreviewActivity.this, uri);
                                File file = new File(path);
                                // deleted stays false when the path is not a regular file or any step
                                // throws, and the finally block then shows the failure toast.
                                if (file.isFile() && file.exists()) {
                                    deleted = file.delete();
                                    if (deleted) {
                                        // The scan broadcast lets the media store notice that the
                                        // file is gone.
                                        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(file));
                                        sendBroadcast(intent);

                                        // Removing a page before the inserted ad shifts the ad one
                                        // place down; for example deleting page 1 with the ad at 4
                                        // moves the ad index to 3.
                                        if (pager.getCurrentItem() < adInsertPosition) {
                                            adInsertPosition--;
                                        }
                                        // The deleted page is removed from the adapter before the
                                        // position notification and the data-set refresh, so the
                                        // pager redraws from the new list.
                                        adapter.deleteItem(pager.getCurrentItem(), MediaPreviewActivity.this);
                                        adapter.notifyChangeInPosition(1);
                                        // The page the pager lands on: the next one, or the new last.
                                        currentPosition = Math.min(pager.getCurrentItem(), adapter.getCount() - 1);
                                        // currentPosition is set before this refresh; after
                                        // deleting index 4 of 5, the count becomes 4 and
                                        // currentPosition becomes 3, the new last page.
                                        adapter.notifyDataSetChanged();

                                        // An emptied adapter leaves the counter and chrome as they
                                        // were; otherwise they follow whatever page the pager now
                                        // shows.
                                        if (adapter.getCount() > 0) {
                                            int index = pager.getCurrentItem();
                                            updatePageIndex(index + 1, adapter.getCount());
                                            if (index < adapter.getCount() && index >= 0) {
                                                Item item = adapter.getMediaItem(index);
                                                // 新增广告位不显示文字
                                                setChromeVisible(item.id == Item.ITEM_ID_AD);
                                            }
                                        }

                                        if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                                            AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-删除-first");
                                        }
                                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-删除");
                                    }
                                }
                            } catch (Exception error) {
                            } finally {
                                if (!deleted) {
                                    Toast.makeText(MediaPreviewActivity.this, R.string.failed_to_delete, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void negativeEvent() {
                        }
                    };
                    // The dialog is built with its negative button hidden, so the positive action
                    // is the only button that runs code here.
                    new AlertDialogHelper.DialogBuilder().setContext(MediaPreviewActivity.this).setTitle(getString(R.string.tips)).setMessage(getString(R.string.delete_content)).isShowNegativeBtn(false).setListener(dialogListener).build().show();
                    break;
                case R.id.btn_recent_share:
                    // Share runs only if SelectionChecker accepts the current item; on refusal
                    // nothing starts and no event is logged.
                    if (SelectionChecker.assertAddSelection(MediaPreviewActivity.this, item)) {
                        Intent intent = new Intent(MediaPreviewActivity.this, EditShareActivity.class);
                        intent.putExtra("image_uri", contentUri);
                        intent.putExtra("from", "_from_photo_detail");
                        intent.putExtra("start_type", EditResultActivity.StartType.OnlyShareResult);
                        intent.putExtra("share_from", getShareSource());
                        startActivity(intent);

                        if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                            AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-保存分享-first");
                        }
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-保存分享");

                        // Stay time is whole seconds since createTimeMillis; for example 95000 ms
                        // gives 95 and the "stay_120" bucket.
                        map.put("timeDuration-previewGotoShare", formatStayTime((System.currentTimeMillis() - createTimeMillis) / 1000));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册-停留时长", map);

                        map.clear();
                        map.put("previewNumber", formatPreviewCount(previewCount));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "在某个相册列表中展示张数", map);
                    }
                    break;
                case R.id.btn_recent_edit:
                    // The edit red-dot flag is cleared before the selection check, so onResume
                    // hides the dot even if the check then refuses the item.
                    PreferenceUtils.getLocalVarShared(MediaPreviewActivity.this).edit().putBoolean("preview_edit_guide_new", false).apply();
                    if (SelectionChecker.assertAddSelection(MediaPreviewActivity.this, item)) {
                        pendingActionId = R.id.btn_recent_edit;

                        Intent intent = new Intent(MediaPreviewActivity.this, BeautyActivity.class);
                        intent.putExtra("from", "mediaPreviewFROM");
                        intent.putExtra("beauty_input_uri", contentUri);
                        startActivity(intent);

                        if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                            AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-编辑-first");
                        }
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-编辑");

                        map.clear();
                        map.put("timeDuration-previewGotoEdit", formatStayTime((System.currentTimeMillis() - createTimeMillis) / 1000));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册-停留时长", map);

                        map.clear();
                        map.put("previewNumber", formatPreviewCount(previewCount));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "在某个相册列表中展示张数", map);
                    }
                    break;
                case R.id.btn_camera:
                    // When the camera flag extra is set, activities above the main screen in the
                    // app's stack are finished before the camera opens.
                    if (getIntent().hasExtra("cameraFROM") && "cameraFROM".equals(getIntent().getStringExtra("cameraFROM"))) {
                        MagicPhotoApplication.activityStack.finishActivityAboveClassName(NewMainActivity.class);
                    }
                    Intent camera = new Intent(MediaPreviewActivity.this, CameraActivity.class);
                    camera.putExtra("mediaPreviewFROM", "mediaPreviewFROM");
                    camera.putExtra("from", "cameraBtn");
                    startActivity(camera);
                    if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-相机-first");
                    }
                    AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-相机");
                    break;
                case R.id.btn_recent_magic:
                    PreferenceUtils.getLocalVarShared(MediaPreviewActivity.this).edit().putBoolean("preview_magic_guide_new", false).apply();
                    if (SelectionChecker.assertAddSelection(MediaPreviewActivity.this, item)) {
                        pendingActionId = R.id.btn_recent_magic;

                        Intent intent = new Intent(MediaPreviewActivity.this, MagicLocalActivity.class);
                        intent.putExtra("from", "mediaPreviewFROM");
                        intent.putExtra("uri", contentUri);
                        intent.putExtra("uri_string", contentUri == null ? null : contentUri.toString());
                        startActivity(intent);

                        if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                            AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-魔法-first");
                        }
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-魔法");

                        map.clear();
                        map.put("timeDuration-previewGotoMagic", formatStayTime((System.currentTimeMillis() - createTimeMillis) / 1000));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册-停留时长", map);

                        map.clear();
                        map.put("previewNumber", formatPreviewCount(previewCount));
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "在某个相册列表中展示张数", map);
                    }
                    break;
                case R.id.btn_recent_info:
                    // The details screen gets the whole Item rather than a URI, so it works even
                    // when contentUri could not be resolved.
                    Intent intent = new Intent(MediaPreviewActivity.this, DetailsPhotoActivity.class);
                    intent.putExtra("DetailsIsPhotoInfo_activity", item);
                    startActivity(intent);
                    if (AnalyticsUtils.isFirstLaunch(MediaPreviewActivity.this)) {
                        AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-详情-first");
                    }
                    AnalyticsUtils.logEvent(MediaPreviewActivity.this, "相册图片预览-详情");
                    break;
            }
        }
    };

    // 更新页码显示
    private void updatePageIndex(int current, int total) {
        if (pageIndexText == null) {
            return;
        }

        // Out-of-range values hide the counter with INVISIBLE, which keeps its layout space; for
        // example current 0 or current 9 of 8.
        if (current > 0 && current <= total) {
            pageIndexText.setText(current + "/" + total);
            pageIndexText.setVisibility(View.VISIBLE);
        } else {
            pageIndexText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to a new camera screen when opened from camera beauty, to the gallery screen
        // when the album list was loaded here, and otherwise to the normal back behaviour.
        if ("_from_camera_beauty".equals(getIntent().getStringExtra("from"))) {
            startActivity(new Intent(this, CameraActivity.class));
            finish();
        } else if (fromGalleryList) {
            AnalyticsUtils.logEvent(this, "相册图片预览-返回");
            HashMap<String, String> map = new HashMap<String, String>();
            map.clear();
            map.put("previewNumber", formatPreviewCount(previewCount));
            AnalyticsUtils.logEvent(this, "在某个相册列表中展示张数", map);

            startActivity(new Intent(this, GalleryMainActivity.class));
            finish();
        } else {
            AnalyticsUtils.logEvent(this, "相册图片预览-返回");
            HashMap<String, String> map = new HashMap<String, String>();
            map.clear();
            map.put("previewNumber", formatPreviewCount(previewCount));
            AnalyticsUtils.logEvent(this, "在某个相册列表中展示张数", map);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The media loader is created in both load paths, so it is always stopped; adManager is
        // null when initAds was skipped for the guide entry.
        albumMediaLoader.onDestroy();
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    public enum ResultMode {
        SaveResult, OnlyShareResult,
    }

    private int pendingActionId;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The edit dot shows until the edit button is tapped once.
        if (PreferenceUtils.getLocalVarShared(MediaPreviewActivity.this).getBoolean("preview_edit_guide_new", true)) {
            findViewById(R.id.edit_red_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.edit_red_point).setVisibility(View.GONE);
        }

        // The magic dot shows only after the edit dot is gone and magic is still untapped, so at
        // most one dot is visible at a time, edit first.
        if (!PreferenceUtils.getLocalVarShared(MediaPreviewActivity.this).getBoolean("preview_edit_guide_new", true) && PreferenceUtils.getLocalVarShared(MediaPreviewActivity.this).getBoolean("preview_magic_guide_new", true)) {
            findViewById(R.id.magic_red_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.magic_red_point).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private Uri imageUri = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logs the return events and then runs the same routing as the system back key.
            case R.id.btn_recent_back:
                AnalyticsUtils.logEvent(this, "相册图片预览-返回");
                HashMap<String, String> map = new HashMap<String, String>();
                map.clear();
                map.put("previewNumber", formatPreviewCount(previewCount));
                AnalyticsUtils.logEvent(this, "在某个相册列表中展示张数", map);
                onBackPressed();
                break;
        }
    }

    @Override
    public void onAlbumLoad(Cursor cursor) {
        // Reached only when no album was passed; the image URI from the intent sets imagePath,
        // which is then used to match both an album cover and the starting page.
        File file = null;
        if (imageUri != null) {
            file = MediaFileUtils.getFileByUri(this, imageUri);
        }
        Album newestAlbum = null;
        Album cameraAlbum = null;
        if (file != null) {
            imagePath = file.getAbsolutePath();
        }
        while (cursor.moveToNext()) {
            Album album = Album.valueOf(cursor);
            String albumId = album.getId();
            String lastCoverPath = album.getCoverPath();
            // An album whose cover is the passed image becomes the chosen album; the album with id
            // "-1" never matches, and a later match replaces an earlier one.
            if (imagePath != null && !albumId.equals("-1") && lastCoverPath.equals(imagePath)) {
                newestAlbum = album;
            }

            int lastPosition = lastCoverPath.lastIndexOf("/");
            if (!albumId.equals("-1")) {
                // The camera folder prefix is 31 characters long, so a last slash at index 31
                // means the cover file sits directly in that folder, not in a subfolder.
                if (lastCoverPath.contains("/storage/emulated/0/DCIM/Camera") && (lastPosition == 31)) {
                    cameraAlbum = album;
                }
            }
        }
        // The album holding the passed image wins over the camera album; if neither is found, no
        // media loads and the pager stays empty.
        if (cameraAlbum != null || newestAlbum != null) {
            albumMediaLoader.onCreate(this, this);
            if (newestAlbum != null) {
                albumMediaLoader.load(newestAlbum);
            } else {
                albumMediaLoader.load(cameraAlbum);
            }
        }
    }

    @Override
    public void onAlbumReset() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHeap.clearHeap();
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        // Rows without a mime type or a content URI are dropped before they reach the adapter.
        List<Item> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            Item item = Item.valueOf(cursor);
            if (item.mimeType != null && item.getContentUri() != null) {
                items.add(item);
            }
        }
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        // The starting page is chosen only on the first load; later cursors just refresh the
        // adapter and counter.
        if (!albumLoaded) {
            albumLoaded = true;
            int position = 0;
            if (getIntent().hasExtra("extra_album")) {
                Item selected = getIntent().getParcelableExtra("extra_item");
                // indexOf relies on Item equality with the item passed in the intent and gives -1
                // when no loaded item matches.
                position = items.indexOf(selected);
            }
            // A known imagePath overrides the index above; when several items share that path, the
            // last one wins.
            if (imagePath != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).path != null && items.get(i).path.equals(imagePath)) {
                        position = i;
                    }
                }
            }
            pager.setCurrentItem(position, false);
            currentPosition = position;
        }
        // The counter reads the pager's own current item, which stays correct after reloads that
        // skip the first-load block.
        if (adapter.getCount() > 0) {
            updatePageIndex(pager.getCurrentItem() + 1, adapter.getCount());
        }
    }

    @Override
    public void onAlbumMediaReset() {
    }

    // ------------------------------------------------------------------------------------------------
    //   Managing Insertion of Google/FaceBook Native Ads
    // -------------------------------------------------------------------------------------------------

    private void initAds() {
        // Any ads stashed by an earlier screen are dropped before a new manager starts filling the
        // heap.
        AdHeap.clearHeap();
        adManager = new AdManager.AdManagerBuilder().setAdType("PHOTO_DETAIL_VIEW")
                .setFbAdId(null)
                .setGmsAdId(AdIds.GmsAdIds.PHOTO_DETAIL_INSERT_NATIVE)
                .setMoPubAdId("")
                .setDisplayListener(adDisplayListener)
                .setMoPubListener(moPubAdListener)
                .setOnClickAdListener(adClickListener)
                .build();
        // Loaded native ads come back through the display and other-network listeners below, each
        // of which hands off to insertAd.
        adManager.initAdWithMoPub();
        loadPriorityAd();
    }

    private void loadPriorityAd() {
        adManager.getPriorityAd();
    }

    private String getShareSource() {
        String source = null;
        // Maps the "from" extra to a share-source tag; the guide entry reuses the edit tag, and a
        // missing or unknown value gives null.
        if (getIntent().hasExtra("from") && "_from_album".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_album";
        } else if (getIntent().hasExtra("from") && "_from_magic_local".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_art";
        } else if (getIntent().hasExtra("from") && "_from_beauty".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_beauty";
        } else if (getIntent().hasExtra("from") && "_from_edit".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_edit";
        } else if (getIntent().hasExtra("from") && "_from_grid".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_grid";
        } else if (getIntent().hasExtra("from") && "_from_camera_beauty".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_camera";
        } else if (getIntent().hasExtra("from") && "_from_guide".equals(getIntent().getStringExtra("from"))) {
            source = "share_from_edit";
        }
        return source;
    }

    /**
     * Adapter index of the last inserted ad, or -1 before any insert; deletes shift it and ad
     * clicks use it to remove the ad.
     */
    private int adInsertPosition = -1;

    /**
     * All of the ad types are passed to insertAd unchanged, so placement does not depend on the ad
     * network.
     */
    private AdManager.AdDisplayListener adDisplayListener = new AdManager.AdDisplayListener() {
        @Override
        public void displayFbNativeAD(NativeAd fbAd) {
            insertAd(fbAd);
        }

        @Override
        public void displayNativeAppInstallAD(NativeAppInstallAd ad) {
            insertAd(ad);
        }

        @Override
        public void displayNativeContentAD(NativeContentAd ad) {
            insertAd(ad);
        }
    };

    private AdManager.MoPubAdListener moPubAdListener = new AdManager.MoPubAdListener() {
        @Override
        public void displayMoPubNativeAD(BaseNativeAd ad) {
            insertAd(ad);
        }
    };

    private AdManager.AdClickListener adClickListener = new AdManager.AdClickListener() {
        @Override
        public void onClickedAd() {
            // 广告被点击后，从预览列表中移除插入的广告项
            if (adInsertPosition > 0) {
                // Only a positive index is removed, so the initial -1 makes this do nothing before
                // an ad is inserted.
                adapter.deleteAd(adInsertPosition, MediaPreviewActivity.this);
            }
        }
    };

    /**
     * @param ad Can be NativeAd, NativeAppInstallAd, NativeContentAd or BaseNativeAd
     */
    private void insertAd(Object ad) {
        // Ads can arrive after the screen starts finishing or before the adapter exists; either
        // case, or a null ad, leaves the pager as it is.
        if (isFinishing()) {
            return;
        }

        if (adapter == null || ad == null) {
            return;
        }
        // The ad object stays in AdHeap for the ad page to read, while the adapter only holds a
        // placeholder item.
        AdHeap.stash(ad);
        // The ad goes right after the page being viewed; with currentPosition 2 it lands at index
        // 3, and each newer ad replaces the stored index.
        adInsertPosition = currentPosition + 1;
        adapter.addAdItem(Item.ADItem(), adInsertPosition);
    }

    private void showFromAd() {
        Log.d("zhangsan",
                "MediaPreview.from: " + (getIntent().hasExtra("from") ? getIntent().getStringExtra("from") : "")
        );
        // One daily counter with the server's limit is passed to every heap interstitial shown
        // below.
        PreferenceUtils.InterstitialCounter localCounter = new PreferenceUtils.InterstitialCounter(
                PreferenceUtils.getLocalVarShared(this)
                , "daily_splash_interstitial_show_count_"
                , serverConfig.dailyInterstitialLimit);
        // From magic, beauty and edit, a general interstitial is preferred and opens its own
        // screen; otherwise the module's heap ad is shown and its heap cleared so it is not shown
        // twice. The edit entry uses the beauty heap.
        if (getIntent().hasExtra("from") && "_from_magic_local".equals(getIntent().getStringExtra("from"))) {
            if (InterstitialAd.hasAvailableAd()) {
                AdStyle2Activity.start(this, InterstitialAd.class.getSimpleName());
            } else if (MagicInterstitialAd.hasAvailableAd()) {
                InterstitialShower.showHeapInterstitial(MagicInterstitialAd.retrieve(), localCounter);
                MagicInterstitialAd.clearHeap();
            }
        } else if (getIntent().hasExtra("from") && "_from_beauty".equals(getIntent().getStringExtra("from"))) {
            if (InterstitialAd.hasAvailableAd()) {
                AdStyle2Activity.start(this, InterstitialAd.class.getSimpleName());
            } else if (BeautyInterstitialAd.hasAvailableAd()) {
                InterstitialShower.showHeapInterstitial(BeautyInterstitialAd.retrieve(), localCounter);
                BeautyInterstitialAd.clearHeap();
            }
        } else if (getIntent().hasExtra("from") && "_from_edit".equals(getIntent().getStringExtra("from"))) {
            if (InterstitialAd.hasAvailableAd()) {
                AdStyle2Activity.start(this, InterstitialAd.class.getSimpleName());
            } else if (BeautyInterstitialAd.hasAvailableAd()) {
                InterstitialShower.showHeapInterstitial(BeautyInterstitialAd.retrieve(), localCounter);
                BeautyInterstitialAd.clearHeap();
            }
        } else if (getIntent().hasExtra("from") && "_from_camera_beauty".equals(getIntent().getStringExtra("from"))) {
            // 前置摄像头拍照后显示插页广告
            if (PreferenceUtils.getLastCameraFacingId(this) == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A camera-beauty interstitial is shown only after a front-camera shot and only
                // when the server switch allows it; the guide entry shows none.
                if (serverConfig.cameraBeautyInterstitialEnabled && CameraBeautyInterstitialAd.hasAvailableAd()) {
                    InterstitialShower.showHeapInterstitial(CameraBeautyInterstitialAd.retrieve(), localCounter);
                    CameraBeautyInterstitialAd.clearHeap();
                    Log.d("lisi", "成功显示前置美颜拍照后的插页广告");
                }
            }
        } else if (getIntent().hasExtra("from") && "_from_guide".equals(getIntent().getStringExtra("from"))) {

        }
    }
}
