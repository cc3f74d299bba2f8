/*
 * Shows one picture-in-picture frame package passed in the intent, lets the user download it or
 * apply it once it is present and verified, and fills an ad slot beside it. A click on the action
 * button either opens the PIP editor or camera, or starts a download thread that reports progress
 * and its result through messageHandler into handleMessage. A success message unzips the package
 * on a background executor, which posts message 105; verification then picks between the apply
 * state and the download state. The flags downloading, downloadSucceeded, downloadFailed, unzipped
 * and actionClicked link these steps, and onBackPressed reads them for analytics. Ads go through
 * preloadAd or requestAd, which build adHelper, and then through updateItemAd, which places the ad
 * by type and swaps the toolbars.
 */
package com.ralderex.app.market.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lionmobi.cfilter.utils.FileUtils;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.ads.AdStyle2Key;
import com.ralderex.app.util.ads.AdWrapper;
import com.ralderex.app.util.transform.RoundedCornerTransform;
import com.ralderex.app.camera.activity.SimpleCameraActivity;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.ads.AdClickRules;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.EffectTypeUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.lockshow.channel.ChannelUtils;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.market.pip.PipEditor;
import com.ralderex.app.view.DownloadProgressBar;

import java.io.File;

/**
 * Acts as the Handler.Callback of its own messageHandler. That handler is created in onCreate on
 * the main thread, so messages from the download thread and the unzip task are handled on the UI
 * thread, where views can be touched.
 */
