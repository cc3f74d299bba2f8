/*
 * Shows one filter from the market and lets the user download it or apply it. A simulated progress
 * bar runs while the download goes on in the background. The filter arrives as a serialized
 * FilterItem, and its localized title comes from a description file that is read from disk or
 * fetched and then cached. Download progress, completion polling, the 20 s timeout and the file
 * rename all go through one main-thread Handler whose callback is handleMessage. A native or
 * banner ad may be placed into the container picked for the current channel, and placing one
 * switches the screen to a second toolbar and title layout.
 */
package com.ralderex.app.market.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lionmobi.cfilter.data.desc.FilterDesc;
import com.lionmobi.cfilter.data.desc.FilterDescLoader;
import com.lionmobi.cfilter.utils.FileUtils;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.ads.AdClickRules;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.FilterNameUtils;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.lockshow.channel.ChannelUtils;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.ads.AdWrapper;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.util.holder.InterstitialAdHolder;
import com.ralderex.app.util.transform.RoundedCornerTransform;
import com.ralderex.app.view.DownloadProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that every message posted to downloadHandler is handled in
 * handleMessage on the thread that built the handler in onCreate. This includes the handler passed
 * to ApiClient.downloadFile.
 */
public class EffectFilterDetailActivity extends MarketBaseActivity implements Handler.Callback, View.OnClickListener {

    private ImageView coverImage;
    private TextView typeNameText;
    private TextView secondTypeNameText;
    private Button actionButton;
    private DownloadProgressBar downloadProgress;
    LinearLayout fbAdContainer;
    FrameLayout admobAdContainer;
    LinearLayout mopubAdContainer;
    FrameLayout baiduAdContainer;
    AdViewFiller adManager;

    /**
     * Filter read from the "data" extra; the code after it assumes this is non-null. Its desc
     * field stays empty until a description is read or fetched, and downloaded is set to true once
     * the temp file has been renamed.
     */
    private FilterItem filterBean;
    /**
     * Side length in pixels of the square cover. It is set by computeCoverSize, which must run
     * before initViews gives it to Glide.
     */
    private int coverSize;
    /**
     * Supplies minDownloadTime, the shortest time the progress bar may take before success is
     * reported.
     */
    private LocalServerConfig serverConfig;

    /**
     * Created on the main thread in onCreate. Its queue holds the delayed ad preload and every
     * step of the download progress, so clearing it in onDestroy stops all of them.
     */
    private Handler downloadHandler;
    /**
     * The what codes 17 to 21 are for internal steps. They must stay apart from 101 and 102, which
     * handleMessage treats as the rename and failure signals.
     */
    private final int msgDownloadSuccess = 17;
    private final int msgProgressStart = 18;
    private final int msgPollComplete = 19;
    private final int msgProgressFinish = 20;
    private final int msgDownloadFailed = 21;

    /**
     * The bar climbs slowly to progressPivot while the download runs, then polls for completion,
     * and only fills to progressMax once the filter is complete.
     */
    private final int progressMax = 100;
    private final int progressPivot = 80;
    /**
     * Holds the last progress value sent. Both phases bump it with a pre-increment, so the finish
     * phase carries on from where the start phase stopped (80).
     */
    private int progressStep = 0;
    /**
     * Set in startDownloadTask. It is used for the 20 s timeout, the minimum display time and the
     * duration buckets sent to analytics.
     */
    private long downloadStartTime = 0;
    private String marketCategory = "market_category";
    /**
     * The "from" extra, or -1 when it is absent. A value of 64 sends an applied filter to
     * CameraActivity.
     */
    private int fromSource;
    /**
     * Set when the user applies the filter. It stops onBackPressed from logging a download-outcome
     * exit.
     */
    private boolean applied;

    /**
     * When true, updateProgressState(false) brings the download button back instead of showing the
     * progress bar. startDownload clears it for each new attempt.
     */
    private boolean downloadFailed;
    private boolean downloading;

    /**
     * Chosen by findAdViews from two layouts depending on the channel. It must be set before
     * onResume fades it in.
     */
    private View adLayout;

