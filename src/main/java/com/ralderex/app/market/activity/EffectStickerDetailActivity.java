/*
 * Shows one sticker category as a cover image and a grid of stickers, and turns the action button
 * into a download or an apply control. The stickers come either bundled with the app, through the
 * "sticker_data_from" = "local" extras, or online from a CategoryInfo extra whose items
 * MarketRepository loads. A download runs on BackgroundExecutor and reports back through
 * downloadHandler messages, which handleMessage turns into progress bar updates and the final
 * button state. Applying a sticker returns a result or starts the camera or beauty screen,
 * depending on how the screen was opened. A bound MagicPhotoService receives a one-time click
 * count, and a native ad, when available, replaces the toolbar and fills the ad container.
 */
package com.ralderex.app.market.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.duapps.ad.DuNativeAd;
import com.facebook.ads.AdView;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.transform.RoundedCornerTransform;
import com.ralderex.app.util.ads.AdStyle2Key;
import com.ralderex.app.util.ads.AdWrapper;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.ads.AdClickRules;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.model.MaterialCategory;
import com.ralderex.app.common.model.MaterialItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.common.views.MyGridView;
import com.ralderex.app.lockshow.channel.ChannelUtils;
import com.ralderex.app.main.activity.SplashActivity;
import com.ralderex.app.main.service.MagicPhotoService;
import com.ralderex.app.market.adapter.MaterialGridAdapter;
import com.ralderex.app.market.adapter.StickerGridAdapter;
import com.ralderex.app.view.DownloadProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectStickerDetailActivity extends MarketBaseActivity implements Handler.Callback, View.OnClickListener {

    /**
     * "what" codes the background download posts to downloadHandler. handleMessage also switches
     * on 100 and 102, so these values must stay distinct from those.
     */
    private final int msgDownloadProgress = 16;
    private final int msgDownloadDone = 17;
    private MyGridView gridView;
    /**
     * Key passed to MarketRepository.getMaterialCategory along with the category id.
     */
    private String categoryKey = "market_category_detail";
    private MarketRepository materialManager;
    private MaterialCategory materialResult;
    private CategoryInfo cateInfo;
    /**
     * Id of the online category, or -1 when none was given. loadMaterialCategory skips negative
     * ids, and it also names the download folder.
     */
    private int stickerId = -1;
    /**
     * Single list instance handed to MaterialGridAdapter and read by the download loop.
     * refreshStickerList refills it in place rather than replacing it.
     */
    private List<MaterialItem> stickerList = new ArrayList<>();
    private MaterialGridAdapter stickerAdapter;
    private StickerGridAdapter localStickerAdapter;
    private ImageView coverView;
    private int screenWidth;
    private int coverSize;
    private TextView tvTypeName;
    private Handler downloadHandler;
    private DownloadProgressBar progressBar;
    private Button actionButton;
    /**
     * Category name sent as the "use_sticker" extra in every online apply path.
     */
    private String useStickerName;
    /**
     * Bundled stickers from the "sticker_data" extra, shown through StickerGridAdapter.
     */
    private List<StickerBean> localStickers = new ArrayList<>();
    /**
     * Set by message 102 and cleared when each new download starts. Read when the done message
     * arrives to choose the failure toast and the button state.
     */
    private boolean downloadFailed = false;

    /**
     * Ad container chosen by bindAdViews; onResume fades it in on every resume.
     */
    private View adLayout;
    LinearLayout fbAdLayout;
    FrameLayout admobAdLayout;
    LinearLayout mopubAdContainer;
    FrameLayout baiduAdLayout;

    AdViewFiller adHelper;

    private SharedPreferences localStatPrefs;
    /**
     * Source of the userId sent with the remote click count on both report paths.
     */
    private LocalServerConfig localServerConfig;

    private boolean statReported = false;
    public IMagicPhotoService remoteService = null;
    /**
     * True once bindService succeeds; onDestroy unbinds only when it is set.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = IMagicPhotoService.MagicPhotoServiceStub.asInterface(service);
            serviceBound = true;
            Log.d("dev_tag", "effectSticker connected;" + statReported);
            // Binding completes asynchronously, so remoteService is still null while handleIntent
            // runs in onCreate. This callback is where the count is sent in that case, for the
            // lock screen's entry only, as there. statReported keeps the two paths to a single
            // report per activity.
            if (null != remoteService && !statReported && isFrom("FROM_SL")) {
                boolean result = PreferenceUtils.InterstitialCounter.updateRemote(remoteService,
                        "daily_sl_sticker_click_count", localServerConfig.userId);
                statReported = true;
                Log.d("dev_tag", "effectSticker result 1:" + result);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteService = null;
        }
    };


    /**
     * Fills the per-source state that initViews reads, so onCreate must call it first. For a local
     * source, a "use_sticker" matching one of four string resources picks the cover drawable and
     * display name; any other value keeps the defaults declared at the end of the class. For an
     * online source, the category extra sets the id and name and starts the item request. With no
     * category, stickerId stays -1 and nothing is loaded.
     */
    private void handleIntent(Intent intent) {
        if (getIntent().hasExtra("sticker_data_from") && "local".equals(getIntent().getStringExtra("sticker_data_from"))) {
            String useSticker = getIntent().getStringExtra("use_sticker");
            if (TextUtils.equals(useSticker, getString(R.string.sticker_emoji))) {
                placeholderRes = R.drawable.sticker_emoji;
                stickerName = getString(R.string.sticker_emoji_name);

            } else if (TextUtils.equals(useSticker, getString(R.string.sticker_animal))) {
                placeholderRes = R.drawable.sticker_animal;
                stickerName = getString(R.string.sticker_animal_name);

            } else if (TextUtils.equals(useSticker, getString(R.string.sticker_cartoon_emoji))) {
                placeholderRes = R.drawable.sticker_cartoon_emoji;
                stickerName = getString(R.string.sticker_cartoon_emoji_name);

            } else if (TextUtils.equals(useSticker, getString(R.string.sticker_cartoon_food))) {
                placeholderRes = R.drawable.sticker_cartoon_food;
                stickerName = getString(R.string.sticker_cartoon_food_name);

            }
        } else {
            // The category may be missing, which leaves cateInfo null; the click and resume code
            // check for that.
            cateInfo = (CategoryInfo) intent.getSerializableExtra("cate_info");
            if (cateInfo != null) {
                stickerId = cateInfo.id;
                useStickerName = cateInfo.name;

                loadMaterialCategory(stickerId);
            }
        }

        // For the "FROM_SL" entry, the splash screen is started on top. The count is sent here
        // only if the service is already connected; otherwise onServiceConnected sends it.
        if (isFrom("FROM_SL")) {
            startSplash();
            Log.d("dev_tag", "effectSticker; " + (null != remoteService) + " - " + statReported);
            if (null != remoteService && !statReported) {
                boolean result = PreferenceUtils.InterstitialCounter.updateRemote(remoteService,
                        "daily_sl_sticker_click_count", localServerConfig.userId);
                statReported = true;
                Log.d("dev_tag", "effectSticker result 2:" + result);
            }
        }

    }

    /**
     * Binds the header, cover, name and grid for the current source. It needs coverSize and
     * screenWidth from computeGridSizes and the state from handleIntent already in place.
     */
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.effect_sticker_detail_title);
        gridView = (MyGridView) findViewById(R.id.gv_list);
        coverView = (ImageView) findViewById(R.id.iv_cover);

        tvTypeName = (TextView) findViewById(R.id.tv_type_name);
        actionButton = (Button) findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        if (getIntent().hasExtra("sticker_data_from") && "local".equals(getIntent().getStringExtra("sticker_data_from"))) {
            // The local cover is a drawable resource id, loaded into the same rounded,
            // coverSize-square frame as online covers.
            Glide.with(this).load(placeholderRes).centerCrop().override(coverSize, coverSize).transform(new RoundedCornerTransform(this, 4)).placeholder(R.drawable.img_placeholder_gray_4dp).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(coverView);
            tvTypeName.setText(stickerName);
        } else if (cateInfo != null) {
            int placeHolder = R.drawable.img_main_default_sticker;
            // Bundled images for these category ids are shown while iconUrl loads. Any other id
            // uses the generic sticker image.
            switch (cateInfo.id) {
                case 117:
                    placeHolder = R.drawable.img_online_sticker1;
                    break;
                case 116:
                    placeHolder = R.drawable.img_online_sticker2;
                    break;
                case 115:
                    placeHolder = R.drawable.img_online_sticker3;
                    break;
                case 114:
                    placeHolder = R.drawable.img_online_sticker4;
                    break;

                default:
                    break;
            }
            Glide.with(this).load(cateInfo.iconUrl).centerCrop().override(coverSize, coverSize).transform(new RoundedCornerTransform(this, 4)).placeholder(placeHolder).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(coverView);
            tvTypeName.setText(cateInfo.name);
        }

        if (getIntent().hasExtra("sticker_data_from") && "local".equals(getIntent().getStringExtra("sticker_data_from"))) {
            localStickers.clear();
            // Copies the parcelled list into localStickers so the adapter works on the activity's
            // own list.
            List<StickerBean> list = getIntent().getParcelableArrayListExtra("sticker_data");
            localStickers.addAll(list);
            localStickerAdapter = new StickerGridAdapter(this, localStickers, screenWidth);
            gridView.setAdapter(localStickerAdapter);
        } else {
            // The list is still empty here; items show up once the category request calls
            // refreshStickerList.
            stickerAdapter = new MaterialGridAdapter(this, stickerList, screenWidth);
            gridView.setAdapter(stickerAdapter);
        }


        // Only vertical spacing is set from the dimen; horizontal spacing is left to the grid's
        // own settings.
        int padding = (int) getResources().getDimension(R.dimen.effect_sticker_detail_grid_gap);
        gridView.setVerticalSpacing(padding);

        progressBar = (DownloadProgressBar) findViewById(R.id.progress_bar);

    }

    /**
     * Requests page 0 of the category. On success the response is stored and the grid refreshed.
     * Because the request can finish before initViews creates the adapter, refreshStickerList
     * checks for null.
     */
    private void loadMaterialCategory(int categoryId) {
        if (categoryId >= 0) {
            materialManager.getMaterialCategory(categoryId, 0, categoryKey, new ResultCallback<MaterialCategory>() {

                @Override
                public void onSuccess(MaterialCategory resp) {
                    materialResult = resp;
                    refreshStickerList();
                }

                @Override
                public void onFailure(int code, String msg) {

                }
            });
        }
    }

    /**
     * Sets the colour and label for apply (true) or download (false). Only the complete case
     * forces the progress bar hidden and the button shown; in the other case visibility is left as
     * it is.
     */
    private void updateApplyButton(boolean isComplete) {
        actionButton.setBackgroundColor(getResources().getColor(isComplete ? R.color.download_blue : R.color.main_blue));
        actionButton.setText(isComplete ? R.string.apply_txt : R.string.market_download);
        if (isComplete) {
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the grid items with the response's items and redraws when the adapter exists.
     */
    private void refreshStickerList() {
        stickerList.clear();
        stickerList.addAll(materialResult.items);
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread, where downloadHandler was created, so the views can be touched from
     * here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msgDownloadProgress:
                downloading = true;
                int current = msg.arg1;
                int total = msg.arg2;
                // Example: current 3 and total 8 give 3*100 = 300, then 300*1.0f/8 = 37.5, shown
                // as 37 with the text "(3/8)". A current above total is ignored.
                if (current <= total) {
                    float result = current * 100 * 1.0f / total;
                    progressBar.updateProgress((int) result);
                    progressBar.updateProgressText(getString(R.string.market_downloading) + "(" + current + "/" + total + ")");
                }
                break;
            case msgDownloadDone:
                // The bar is filled and hidden at once, before animateDownloadState decides what
                // replaces it.
                progressBar.updateProgress(100);
                progressBar.setVisibility(View.GONE);
                downloading = false;
                // A toast is also shown when there is no category, since nothing could be fetched
                // for it.
                if (downloadFailed || cateInfo == null) {
                    ToastUtils.show(getString(R.string.download_fail), Toast.LENGTH_LONG);
                }
                long downloadTotalTime = 0;
                if (downloadTotalTime > 1000) {
                    Map<String, String> param = new HashMap<>();
                    if (downloadTotalTime <= 6000) {
                        param.put("runTime", "<=6s");
                    } else if (downloadTotalTime <= 10000) {
                        param.put("runTime", "<=10s");
                    } else {
                        param.put("runTime", ">10s");
                    }
                    AnalyticsUtils.logEvent(this, "\u8d34\u7eb8\u8be6\u60c5-\u4e0b\u8f7d\u8017\u65f6-" + (downloadFailed ? "\u5931\u8d25" : "\u6210\u529f"), param);
                }
                // Completeness is checked again on disk, so a download that missed files falls
                // back to the download or progress state instead of apply.
                animateDownloadState(MarketRepository.isComplete(this, stickerId, cateInfo.total));
                break;
            case 100:
                int currentIndex = msg.arg1;
                if (currentIndex <= 100) {
                }
                break;
            // Only records the failure; the done message that follows acts on it.
            case 102:
                downloadFailed = true;
                break;
        }
        // Returning true marks every message as handled, including unknown codes.
        return true;
    }

    /**
     * Logs an event when the user leaves without pressing the action button.
     */
    @Override
    public void onBackPressed() {
        if (!hasOperated) {
            AnalyticsUtils.logEvent(this, "\u8d34\u7eb8\u8be6\u60c5-\u65e0\u64cd\u4f5c\u8fd4\u56de");
        }
        // When this is the task's only screen, such as when opened from outside the app, the home
        // activity is started so that back does not close the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, AppLinks.homeActivity);
            intent.putExtra("Splash", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Still called after finish() in the root case, so both routes end this activity.
        super.onBackPressed();
    }

    /**
     * Three outcomes. Complete crossfades from the progress bar to the apply button. A failure
     * shows the download button again. Otherwise the button is hidden and the progress bar shown,
     * which is the state startDownload uses.
     */
    private void animateDownloadState(boolean isComplete) {
        if (isComplete) {
            // 渐显
            final ObjectAnimator buttonFadeIn = ObjectAnimator.ofFloat(actionButton, "alpha", 0.0f, 1.0f);
            buttonFadeIn.setDuration(400);
            // 渐隐
            ObjectAnimator progressFadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0.0f);
            progressFadeOut.setDuration(400);
            progressFadeOut.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.apply_txt);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.download_blue));
                    // The button is made visible and restyled before its fade starts, so the whole
                    // change takes about 800 ms: a 400 ms fade-out, then a 400 ms fade-in.
                    buttonFadeIn.start();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    actionButton.setVisibility(View.INVISIBLE);
                    super.onAnimationStart(animation);
                }
            });
            progressFadeOut.start();
        } else if (downloadFailed) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.market_download);
            actionButton.setBackgroundColor(getResources().getColor(R.color.main_blue));
        } else {
            actionButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cover is square and takes the screen width less 64 dp. For example, if 64 dp is 192 px
     * on a 1080 px wide screen, coverSize is 888 px.
     */
    private void computeGridSizes() {
        screenWidth = DisplayUtils.getScreenWidth(this);
        coverSize = screenWidth - DisplayUtils.dpToPx(this, 64);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                hasOperated = true;
                boolean isComplete = true;
                // Local stickers ship with the app and are always treated as complete. Online ones
                // are complete only once the files for this id and total are on disk. Without
                // cateInfo the button is never in the apply state.
                if (!getIntent().hasExtra("sticker_data_from") || !"local".equals(getIntent().getStringExtra("sticker_data_from"))) {
                    if (cateInfo != null) {
                        isComplete = MarketRepository.isComplete(this, stickerId, cateInfo.total);
                    } else {
                        isComplete = false;
                    }
                }
                // Refreshes the button style to match the state just computed before acting on it.
                updateApplyButton(isComplete);
                if (isComplete) {
                    // 进入美图
                    applyStickerAndNavigate();
                    EventLogger.logEvent("detail - sticker - button", "apply");
                } else {
                    // The download needs the item list. Until the category request fills it,
                    // including when that request fails, pressing the button only shows a loading
                    // message.
                    if (stickerList.size() > 0) {
                        startDownload();
                    } else {
                        ToastUtils.show(getString(R.string.effect_detail_loading_data_msg), Toast.LENGTH_SHORT);
                    }
                    EventLogger.logEvent("detail - sticker - button", "down");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the chosen sticker on as "use_sticker", "use_sticker_id" and "beauty_type" extras. A
     * local sticker opens the beauty screen and keeps this activity. For an online sticker, the
     * first matching entry wins, in this order: beautyRecommend, launchFrom 81, cameraRecommend,
     * launchFrom 83, then the default.
     */
    private void applyStickerAndNavigate() {
        if (getIntent().hasExtra("sticker_data_from") && "local".equals(getIntent().getStringExtra("sticker_data_from"))) {
            Intent intent = new Intent();
            intent.putExtra("ISGETINTO", true);
            intent.putExtra("from", "main_sticker");
            intent.putExtra("use_sticker", getIntent().getStringExtra("use_sticker"));
            intent.putExtra("use_sticker_id", getIntent().getIntExtra("use_sticker_id", -1));
            intent.putExtra("beauty_type", "sticker");
            intent.setClass(this, BeautyActivity.class);
            startActivity(intent);
        } else {
            // Both "beautyRecommend" and the two launchFrom values return the sticker through
            // setResult and finish, so the calling screen applies it.
            if (isFrom("beautyRecommend")) {
                Intent intent = new Intent();
                intent.putExtra("use_sticker", useStickerName);
                intent.putExtra("use_sticker_id", stickerId);
                intent.putExtra("beauty_type", "sticker");

                intent.putExtra("showEffectInters", true);

                // A stashed input image, when present, is forwarded so the next screen edits that
                // image; without it the extra is left out.
                Uri uri = UriStash.retrieve();
                if (null != uri) {
                    intent.putExtra("beauty_input_uri", uri);
                }

                setResult(RESULT_OK, intent);
                finish();
            } else if (EffectsActivity.launchFrom == 81) {
                Intent intent = new Intent();
                intent.putExtra("use_sticker", useStickerName);
                intent.putExtra("use_sticker_id", stickerId);
                intent.putExtra("beauty_type", "sticker");

                intent.putExtra("showEffectInters", true);

                Uri uri = UriStash.retrieve();
                if (null != uri) {
                    intent.putExtra("beauty_input_uri", uri);
                }

                setResult(RESULT_OK, intent);
                finish();
            } else if (isFrom("cameraRecommend")) {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("use_sticker", useStickerName);
                intent.putExtra("use_sticker_id", stickerId);
                intent.putExtra("beauty_type", "sticker");
                intent.putExtra("showEffectInters", true);

                startActivity(intent);
                finish();
            } else if (EffectsActivity.launchFrom == 83) {
                Intent intent = new Intent();
                intent.putExtra("use_sticker", useStickerName);
                intent.putExtra("use_sticker_id", stickerId);
                intent.putExtra("beauty_type", "sticker");

                intent.putExtra("showEffectInters", true);

                Uri uri = UriStash.retrieve();
                if (null != uri) {
                    intent.putExtra("beauty_input_uri", uri);
                }
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The default path opens the beauty screen, then an ad screen, and finishes.
                // "ever_from" is added only when isEverFrom reports "main_sticker".
                Intent intent = new Intent(this, BeautyActivity.class);
                intent.putExtra("use_sticker", useStickerName);
                intent.putExtra("use_sticker_id", stickerId);
                intent.putExtra("beauty_type", "sticker");

                intent.putExtra("showEffectInters", true);

                if (isEverFrom("main_sticker")) {
                    intent.putExtra("ever_from", "main_sticker");
                }

                Uri uri = UriStash.retrieve();
                if (null != uri) {
                    intent.putExtra("beauty_input_uri", uri);
                }
                startActivity(intent);
                AdStyle2Activity.start(this, AdStyle2Key.class.getSimpleName());
                finish();
            }
        }
    }

    private boolean downloading = false;

    /**
     * 开始下载
     */
    private void startDownload() {
        // Clears any earlier failure so the done message judges only this attempt, then switches
        // the UI to the progress bar while files download in the background.
        downloading = true;
        downloadFailed = false;
        downloadStickerFiles();
        animateDownloadState(false);
    }

    /**
     * Downloads each missing item image into a per-category folder off the main thread, and posts
     * progress and a final done message to downloadHandler.
     */
    private void downloadStickerFiles() {

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // The folder is the sticker files directory plus "/sticker_id<id>/". The trailing
                // slash lets the file path below be formed by appending the file name.
                StringBuffer sBuffer = new StringBuffer("");
                sBuffer.append(MediaFileUtils.getFilesDirForSticker(EffectStickerDetailActivity.this));
                sBuffer.append("/").append("sticker_id").append(stickerId).append("/");
                File localFile = new File(sBuffer.toString());
                if (!localFile.exists()) {
                    localFile.mkdirs();
                }
                File file;
                for (int i = 0; i < stickerList.size(); i++) {
                    // The loop stops once the activity is finishing, and then no done message is
                    // sent.
                    if (EffectStickerDetailActivity.this.isFinishing()) {
                        return;
                    }
                    MaterialItem model = stickerList.get(i);
                    String url = model.img;
                    // The file name is the part of the URL after the last "/". For example,
                    // ".../a/b.png" gives "b.png", and a URL with no "/" is used whole, because
                    // lastIndexOf returns -1.
                    String fileName = url.substring(url
                            .lastIndexOf("/") + 1);
                    file = new File(sBuffer + fileName);
                    // Files already on disk are skipped without a progress message. For example,
                    // with 8 items of which the first 3 exist, the first update reports 4/8.
                    if (!file.exists()) {
                        ApiClient.downloadFile(url, fileName, sBuffer.toString(), downloadHandler);
                        Message message = new Message();
                        message.what = msgDownloadProgress;
                        message.arg1 = i + 1;
                        message.arg2 = stickerList.size();
                        downloadHandler.sendMessage(message);
                    }

                }
                // The 400 ms delay gives the handler time to process the last progress message
                // before the done handling hides the bar.
                downloadHandler.sendEmptyMessageDelayed(msgDownloadDone, 400);
            }
        });

    }

    /**
     * Fades the ad container in over 500 ms and makes it visible when the fade starts. This runs
     * on every resume, whether or not an ad has been filled.
     */
    private void fadeInAdLayout() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(adLayout, "alpha", 0f, 1f);
        fadeIn.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                adLayout.setVisibility(View.VISIBLE);
            }
        });
        fadeIn.setDuration(500);
        fadeIn.start();
    }

    /**
     * Adjusts the layout for an ad. It zeroes the button and progress bar top margins on the
     * organic channel, hides the divider, and sets 16 dp margins on the text block. It then fades
     * out the first toolbar and fades in the second, whose back button is wired here.
     */
    private void switchToolbarForAd() {
        if (ChannelUtils.isOrganicChannel()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
            lp.topMargin = 0;
            actionButton.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            lp.topMargin = 0;
            progressBar.setLayoutParams(lp);
        }
        findViewById(R.id.line).setVisibility(View.GONE);


        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.layout_text).getLayoutParams();
        lp.topMargin = DisplayUtils.dpToPx(this, 16);
        lp.bottomMargin = DisplayUtils.dpToPx(this, 16);
        findViewById(R.id.layout_text).setLayoutParams(lp);

        final View toolbar = findViewById(R.id.toolbar);
        final View toolbar2 = findViewById(R.id.toolbar2);
        // playSequentially runs the 500 ms fade-out first and then the 500 ms fade-in. The second
        // toolbar becomes visible only when its own fade begins.
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oa = ObjectAnimator.ofFloat(toolbar, "alpha", 1.0f, 0.0f);
        oa.setDuration(500);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(toolbar2, "alpha", 0.0f, 1.0f);
        oa2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                toolbar2.setVisibility(View.VISIBLE);
            }
        });
        oa2.setDuration(500);
        as.playSequentially(oa, oa2);
        as.start();

        findViewById(R.id.view1).setVisibility(View.GONE);
        findViewById(R.id.btn_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Receives asynchronously loaded ads and drops them if the activity is finishing or destroyed.
     * Load errors leave the screen unchanged. onDestroy unregisters it.
     */
    private AdManager.AdLoadCallback itemAdCallback = new AdManager.AdLoadCallback() {
        @Override
        public void onAdLoaded(Object ad) {
            if (!isFinishing() && !isDestroyed()) {
                updateItemAd(ad);
            }
        }

        @Override
        public void onAdError() {

        }
    };

    /**
     * Order matters. Preferences and config come first, because the report paths read the userId.
     * The handler is created before any posting. handleIntent must precede computeGridSizes and
     * initViews, and bindAdViews must run before any ad is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_sticker_detail);
        localStatPrefs = PreferenceUtils.getLocalStatShared(this);
        localServerConfig = DisplayUtils.getLocalServerConfiguration(this);
        serviceBound = bindService(new Intent(this, MagicPhotoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        materialManager = new MarketRepository(this);
        // The handler runs on the main thread with this activity as its callback, so messages
        // posted from the download thread reach handleMessage.
        downloadHandler = new Handler(this);
        handleIntent(getIntent());
        computeGridSizes();
        initViews();
        bindAdViews();
        // The cached ad is shown only when the ad manager asks for preloading, and only after its
        // configured delay. downloadHandler, which onDestroy clears, holds the delayed task.
        if (AdManager.getInstance().needPreloadAd()) {
            downloadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCachedAd();
                }
            }, AdManager.getInstance().preloadDelayTime());
        }
    }


    /**
     * Releases the service binding, pending handler work and the ad callback, in that order,
     * before the base class cleans up.
     */
    @Override
    protected void onDestroy() {
        // serviceBound is set when bindService in onCreate succeeds, so the binding is released even
        // when the service has not connected yet.
        if (serviceBound) {
            unbindService(serviceConnection);
            remoteService = null;
            serviceBound = false;
        }
        // Drops queued progress and done messages and the delayed cached-ad task, so none of them
        // runs after destruction.
        if (downloadHandler != null) {
            downloadHandler.removeCallbacksAndMessages(null);
        }
        unRegisterDialogHomePressListener();
        AdManager.getInstance().removeCallback(itemAdCallback);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so bindAdViews has already set adLayout.
        fadeInAdLayout();

        try {
            // When no category was passed, cateInfo is null and the total lookup throws. The
            // catch leaves the button as laid out and lets resume continue.
            if (getIntent().hasExtra("sticker_data_from") && "local".equals(getIntent().getStringExtra("sticker_data_from"))) {
                // Bundled stickers need no download, so resume always shows the apply state for
                // them.
                updateApplyButton(true);
            } else {
                updateApplyButton(MarketRepository.isComplete(this, stickerId, cateInfo.total));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks one set of ad containers by channel; every later ad fill goes into the containers
     * chosen here.
     */
    private void bindAdViews() {
        if (ChannelUtils.isOrganicChannel()) {
            fbAdLayout = (LinearLayout) findViewById(R.id.fb_ad_layout_native);
            admobAdLayout = (FrameLayout) findViewById(R.id.admob_ad_layout_native);
            mopubAdContainer = (LinearLayout) findViewById(R.id.ly_mopub_container_native);
            baiduAdLayout = (FrameLayout) findViewById(R.id.baidu_ad_layout_native);
            adLayout = findViewById(R.id.layout_ad_native);
        } else {
            fbAdLayout = (LinearLayout) findViewById(R.id.fb_ad_layout);
            admobAdLayout = (FrameLayout) findViewById(R.id.admob_ad_layout);
            mopubAdContainer = (LinearLayout) findViewById(R.id.ly_mopub_container);
            baiduAdLayout = (FrameLayout) findViewById(R.id.baidu_ad_layout);
            adLayout = findViewById(R.id.layout_ad);
        }
    }

    /**
     * Builds the ad view filler on first use and shows an ad only if the manager already holds
     * one; otherwise nothing is requested.
     */
    private void showCachedAd() {
        if (adHelper == null) {
            adHelper = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }

        if (AdManager.getInstance().hasAvailableAd()) {
            updateItemAd(AdManager.getInstance().retrieveAndLoad());
        }
    }

    /**
     * Uses the same lazy filler setup as showCachedAd, but requests a new ad that arrives later
     * through itemAdCallback.
     */
    private void preloadAd() {
        if (adHelper == null) {
            adHelper = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }

        AdManager.getInstance().loadAd(itemAdCallback);
    }

    private void startSplash() {
        startActivity(new Intent(this, SplashActivity.class));
    }

    /**
     * Unwraps the cached ad only while the activity is alive; a null wrapper or a closing screen
     * returns false.
     */
    public boolean updateItemAd(AdWrapper wrapper) {
        boolean r = wrapper != null && !isFinishing() && !isDestroyed();
        if (r) {
            return updateItemAd(wrapper.ad);
        }
        return false;
    }

    /**
     * Returns true only for the four native ad types it inflates. The three view-type ads are
     * placed in their container but still return false. Nothing is shown while adHelper is null.
     */
    public boolean updateItemAd(Object ad) {
        if (adHelper != null) {
            // The toolbar switch runs before the type checks, so it happens for any ad object,
            // including one that matches no type below.
            switchToolbarForAd();
            // A native ad of this type is used only once it reports being loaded; otherwise the
            // checks below are tried and none of them match it.
            if (ad instanceof com.facebook.ads.NativeAd && ((com.facebook.ads.NativeAd) ad).isAdLoaded()) {
                View result = adHelper.loadAd((com.facebook.ads.NativeAd) ad);
                AdViewFiller.fillAdView(fbAdLayout, result);
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                View result = adHelper.loadAd((com.google.android.gms.ads.formats.NativeAppInstallAd) ad);
                AdViewFiller.fillAdView(admobAdLayout, result);
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                View result = adHelper.loadAd((com.google.android.gms.ads.formats.NativeContentAd) ad);
                AdViewFiller.fillAdView(admobAdLayout, result);
                return true;
            } else if (ad instanceof DuNativeAd) {
                View result = adHelper.loadAd((DuNativeAd) ad);
                AdViewFiller.fillBaiduView(baiduAdLayout, result);
                return true;
            } else if (ad instanceof MoPubView) {
                MoPubView adView = (MoPubView) ad;
                AdViewFiller.fillAdView(mopubAdContainer, adView);
            } else if (ad instanceof AdView) {
                AdViewFiller.fillAdView(fbAdLayout, (AdView) ad);
            } else if (ad instanceof com.google.android.gms.ads.AdView) {
                AdViewFiller.fillAdView(admobAdLayout, (com.google.android.gms.ads.AdView) ad);
            }
        }
        return false;
    }

    /**
     * Cover drawable for local stickers; handleIntent overrides it for the four recognised
     * "use_sticker" values.
     */
    int placeholderRes = R.drawable.default_effect_photo;
    private String stickerName = "";
}