public class EffectPIPDetailActivity extends MarketBaseActivity
        implements Handler.Callback, android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Read from the "market" extra in onCreate. Its name keys the local frame files and analytics
     * checks, filterFile is the download source, and coverUrl is the cover image.
     */
    FilterItem marketItem;

    protected ImageView coverImage;
    protected TextView typeNameText;
    protected TextView typeNameText2;
    protected TextView typeDescText;
    protected Button actionButton;
    private DownloadProgressBar progressBar;

    /**
     * Passed to ApiClient.downloadFile and used by the unzip task to post 105. onDestroy clears
     * every pending message and the delayed preload runnable on it.
     */
    private Handler messageHandler;
    /**
     * Message what for download progress. It is a final int with a constant value, so
     * handleMessage can use it as a case label beside the literal codes.
     */
    private final int progressWhat = 100;
    private boolean downloading = false;
    private boolean downloadSucceeded = false;
    private boolean downloadFailed = false;
    private boolean unzipped = false;
    /**
     * Set on the first action-button click and read by onBackPressed to choose which exit events
     * to log.
     */
    public boolean actionClicked = false;

    /**
     * Called from onCreate once marketItem is read. Both name labels show the same string
     * resource, looked up from the item name.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.effect_pip_detail_title);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        typeNameText = (TextView) findViewById(R.id.tv_type_name);
        typeNameText2 = (TextView) findViewById(R.id.tv_type_name2);
        typeDescText = (TextView) findViewById(R.id.tv_type_desc);
        actionButton = (Button) findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        typeNameText.setText(getString(EffectTypeUtils.type2Name(marketItem.name)));
        typeNameText2.setText(getString(EffectTypeUtils.type2Name(marketItem.name)));
        progressBar = (DownloadProgressBar) findViewById(R.id.progress_bar);

        // Square cover size is the screen width minus 64dp. For example, a 1080 px screen at
        // density 3 gives 1080 - 192 = 888, so the image is requested at 888x888.
        int coverImageWidth = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 64);
        // Without a cover URL nothing is loaded, and the ImageView keeps whatever its layout gives
        // it.
        if (marketItem != null && marketItem.coverUrl != null) {
            Glide.with(this)
                    .load(marketItem.coverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .override(coverImageWidth, coverImageWidth)
                    .transform(new RoundedCornerTransform(this, 4))
                    .placeholder(R.drawable.img_main_default_filter)
                    .into(coverImage);
        }
    }

    /**
     * Called from onResume with the built-in-or-verified check. When false, only the text and
     * colour change and visibility is left alone, so a download in progress keeps its progress bar
     * showing.
     */
    private void updateActionButton(boolean hasDownload) {
        actionButton.setBackgroundColor(getResources().getColor(
                hasDownload ? R.color.download_blue : R.color.main_blue));
        actionButton.setText(hasDownload ? R.string.apply_txt : R.string.market_download);
        if (hasDownload) {
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the failure and unzip flags before the thread starts. The following
     * animateActionButton(false) then takes its non-failure branch and swaps the button for the
     * progress bar.
     */
    private void beginDownload() {
        downloadFailed = false;
        unzipped = false;
        downloading = true;
        downloadPackage();
        animateActionButton(false);
    }

    /**
     * true plays the crossfade from progress bar to apply button. false sets the layout at once,
     * according to downloadFailed.
     */
    private void animateActionButton(boolean animation) {
        if (animation) {
            // Final because the listener starts it only after the progress bar has faded out,
            // making the swap 400 + 400 = 800 ms in total.
            final ObjectAnimator enterAnim = ObjectAnimator.ofFloat(actionButton, "alpha", 0f, 1f);
            enterAnim.setDuration(400);
            ObjectAnimator exitAnim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
            exitAnim.setDuration(400);
            AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.apply_txt);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.download_blue));
                    enterAnim.start();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Hides the button while the progress bar fades, so the two do not show
                    // together before the button fades back in.
                    actionButton.setVisibility(View.INVISIBLE);
                    super.onAnimationStart(animation);
                }
            };
            exitAnim.addListener(adapter);
            exitAnim.start();
        } else {
            // Reached from beginDownload, where downloadFailed is false, and from message 105 when
            // verification fails, where it is true and the download button comes back.
            if (downloadFailed) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.market_download);
                actionButton.setBackgroundColor(getResources().getColor(R.color.main_blue));
                progressBar.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every message code returns true, including codes not listed, so the handler treats all of
     * them as consumed.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // download progress
            case progressWhat: {
                // Set again on each progress message, so the flag stays true even if an earlier
                // step cleared it.
                downloading = true;
                progressBar.updateProgress(message.arg1);
                // Shows the percentage after the label, for example arg1 42 gives "...(42%)".
                progressBar.updateProgressText(getString(R.string.market_downloading) + "(" + message.arg1 + "%)");
                break;
            }
            // unzip finished
            case 105: {
                downloading = false;
                unzipped = true;
                // A package that did not unpack or fails the integrity check counts as a failed
                // download, so the download button comes back.
                downloadFailed = !FileUtils.isPIPHasDownloadAndVerifyIntegrity(this, marketItem.name);
                // The crossfade to the apply button plays only for a verified package. Otherwise
                // the download button is restored at once.
                animateActionButton(!downloadFailed);
                break;
            }
            // download succeeded
            case 101: {
                // Unzipping runs off the main thread. The finally block posts 105 whether or not
                // unzipConfigZip throws, so the UI always leaves the progress state while the
                // handler is alive.
                downloadSucceeded = true;
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "相框详情-下载耗时-成功-first");
                }
                AnalyticsUtils.logEvent(this, "相框详情-下载耗时-成功");
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PipEditor.unzipConfigZip(EffectPIPDetailActivity.this,
                                    marketItem.name);
                        } catch (Exception e) {

                        } finally {
                            messageHandler.obtainMessage(105).sendToTarget();
                        }
                    }
                });
                break;
            }
            // download failed
            case 102: {
                // Restores the download button, shows a long toast and deletes the frame files for
                // this name, so the next click starts from scratch.
                downloading = false;
                downloadFailed = true;
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.market_download);
                progressBar.setVisibility(View.GONE);
                ToastUtils.show(getString(R.string.download_fail),Toast.LENGTH_LONG);
                PipEditor.deleteFrame(this,marketItem.name);
                break;
            }
        }
        return true;
    }

    /**
     * The download runs on a new thread with messageHandler as its reporter. The file is saved as
     * name + ".zip" in the PIP files directory, which is created first if it is missing, with the
     * path passed with a trailing separator.
     */
    private void downloadPackage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File savedFileDir = new File(FileUtils.getFilesDirForPipFile(EffectPIPDetailActivity.this));
                if (!savedFileDir.exists()) {
                    savedFileDir.mkdirs();
                }
                ApiClient.downloadFile(marketItem.filterFile, marketItem.name + ".zip",
                        savedFileDir.getAbsolutePath() + File.separator, messageHandler);
            }
        }).start();
        // Posts a 1% progress message right away, so the bar shows a value before the first real
        // progress report arrives.
        Message message = new Message();
        message.what = progressWhat;
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    /**
     * Puts the item under "market", the same key onCreate reads back with getSerializableExtra.
     */
    public static void start(Context context, FilterItem marketItem) {
        Intent intent = new Intent(context, EffectPIPDetailActivity.class);
        intent.putExtra("market", marketItem);
        context.startActivity(intent);
    }

    /**
     * No click logs the no-action exit event. After a click, the success and failure flags are
     * checked separately, so either, both or neither exit event is logged. On first launch a
     * "-first" variant is logged in addition.
     */
    @Override
    public void onBackPressed() {
        if (!actionClicked) {
            if (AnalyticsUtils.isFirstLaunch(this)) {
                AnalyticsUtils.logEvent(this, "相框详情-无操作返回-first");
            }
            AnalyticsUtils.logEvent(this, "相框详情-无操作返回");
        } else {
            if (downloadSucceeded) {
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "相框详情-下载成功既退出-first");
                }
                AnalyticsUtils.logEvent(this, "相框详情-下载成功既退出");
            }
            if (downloadFailed) {
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "相框详情-下载失败既退出-first");
                }
                AnalyticsUtils.logEvent(this, "相框详情-下载失败既退出");
            }
        }
        super.onBackPressed();
    }

    /**
     * The frame is applied when its name is a built-in frame or its package is downloaded and
     * passes integrity checks. Otherwise a download starts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action: {
                actionClicked = true;
                if (PipEditor.isLocalFrameName(marketItem.name)
                        || FileUtils.isPIPHasDownloadAndVerifyIntegrity(this, marketItem.name)) {
                    EventLogger.logEvent("detail - pip - button", "apply");
                    // When either entry marker equals 112, opens EffectPIPActivity with the frame
                    // and pipSource, closes the activities above NewMainActivity on the app stack,
                    // and finishes this one. Otherwise it opens the camera with
                    // "beauty_type"="pip" and the frame as "zipFileName".
                    if (EffectsActivity.launchFrom == 112 || 112 == MarketPIPActivity.entryType) {
                        EffectPIPActivity.start(EffectPIPDetailActivity.this, marketItem.name, true, MarketPIPActivity.pipSource);
                        MagicPhotoApplication.activityStack
                                .finishActivityAboveClassName(NewMainActivity.class);
                        finish();
                    } else {
                        Intent intent = new Intent(this, SimpleCameraActivity.class);
                        intent.putExtra("beauty_type", "pip");
                        intent.putExtra("zipFileName", marketItem.name);
                        startActivity(intent);
                        finish();
                    }
                    // Started after either branch, so it follows both the editor and the camera
                    // launch.
                    AdStyle2Activity.start(EffectPIPDetailActivity.this, AdStyle2Key.class.getSimpleName());
                    // The download-then-use event is logged only when the package was downloaded
                    // on this screen.
                    if (downloadSucceeded) {
                        if (AnalyticsUtils.isFirstLaunch(this)) {
                            AnalyticsUtils.logEvent(this, "相框详情-下载完既使用-first");
                        }
                        AnalyticsUtils.logEvent(this, "相框详情-下载完既使用");
                    }
                } else {
                    beginDownload();
                    EventLogger.logEvent("detail - pip - button", "down");
                }
                break;
            }
        }
    }

    /**
     * Ad containers are taken from one of two id sets by initAdViews. updateItemAd picks one by ad
     * type, and fadeInAdView fades in the outer layout.
     */
    private View adLayout;
    LinearLayout fbAdLayout;
    FrameLayout admobAdLayout;
    LinearLayout mopubAdContainer;
    FrameLayout baiduAdLayout;

    /**
     * Organic-channel installs use the *_native layout ids, other channels the plain ones. All
     * five fields are assigned either way.
     */
    private void initAdViews() {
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
     * Runs on every onResume. Visibility is set when the animation starts, so the 500 ms alpha
     * change from 0 to 1 is what the user sees.
     */
    private void fadeInAdView() {
        ObjectAnimator fadein = ObjectAnimator.ofFloat(adLayout, "alpha", 0, 1);
        fadein.addListener(new AnimatorListenerAdapter() {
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
        fadein.setDuration(500);
        fadein.start();
    }

    public boolean updateItemAd(Object ad) {
        // Nothing is shown until adHelper is built by preloadAd or requestAd. Once it exists the
        // toolbars are swapped for any ad object, whatever its type.
        if (adHelper != null) {
            switchToolbars();
            // A Facebook native ad is used only once loaded. The four native kinds need
            // adHelper.loadAd to build a view and return true. View-type banners are added
            // directly and fall through to false.
            if (ad instanceof com.facebook.ads.NativeAd && ((com.facebook.ads.NativeAd) ad).isAdLoaded()) {
                AdViewFiller.fillAdView(fbAdLayout, adHelper.loadAd(ad));
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                AdViewFiller.fillAdView(admobAdLayout, adHelper.loadAd(ad));
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                AdViewFiller.fillAdView(admobAdLayout, adHelper.loadAd(ad));
                return true;
            } else if (ad instanceof DuNativeAd) {
                AdViewFiller.fillBaiduView(baiduAdLayout, adHelper.loadAd(ad));
                return true;
            } else {
                if (ad instanceof MoPubView) {
                    AdViewFiller.fillAdView(mopubAdContainer, (View) ad);
                } else if (ad instanceof AdView) {
                    AdViewFiller.fillAdView(fbAdLayout, (View) ad);
                } else if (ad instanceof com.google.android.gms.ads.AdView) {
                    AdViewFiller.fillAdView(admobAdLayout, (View) ad);
                }
            }
        }
        return false;
    }

    /**
     * Drops the ad when the wrapper is null or the activity is finishing or destroyed, then hands
     * over the wrapped object.
     */
    public boolean updateItemAd(AdWrapper adWrapper) {
        if (adWrapper == null || isFinishing() || isDestroyed()) {
            return false;
        }

        return updateItemAd(adWrapper.ad);
    }

    /**
     * Runs each time updateItemAd has an adHelper. On the organic channel it first zeroes the top
     * margins of the button and the progress bar.
     */
    private void switchToolbars() {
        if (ChannelUtils.isOrganicChannel()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
            lp.topMargin = 0;
            actionButton.setLayoutParams(lp);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            lp1.topMargin = 0;
            progressBar.setLayoutParams(lp1);
        }
        // Hides the first text block and divider, and shows the second text block with 16dp above
        // and below.
        findViewById(R.id.layout_text).setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);
        final View toolbar2 = findViewById(R.id.layout_text2);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar2.getLayoutParams();
        lp.topMargin = DisplayUtils.dpToPx(this, 16);
        lp.bottomMargin = DisplayUtils.dpToPx(this, 16);
        toolbar2.setLayoutParams(lp);
        toolbar2.setVisibility(View.VISIBLE);
        final View toolbar1 = findViewById(R.id.toolbar);
        final View toolbarLayout2 = findViewById(R.id.toolbar2);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(toolbar1, "alpha", 1, 0);
        animator1.setDuration(500);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(toolbarLayout2, "alpha", 0, 1);
        animator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                toolbarLayout2.setVisibility(View.VISIBLE);
            }
        });
        animator2.setDuration(500);
        // The first toolbar fades out for 500 ms, then the second fades in for 500 ms, about one
        // second in total. toolbar2 is made visible only when its fade starts.
        animatorSet.playSequentially(animator1, animator2);
        animatorSet.start();
        findViewById(R.id.view1).setVisibility(View.GONE);

        // The second toolbar has its own back button, wired to the same back handling as the
        // first.
        findViewById(R.id.btn_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Stays null until preloadAd or requestAd builds it, and updateItemAd shows nothing while it
     * is null.
     */
    AdViewFiller adHelper;
    /**
     * Load errors are ignored. A loaded ad is dropped if the activity is finishing or destroyed,
     * and onDestroy removes this callback from the shared manager.
     */
    private AdManager.AdLoadCallback adListener = new AdManager.AdLoadCallback() {
        @Override
        public void onAdError() {
        }

        @Override
        public void onAdLoaded(Object ad) {
            if (isFinishing() || isDestroyed()) return;

            updateItemAd(ad);
        }
    };

    private void preloadAd() {
        // Built lazily and only once; preloadAd and requestAd build it the same way so either path
        // can run first.
        if (adHelper == null) {
            adHelper = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }
        // Uses only an ad the manager already holds. When it has none, this path shows no ad.
        if (AdManager.getInstance().hasAvailableAd()) {
            updateItemAd(AdManager.getInstance().retrieveAndLoad());
        }
    }

    /**
     * Asks the manager for a new ad. The result arrives through adListener.onAdLoaded.
     */
    private void requestAd() {
        if (adHelper == null) {
            adHelper = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }
        // The same listener instance is later passed to removeCallback in onDestroy.
        AdManager.getInstance().loadAd(adListener);
    }

    /**
     * marketItem and messageHandler are set before initViews and before any ad or download step,
     * because all of those read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_pip_detail);
        marketItem = (FilterItem) getIntent().getSerializableExtra("market");
        messageHandler = new Handler(this);
        initViews();
        initAdViews();
        // Either waits the manager's preload delay (on messageHandler, which onDestroy clears) and
        // uses an ad it already holds, or asks for a fresh one through adListener.
        if (AdManager.getInstance().needPreloadAd()) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadAd();
                }
            }, AdManager.getInstance().preloadDelayTime());
        } else {
            requestAd();
        }
    }

    /**
     * Clearing messageHandler stops queued progress and unzip messages and the delayed preload
     * from running after destruction. adListener is also detached from the shared ad manager.
     */
    @Override
    protected void onDestroy() {
        unRegisterDialogHomePressListener();
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
        AdManager.getInstance().removeCallback(adListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the button on every resume, so a package downloaded or removed elsewhere is
     * reflected. An exception from the checks is printed and the button is left as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fadeInAdView();

        try {
            updateActionButton(PipEditor.isLocalFrameName(marketItem.name)
                    || FileUtils.isPIPHasDownloadAndVerifyIntegrity(this, marketItem.name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