    /**
     * This listener is registered by requestAd and removed in onDestroy. The finishing and
     * destroyed check drops ads that arrive after the screen has closed.
     */
    private AdManager.AdLoadCallback adLoadListener = new AdManager.AdLoadCallback() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the views are looked up. serverConfig and
        // downloadHandler are set next, because the steps that follow and the later messages use
        // them.
        setContentView(R.layout.activity_effect_filter_detail);

        serverConfig = DisplayUtils.getLocalServerConfiguration(this);
        downloadHandler = new Handler(this);

        // The order matters: the extras give filterBean, and computeCoverSize gives coverSize,
        // both of which initViews uses. findAdViews sets adLayout before onResume animates it.
        readIntentExtras(getIntent());
        computeCoverSize();
        initViews();
        findAdViews();

        // Posted on downloadHandler, so onDestroy's removeCallbacksAndMessages cancels it and a
        // screen left before the delay takes no ad from the manager.
        if (AdManager.getInstance().needPreloadAd()) {
            downloadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadAd();
                }
            }, AdManager.getInstance().preloadDelayTime());
        }
    }

    @Override
    protected void onDestroy() {
        unRegisterDialogHomePressListener();
        if (downloadHandler != null) {
            // Passing null removes every pending runnable and message. This stops progress steps,
            // completion polls and the delayed preload from touching views after destroy.
            downloadHandler.removeCallbacksAndMessages(null);
        }
        // Unregisters the listener so AdManager no longer holds this finished screen through it.
        AdManager.getInstance().removeCallback(adLoadListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fades the ad area in on every resume, including the first one after onCreate.
        showAdLayout();
        try {
            // Marks the button as ready to apply if the filter's files are complete or it is built
            // in. When neither is true, only the text and colour are reset and the visibility is
            // left alone. Any exception, including a null filterBean, is caught and printed.
            updateActionButton(MarketRepository.isFilterComplete(this, filterBean.name) || filterBean.builtIn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "from" extra gives -1, which matches neither launch path checked in onClick.
     */
    private void readIntentExtras(Intent intent) {
        filterBean = (FilterItem) intent.getSerializableExtra("data");
        fromSource = intent.getIntExtra("from", -1);
        Log.d("filterdetail", "detailFrom:" + fromSource);
    }

    private void loadFilterDescription(FilterItem filter) {
        // The description file path is derived from the filter name. The log shows whether the
        // file is missing and its length in bytes.
        File desc = new File(MediaFileUtils.getDescFileByTypeCode(this, filter.name));
        Log.d("filterdetail", "descFile: " + !desc.exists() + " - " + desc.length());
        // Only downloaded filters with no file, or an empty one, go to the network. Built-in
        // filters and filters with a non-empty file are parsed locally and the title is refreshed
        // at once.
        if (!filter.builtIn && (!desc.exists() || desc.length() <= 0)) {
            fetchFilterDescription(filter.name, filter.descUrl);
        } else {
            filter.desc = FilterDescLoader.buildLocalDescBean(filter.name, desc);
            updateTitleText();
        }
    }

    private void fetchFilterDescription(String filterType, String descUrl) {
        // A fetch starts only when the file does not exist at all. When the file exists but is
        // empty, no request is made and the title is not updated here.
        if (!new File(MediaFileUtils.getDescFileByTypeCode(this, filterType)).exists()) {
            FilterDescLoader.getInstance().getFieldsByType(filterType, descUrl, new FilterDescLoader.FilterDescCallback() {
                @Override
                public void buildFinished(FilterDesc fd, JSONObject jo, String filterName) {
                    // save file
                    if (jo != null && jo.length() > 0) {
                        // The fetched JSON is cached under the filter name, so the next visit
                        // reads it from disk. An empty or null response is not written, but its
                        // FilterDesc is still assigned.
                        MediaFileUtils.writeTxtFile(jo.toString(), MediaFileUtils.getFilesDirForFilterDescription(EffectFilterDetailActivity.this), filterName);
                    }
                    filterBean.desc = fd;
                    updateTitleText();
                }

                @Override
                public void buildFailed(String message) {

                }
            });
        }

    }

    private void initViews() {
        // top toolbar;
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = ((TextView) findViewById(R.id.tv_title));
        title.setText(R.string.effect_filter_detail_title);

        // content views
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        typeNameText = (TextView) findViewById(R.id.tv_type_name);
        secondTypeNameText = (TextView) findViewById(R.id.tv_type_name2);
        actionButton = (Button) findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        if (filterBean != null) {
            // A placeholder drawable shows until the cover loads. One specific filter name gets
            // its own image, and every other filter gets the default.
            int defaultResId = "blackcat.filter".equals(filterBean.name) ? R.drawable.img_online_filter1 : R.drawable.img_main_default_filter;
            // The cover is loaded into a coverSize by coverSize square, centre-cropped, with
            // corners rounded to 4. The source image is cached on disk so later loads of the same
            // URL skip the network.
            Glide.with(this).load(filterBean.coverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .override(coverSize, coverSize)
                    .transform(new RoundedCornerTransform(this, 4))
                    .placeholder(defaultResId)
                    .into(coverImage);
        }

        // This runs outside the null check above and dereferences the filter, so a missing "data"
        // extra fails here.
        loadFilterDescription(filterBean);

        downloadProgress = (DownloadProgressBar) findViewById(R.id.progress_bar);
    }

    /**
     * With isOvered true, the button shows the apply text and the progress bar is removed from the
     * layout. With false, only the text and colour change back to download.
     */
    private void updateActionButton(boolean isOvered) {
        actionButton.setBackgroundColor(getResources().getColor(isOvered ? R.color.download_blue : R.color.main_blue));
        actionButton.setText(isOvered ? R.string.apply_txt : R.string.market_download);
        if (isOvered) {
            downloadProgress.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitleText() {
        try {
            // Built-in filters take their name from a string resource keyed by name. Others
            // read desc.names for the in-app language. desc is null until the description loads,
            // and the catch absorbs that.
            String titleName = getString(FilterNameUtils.FilterType2Name(filterBean.name));
            if (!filterBean.builtIn) {
                titleName = filterBean.desc.names.get(AnalyticsUtils.getInAppLanguage(this));
            }
            typeNameText.setText(titleName);
            secondTypeNameText.setText(titleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On completion this is a cross-fade. The progress bar fades out over 400 ms while the button
     * is hidden, then the button is made visible in apply style and faded in over another 400 ms.
     */
    private void updateProgressState(boolean isOvered) {
        if (isOvered) {
            final ObjectAnimator show = ObjectAnimator.ofFloat(actionButton, "alpha", 0f, 1f);
            show.setDuration(400);
            ObjectAnimator hide = ObjectAnimator.ofFloat(downloadProgress, "alpha", 1f, 0f);
            hide.setDuration(400);
            // The button switches to apply style only when the fade ends. Its text therefore
            // cannot change while the bar is still visible.
            hide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    downloadProgress.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.apply_txt);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.download_blue));
                    show.start();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    actionButton.setVisibility(View.INVISIBLE);
                    super.onAnimationStart(animation);
                }
            });
            hide.start();
        } else {
            // When not complete, the downloadFailed flag picks between bringing back the download
            // button and showing the progress bar in its place.
            if (downloadFailed) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.market_download);
                actionButton.setBackgroundColor(getResources().getColor(R.color.main_blue));
                downloadProgress.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.VISIBLE);
            }
        }

    }

    private void computeCoverSize() {
        int screenWidth = DisplayUtils.getScreenWidth(this);
        // The cover is the screen width minus 64 dp of margin. For example, with a 1080 px wide
        // screen and 64 dp converting to 192 px, each side is 888 px.
        coverSize = screenWidth - DisplayUtils.dpToPx(this, 64);
    }

    /**
     * Clears the failure flag first, so that the later updateProgressState(false) shows the bar
     * rather than the retry button.
     */
    private void startDownload() {
        this.downloadFailed = false;

        if (downloading) {
        }
        AnalyticsUtils.logEvent(this, "滤镜详情-下载");
        downloading = true;
        startDownloadTask();
        // Called after the first progress message is queued. The bar becomes visible before that
        // message is handled on this thread.
        updateProgressState(false);
    }

    private void startDownloadTask() {
        // Each attempt counts its steps from the start again.
        progressStep = 0;
        // The directory creation and the download call run off the main thread. Results come back
        // only as messages on downloadHandler.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File filterPath = new File(FileUtils.getFilesDirForFilterFile(EffectFilterDetailActivity.this));
                if (!filterPath.exists()) {
                    filterPath.mkdirs();
                }

                // Downloads to "<name>.temp". Message 101 later renames it to "<name>" in
                // the same directory.
                ApiClient.downloadFile(filterBean.filterFile, filterBean.name + ".temp", filterPath.getAbsolutePath() + File.separator, downloadHandler);
            }
        });

        // The first step starts at 1. sendMessage only queues it, so downloadStartTime is set
        // below before any step or poll reads it.
        Message msg = new Message();
        msg.what = msgProgressStart;
        msg.arg1 = 1;
        downloadHandler.sendMessage(msg);
        downloadStartTime = System.currentTimeMillis();
    }

    /**
     * Each call starts a 500 ms fade from 0 to 1. The view is made visible when the fade starts,
     * so it never pops in at full opacity.
     */
    private void showAdLayout() {
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(adLayout, "alpha", 0f, 1f);
        showAnimator.addListener(new AnimatorListenerAdapter() {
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
        showAnimator.setDuration(500);
        showAnimator.start();
    }

    /**
     * Runs each time an ad is placed. Organic channels also lose the top margins on the button and
     * progress bar.
     */
    private void adjustToolbarLayout() {
        if (ChannelUtils.isOrganicChannel()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
            params.topMargin = 0;
            actionButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) downloadProgress.getLayoutParams();
            params.topMargin = 0;
            downloadProgress.setLayoutParams(params);
        }
        // The first title block and its divider are hidden, and the second title block is shown
        // with 16 dp margins above and below.
        findViewById(R.id.layout_text).setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);

        View titleView2 = findViewById(R.id.layout_text2);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) titleView2.getLayoutParams();
        params2.topMargin = DisplayUtils.dpToPx(this, 16);
        params2.bottomMargin = DisplayUtils.dpToPx(this, 16);
        titleView2.setLayoutParams(params2);
        titleView2.setVisibility(View.VISIBLE);

        final View toolbar = findViewById(R.id.toolbar);
        final View toolbar2 = findViewById(R.id.toolbar2);

        // playSequentially fades the first toolbar out over 500 ms, then fades the second in over
        // 500 ms, about 1 s in total. The second toolbar is made visible only when its fade
        // begins.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(toolbar, "alpha", 1f, 0f);
        hideAnimator.setDuration(500);
        ObjectAnimator showAnimator2 = ObjectAnimator.ofFloat(toolbar2, "alpha", 0f, 1f);
        showAnimator2.addListener(new AnimatorListenerAdapter() {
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
        showAnimator2.setDuration(500);
        animatorSet.playSequentially(hideAnimator, showAnimator2);
        animatorSet.start();

        View viewTemp = findViewById(R.id.view1);
        viewTemp.setVisibility(View.GONE);

        View back2 = findViewById(R.id.btn_back2);
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void findAdViews() {
        // Organic channels use the native-style ad containers and all other channels use the
        // standard ones. Every ad placed later goes into the containers chosen here.
        if (ChannelUtils.isOrganicChannel()) {
            fbAdContainer = (LinearLayout) findViewById(R.id.fb_ad_layout_native);
            admobAdContainer = (FrameLayout) findViewById(R.id.admob_ad_layout_native);
            mopubAdContainer = (LinearLayout) findViewById(R.id.ly_mopub_container_native);
            baiduAdContainer = (FrameLayout) findViewById(R.id.baidu_ad_layout_native);
            adLayout = findViewById(R.id.layout_ad_native);
        } else {
            fbAdContainer = (LinearLayout) findViewById(R.id.fb_ad_layout);
            admobAdContainer = (FrameLayout) findViewById(R.id.admob_ad_layout);
            mopubAdContainer = (LinearLayout) findViewById(R.id.ly_mopub_container);
            baiduAdContainer = (FrameLayout) findViewById(R.id.baidu_ad_layout);
            adLayout = findViewById(R.id.layout_ad);
        }
    }

    /**
     * The filler is built once and reused. A ready ad is placed only if AdManager already has one,
     * and no request is made here.
     */
    private void preloadAd() {
        if (adManager == null) {
            adManager = new AdViewFiller.AdViewBuilder()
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
     * Builds the same filler as preloadAd if needed, then asks AdManager to load. The result
     * arrives later through adLoadListener.
     */
    private void requestAd() {
        if (adManager == null) {
            adManager = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }
        AdManager.getInstance().loadAd(adLoadListener);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Message nextMsg;
        switch (msg.what) {
            // Reached once the finish phase has held the bar at 100 for the minimum time.
            // Completion is read again from disk to decide whether to switch to apply.
            case msgDownloadSuccess:
                downloading = false;
                boolean isComplete = MarketRepository.isFilterComplete(this, filterBean.name);
                updateProgressState(isComplete);

                // 上报耗时
                long downTaskTime = System.currentTimeMillis() - downloadStartTime;
                // Downloads that finish within 1 s are not logged and leave downloadStatus
                // unchanged. Otherwise the time is bucketed: for example, 7500 ms is not at most
                // 6000 but is at most 10000, so it is logged as "<=10s".
                if (downTaskTime > 1000) {
                    Map<String, String> map = new HashMap<>();
                    if (downTaskTime <= 6000) {
                        map.put("runTime", "<=6s");
                    } else if (downTaskTime <= 10000) {
                        map.put("runTime", "<=10s");
                    } else {
                        map.put("runTime", ">10s");
                    }
                    AnalyticsUtils.logEvent(this, "滤镜详情-下载耗时-成功", map);
                    downloadStatus = statusSuccess;
                }
                break;
            // The start phase moves the bar forward one unit every 30 ms, whatever the real
            // download is doing.
            case msgProgressStart:
                int startProgress = msg.arg1;
                nextMsg = new Message();
                downloadProgress.updateProgressText(getString(R.string.market_downloading));
                downloadProgress.updateProgress(startProgress);
                // Tracing from the first message (arg1 1, progressStep 0): the values go 1, 1, 2,
                // 3 and so on up to 80. That is about 81 steps, or roughly 2.4 s.
                if (startProgress < progressPivot) {
                    nextMsg.what = msgProgressStart;
                    nextMsg.arg1 = ++progressStep;
                    downloadHandler.sendMessageDelayed(nextMsg, 30);
                } else if (startProgress == progressPivot) {
                    downloadHandler.sendEmptyMessage(msgPollComplete);
                }
                break;
            case msgPollComplete:
                // The 20 s is measured from downloadStartTime, so the time spent animating to 80
                // counts toward it.
                if (System.currentTimeMillis() - downloadStartTime > 20 * 1000) {
                    // 超时下载最大时间为20秒
                    downloadHandler.sendEmptyMessage(msgDownloadFailed);
                    return true;
                }
                // When the filter is complete, the finish phase starts from the current step (80).
                // Otherwise the check is repeated every 1000 ms.
                if (MarketRepository.isFilterComplete(this, filterBean.name)) {
                    nextMsg = new Message();
                    nextMsg.what = msgProgressFinish;
                    nextMsg.arg1 = progressStep;
                    downloadHandler.sendMessage(nextMsg);
                } else {
                    downloadHandler.sendEmptyMessageDelayed(msgPollComplete, 1000);
                }
                break;
            // The finish phase moves one unit every 20 ms. From 80 that is 81, 82 and so on, so it
            // reaches 100 in about 0.4 s.
            case msgProgressFinish:
                int progress = msg.arg1;
                downloadProgress.updateProgress(progress);
                if (progress < progressMax) {
                    nextMsg = new Message();
                    nextMsg.what = msgProgressFinish;
                    nextMsg.arg1 = ++progressStep;
                    downloadHandler.sendMessageDelayed(nextMsg, 20);
                } else {
                    long spentTime = System.currentTimeMillis() - downloadStartTime;
                    // At 100, if less than minDownloadTime has passed since the start, the same
                    // message is sent again every 20 ms. This holds the bar full until the minimum
                    // has passed, and only then reports success.
                    if (spentTime < serverConfig.minDownloadTime) {
                        nextMsg = new Message();
                        nextMsg.what = msgProgressFinish;
                        nextMsg.arg1 = progressMax;
                        downloadHandler.sendMessageDelayed(nextMsg, 20);
                    } else {
                        downloadHandler.sendEmptyMessage(msgDownloadSuccess);
                    }

                }
                break;
            case msgDownloadFailed:
                downloading = false;
                // Reached from a reported failure and from the poll giving up after 20 s; either way
                // the download button comes back so the user can try again.
                downloadFailed = true;
                updateProgressState(false);
                // The bar is reset to 0 so that a retry starts from empty.
                downloadProgress.updateProgress(0);
                // 上报耗时
                downTaskTime = System.currentTimeMillis() - downloadStartTime;
                // The same 1 s threshold and buckets are used as for success. A failure that is
                // logged sets downloadStatus to statusFailure for onBackPressed.
                if (downTaskTime > 1000) {
                    Map<String, String> map = new HashMap<>();
                    if (downTaskTime <= 6000) {
                        map.put("runTime", "<=6s");
                    } else if (downTaskTime <= 10000) {
                        map.put("runTime", "<=10s");
                    } else {
                        map.put("runTime", ">10s");
                    }
                    AnalyticsUtils.logEvent(this, "滤镜详情-下载耗时-失败", map);
                    downloadStatus = statusFailure;
                }
                break;
            // Both paths are built from the same directory and filter name, differing only by the
            // ".temp" suffix. The rename's boolean result is not checked.
            case 101:
                File src = new File(FileUtils.getFilesDirForFilterFile(this) + File.separator + filterBean.name + ".temp");
                File dst = new File(FileUtils.getFilesDirForFilterFile(this) + File.separator + filterBean.name);
                // Renaming to the bare name is what marks the file as final. The "downloaded"
                // flag set below makes the action button apply instead of download.
                src.renameTo(dst);

                filterBean.downloaded = true;
                updateTitleText();
                break;
            case 102:
                this.downloadFailed = true;
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.market_download);
                downloadProgress.setVisibility(View.GONE);
                ToastUtils.show(getString(R.string.download_fail), Toast.LENGTH_LONG);
                // The failed attempt's progress steps and completion polls stop here.
                downloadHandler.removeMessages(msgProgressStart);
                downloadHandler.removeMessages(msgPollComplete);
                // Cleanup and the duration logging go through the shared failure case, so a
                // reported failure is logged in the same way as a timeout.
                downloadHandler.sendEmptyMessage(msgDownloadFailed);
                break;
        }
        return true;
    }

    /**
     * The default back behaviour runs first. The exit is then logged as no-action if the user
     * never pressed the action button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!hasOperated) {
            AnalyticsUtils.logEvent(this, "滤镜详情-无操作返回");
        }
        // Only exits without applying are logged by download outcome. The default of -1 matches
        // neither status, so nothing is logged when no download was timed.
        if (!applied) {
            if (downloadStatus == statusSuccess) {
                AnalyticsUtils.logEvent(this, "滤镜详情-下载成功既退出");
            } else if (downloadStatus == statusFailure) {
                AnalyticsUtils.logEvent(this, "滤镜详情-下载失败既退出");
            }
        }

    }

    /**
     * -1 means no timed outcome. It changes only when a download took longer than 1 s.
     */
    private int downloadStatus = -1;
    private final int statusSuccess = 1;
    private final int statusFailure = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                hasOperated = true;
                // Built-in filters can always be applied. Others can be applied once the rename
                // case has set downloaded; every other case starts a download.
                if (filterBean.downloaded || filterBean.builtIn) {
                    updateActionButton(true);
                    applied = true;
                    // A launch from source 64 goes straight to the camera. The apply type is the
                    // name with ".filter" removed for built-in filters, so "blackcat.filter"
                    // becomes "blackcat"; other filters keep their name unchanged.
                    if (fromSource == 64) {
                        Intent intent = new Intent(this, CameraActivity.class);
                        intent.putExtra("apply_type", filterBean.builtIn ? filterBean.name.replace(".filter", "") : filterBean.name);
                        intent.putExtra("beauty_type", "filter");
                        startActivity(intent);
                        finish();
                    } else if (65 == EffectsActivity.launchFrom) {
                        Intent intent = new Intent();
                        intent.putExtra("beauty_type", "filter");
                        intent.putExtra("apply_type", filterBean.builtIn ? filterBean.name.replace(".filter", "") : filterBean.name);
                        intent.putExtra("beauty_type", "filter");
                        intent.putExtra("showEffectInters", true);
                        Uri beautyInputUri = UriStash.retrieve();
                        if (beautyInputUri != null) {
                            intent.putExtra("beauty_input_uri", beautyInputUri);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, BeautyActivity.class);
                        intent.putExtra("beauty_type", "filter");
                        intent.putExtra("apply_type", filterBean.builtIn ? filterBean.name.replace(".filter", "") : filterBean.name);
                        intent.putExtra("beauty_type", "filter");
                        intent.putExtra("showEffectInters", true);
                        // The "ever_from" marker is passed on only if this screen was reached from
                        // the main filter entry.
                        if (isEverFrom("main_filter")) {
                            intent.putExtra("ever_from", "main_filter");
                        }
                        Uri beautyInputUri = UriStash.retrieve();
                        if (beautyInputUri != null) {
                            intent.putExtra("beauty_input_uri", beautyInputUri);
                        }
                        startActivity(intent);
                        // In the BeautyActivity path, an interstitial screen is started right
                        // after the editor and before this screen finishes.
                        AdStyle2Activity.start(this, InterstitialAdHolder.class.getSimpleName());
                        finish();
                    }
                    EventLogger.logEvent("detail - filter - button", "apply");
                } else {
                    startDownload();
                    EventLogger.logEvent("detail - filter - button", "down");
                }
                break;
        }
    }

    /**
     * Returns false for a null wrapper or a closing screen. Otherwise it unwraps the wrapper and
     * places the inner ad.
     */
    public boolean updateItemAd(AdWrapper adWrapper) {
        if (adWrapper == null) {
            return false;
        }
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        return updateItemAd(adWrapper.ad);
    }

    /**
     * Requires the filler built by preloadAd or requestAd. The toolbar switch happens before the
     * ad is checked, so even a null or unsupported ad changes the layout.
     */
    public boolean updateItemAd(Object ad) {
        if (adManager != null) {
            adjustToolbarLayout();
            if (ad != null) {
                // native ads
                if (ad instanceof com.facebook.ads.NativeAd && ((com.facebook.ads.NativeAd) ad).isAdLoaded()) {
                    AdViewFiller.fillAdView(fbAdContainer, adManager.loadAd(ad));
                    return true;
                } else if (ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                    AdViewFiller.fillAdView(admobAdContainer, adManager.loadAd(ad));
                    return true;
                } else if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                    AdViewFiller.fillAdView(admobAdContainer, adManager.loadAd(ad));
                    return true;
                } else if (ad instanceof DuNativeAd) {
                    AdViewFiller.fillBaiduView(baiduAdContainer, adManager.loadAd(ad));
                    return true;
                } else {
                    // MoPubView
                    if (ad instanceof MoPubView) {
                        AdViewFiller.fillAdView(mopubAdContainer, (View) ad);
                    }
                    // Ad from Facebook
                    else if (ad instanceof AdView) {
                        AdViewFiller.fillAdView(fbAdContainer, (View) ad);
                    }
                    // Ad from Admob
                    else if (ad instanceof com.google.android.gms.ads.AdView) {
                        AdViewFiller.fillAdView(admobAdContainer, (View) ad);
                    }
                }
            }
        }
        // Reached when no filler exists, when the ad is null, when the type is not recognized, or
        // after a banner view has been placed.
        return false;
    }
}
