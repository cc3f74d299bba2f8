/*
 * Shows one art style passed in the intent as a cover image, its name and an action button, with
 * an ad area that appears when an ad arrives. When the style's name is already in the local list
 * from AnalyticsUtils, the button opens the camera screen with it. Otherwise it runs a simulated
 * download. That download is driven entirely by MSG_PROGRESS messages on mHandler, and a final
 * MSG_COMPLETE records the style as local and cross-fades the progress bar back into an apply
 * button. onCreate either posts a delayed preload or registers adLoadCallback; both paths end in
 * updateItemAd, which swaps the toolbars and puts the ad into the container for its class.
 * onDestroy clears the handler queue and the callback so neither reaches a destroyed activity.
 */
package com.ralderex.app.market.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

import com.bumptech.glide.Glide;
import com.duapps.ad.DuNativeAd;
import com.facebook.ads.AdView;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.R;
import com.ralderex.app.util.transform.RoundedCornerTransform;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ads.AdStyle2Key;
import com.ralderex.app.util.ads.AdWrapper;
import com.ralderex.app.camera.activity.SimpleCameraActivity;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.ads.AdClickRules;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.lockshow.channel.ChannelUtils;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.view.DownloadProgressBar;

public class EffectArtDetailActivity extends MarketBaseActivity implements Handler.Callback, View.OnClickListener {

    /**
     * Read from the "data" intent extra and is null when that extra is absent. initViews skips
     * binding for null, and onResume catches the exception from reading it.
     */
    private MagicStyleInfo mData;

    /**
     * Cover width and height in pixels. It must be computed before initViews, because the image
     * request sizes itself with it.
     */
    private int mImageSize;
    private ImageView mIvCover;
    private TextView mTvTypeName;
    private TextView mTvTypeName2;
    private Button mActionBtn;
    private DownloadProgressBar progressBar;
    private View adLayout;

    private Handler mHandler;
    /**
     * The what code for a progress tick. Each tick either posts the next tick or posts
     * MSG_COMPLETE.
     */
    private final int MSG_PROGRESS = 0x12;
    private final int MSG_COMPLETE = 0x11;

    private final int MAX_PROGRESS = 100;
    /**
     * Starts at 0 and is pre-incremented per tick. Because the first tick carries arg1 = 1 from
     * startDownload, the displayed values run 1, 1, 2, ... 99, and the message carrying 100 posts
     * MSG_COMPLETE, about 100 ticks of 60 ms, roughly 6 seconds.
     */
    private int mProgress = 0;

    private long mStartTime = 0;

    private String category = "market_category";
    /**
     * Set only on the apply path of onClick and read by onBackPressed to choose which event to
     * log.
     */
    private boolean mClicked = false;

    private boolean mHasAdShown = false;
    /**
     * True from startDownload until MSG_COMPLETE arrives.
     */
    private boolean mIsDownloading = false;

    /**
     * Built lazily by preloadAd or requestAd. updateItemAd does nothing while it is null, so an ad
     * that arrives before either has run is dropped.
     */
    private AdViewFiller adViewHelper;
    /**
     * These ad containers are looked up by bindAdViews, which picks different layout ids for the
     * organic channel.
     */
    LinearLayout fbAdLayout;
    FrameLayout admobAdLayout;
    LinearLayout mopubContainer;
    FrameLayout baiduAdLayout;
    /**
     * Passed to loadAd in requestAd and removed in onDestroy. The finishing/destroyed check stops
     * an ad from being bound to a screen that is already tearing down.
     */
    private AdManager.AdLoadCallback adLoadCallback = new AdManager.AdLoadCallback() {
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

    private void readArtFromIntent(Intent intent) {
        mData = (MagicStyleInfo) intent.getSerializableExtra("data");
    }

    /**
     * Depends on mData and mImageSize already being set, so it must run after readArtFromIntent
     * and computeImageSize.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.tv_title)).setText(R.string.effect_art_detail_title);
        mIvCover = (ImageView) findViewById(R.id.iv_cover);
        mTvTypeName = (TextView) findViewById(R.id.tv_type_name);
        mTvTypeName2 = (TextView) findViewById(R.id.tv_type_name2);
        mActionBtn = (Button) findViewById(R.id.btn_action);
        mActionBtn.setOnClickListener(this);
        if (mData != null) {
            Glide.with(this)
                    .load(mData.uri)
                    .centerCrop()
                    .override(mImageSize, mImageSize)
                    .placeholder(R.drawable.img_main_default_filter)
                    .transform(new RoundedCornerTransform(this, 4))
                    .into(mIvCover);

            // Both name views get the same text, so either text block can be shown when
            // switchToolbars changes the layout.
            String artName = getString(R.string.style_txt) + mData.showName;
            mTvTypeName.setText(artName);
            mTvTypeName2.setText(artName);
        }

        progressBar = (DownloadProgressBar) findViewById(R.id.progress_bar);
    }

    /**
     * For a local style, it switches to the apply label and colour and hides the progress bar. For
     * a non-local style, it changes only label and colour and leaves visibility as it is.
     */
    private void updateApplyButton(boolean local) {
        mActionBtn.setBackgroundColor(getResources().getColor(local ? R.color.download_blue : R.color.main_blue));
        mActionBtn.setText(local ? R.string.apply_txt : R.string.market_download);
        if (local) {
            progressBar.setVisibility(View.GONE);
            mActionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: on a 1080 px wide screen at density 3, 64 dp is 192 px, so the cover is 888 × 888
     * px.
     */
    private void computeImageSize() {
        int padding = DisplayUtils.dpToPx(this, 64);
        int screenWidth = DisplayUtils.getScreenWidth(this);
        mImageSize = screenWidth - padding;
    }

    /**
     * With download true, it fades the progress bar out over 400 ms, then restyles the button and
     * fades it in over another 400 ms. Inside the listener, download is still true, so the
     * ternaries always pick the apply label and colour.
     */
    private void animateApplyButton(final boolean download) {
        if (download) {
            final ObjectAnimator buttonFadeIn = ObjectAnimator.ofFloat(mActionBtn, "alpha", 0f, 1f);
            buttonFadeIn.setDuration(400);

            ObjectAnimator progressFadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
            progressFadeOut.setDuration(400);
            progressFadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    progressBar.setVisibility(View.INVISIBLE);
                    mActionBtn.setVisibility(View.VISIBLE );
                    mActionBtn.setText(download ? R.string.apply_txt : R.string.market_download);
                    mActionBtn.setBackgroundColor(getResources().getColor(download ? R.color.download_blue : R.color.main_blue));
                    buttonFadeIn.start();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Keeps the button hidden while the progress bar fades, so both are never
                    // shown together.
                    mActionBtn.setVisibility(View.INVISIBLE);
                    super.onAnimationStart(animation);
                }
            });
            progressFadeOut.start();
        }
        else {
            mActionBtn.setText(R.string.market_download);
            mActionBtn.setBackgroundColor(getResources().getColor(R.color.main_blue));
        }
    }

    /**
     * Returns true for every message, so the Handler does not pass it to any other handler method.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_COMPLETE:
                mIsDownloading = false;
                progressBar.updateProgressText(getString(R.string.market_download_complete_notice));
                progressBar.updateProgress(MAX_PROGRESS);
                // Storing the name is what makes the next onClick find it in getFakeLocalArts and
                // take the apply path. Setting isFakeLocal lets onResume restore the apply button.
                AnalyticsUtils.writeFakeLocalArt(this, mData.name);
                mData.isFakeLocal = true;
                animateApplyButton(mData.isFakeLocal);
                break;
            case MSG_PROGRESS:
                // Simulated download: advance one step every 60 ms until complete
                int progress = msg.arg1;
                if (progress < MAX_PROGRESS) {
                    // A fresh Message is needed here because the incoming one is recycled by the
                    // looper after dispatch.
                    Message nextMsg = new Message();
                    progressBar.updateProgressText(getString(R.string.market_downloading));
                    progressBar.updateProgress(progress);
                    nextMsg.what = MSG_PROGRESS;
                    nextMsg.arg1 = ++mProgress;
                    mHandler.sendMessageDelayed(nextMsg, 60);
                } else {
                    // Completion is posted as its own message rather than handled inline, so it
                    // runs on a later pass of the looper.
                    mHandler.sendEmptyMessage(MSG_COMPLETE);
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // hasOperated is set by any action-button press. mClicked is set only on the apply path.
        if (!hasOperated) {
            AnalyticsUtils.logEvent(this, "艺术详情-无操作返回");
        }
        if (!mClicked) {
            AnalyticsUtils.logEvent(this, "艺术详情-下载完既退出");
        }
    }

    /**
     * The button's mode is decided by the stored local list, not by mData.isFakeLocal, so a style
     * stored on an earlier visit opens directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:

                hasOperated = true;
                if (AnalyticsUtils.getFakeLocalArts(this).contains(mData.name)) {
                    updateApplyButton(true);
                    if (null != mEntryData) {
                        AnalyticsUtils.logEvent(this, "艺术详情-下载完既使用");
                    }
                    mClicked = true;

                    // Both branches open the camera with the style and finish. Only the non-96
                    // branch also starts AdStyle2Activity.
                    if (96 == EffectsActivity.launchFrom) {
                        SimpleCameraActivity.start(this, mData, "art");
                        finish();
                    } else {
                        SimpleCameraActivity.start(this, mData, "art");
                        AdStyle2Activity.start(this, AdStyle2Key.class.getSimpleName());
                        finish();
                    }

                    // Still runs after finish(), because finish only schedules the activity's
                    // teardown.
                    EventLogger.logEvent("detail - art - button", "apply");
                } else {
                    startDownload();
                    EventLogger.logEvent("detail - art - button", "down");
                }
                break;
        }
    }

    /**
     * Swaps the button for the progress bar and posts the first tick with arg1 = 1. From then on,
     * handleMessage keeps the sequence going until 100.
     */
    private void startDownload() {
        if (mIsDownloading) {
        }
        AnalyticsUtils.logEvent(this, "艺术详情-下载");
        mActionBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Message msg = new Message();
        msg.what = MSG_PROGRESS;
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
        mStartTime = System.currentTimeMillis();
        mIsDownloading = true;
    }

    /**
     * The order matters. The handler must exist before anything posts to it, and the views must be
     * bound before the ad paths can fill the containers that bindAdViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_art_detail);
        mHandler = new Handler(this);
        readArtFromIntent(getIntent());
        computeImageSize();
        initViews();

        bindAdViews();
        // needPreloadAd chooses between showing an ad AdManager already holds and requesting a new
        // one.
        boolean preLoad = AdManager.getInstance().needPreloadAd();
        // The preload path only shows an ad AdManager already holds, after its delay; the other
        // path requests one and waits for adLoadCallback. The delayed task is posted on mHandler,
        // which onDestroy clears.
        if (preLoad) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadAd();
                }
            }, AdManager.getInstance().preloadDelayTime());
        }
        else {
            requestAd();
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Stops pending progress ticks and the ad preload so neither runs on a destroyed
            // activity. The handler was built with this activity as its callback.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Unregisters the requestAd callback so a late ad does not reach this activity after it is
        // gone.
        AdManager.getInstance().removeCallback(adLoadCallback);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on every resume, so returning from the camera screen fades the ad area in again and
     * refreshes the button from mData.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fadeInAdLayout();
        try {
            updateApplyButton(mData.isFakeLocal);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes the ad area visible when the animation starts, then fades it from alpha 0 to 1 over
     * 500 ms.
     */
    private void fadeInAdLayout() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(adLayout, "alpha", 0f, 1f);
        oa.addListener(new AnimatorListenerAdapter() {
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
        oa.setDuration(500);
        oa.start();
    }

    /**
     * Called from updateItemAd each time a known or unknown ad is handed over while adViewHelper
     * exists. It hides the first text block and line and shows the second one with 16 dp margins.
     * On the organic channel, it also drops the top margins of the button and progress bar.
     */
    private void switchToolbars(){
        if (ChannelUtils.isOrganicChannel()) {
            RelativeLayout.LayoutParams actionBtnLayoutParams = (RelativeLayout.LayoutParams) mActionBtn.getLayoutParams();
            actionBtnLayoutParams.topMargin = 0;
            mActionBtn.setLayoutParams(actionBtnLayoutParams);
            RelativeLayout.LayoutParams progressBarLayoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            progressBarLayoutParams.topMargin = 0;
            progressBar.setLayoutParams(progressBarLayoutParams);
        }
        findViewById(R.id.layout_text).setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);
        View layoutText2 = findViewById(R.id.layout_text2);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutText2.getLayoutParams();
        layoutParams.topMargin = DisplayUtils.dpToPx(this, 16);
        layoutParams.bottomMargin = DisplayUtils.dpToPx(this, 16);
        layoutText2.setLayoutParams(layoutParams);
        layoutText2.setVisibility(View.VISIBLE);

        final View toolbar1 = findViewById(R.id.toolbar);
        final View toolbar2 = findViewById(R.id.toolbar2);
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oa = ObjectAnimator.ofFloat(toolbar1, "alpha", 1f, 0f);
        oa.setDuration(500);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(toolbar2, "alpha", 0f, 1f);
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
        // The first toolbar fades out over 500 ms before the second starts its own 500 ms fade in.
        // The second becomes visible only when its animation starts.
        as.playSequentially(oa, oa2);
        as.start();
        findViewById(R.id.view1).setVisibility(View.GONE);
        // The second toolbar has its own back button, wired to the same onBackPressed logic as the
        // first.
        findViewById(R.id.btn_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The organic channel uses the *_native ids and other channels the plain ids. Every later fill
     * goes to whichever set was bound here.
     */
    private void bindAdViews() {
        if (ChannelUtils.isOrganicChannel()) {
            fbAdLayout = (LinearLayout) findViewById(R.id.fb_ad_layout_native);
            admobAdLayout = (FrameLayout) findViewById(R.id.admob_ad_layout_native);
            mopubContainer = (LinearLayout) findViewById(R.id.ly_mopub_container_native);
            baiduAdLayout = (FrameLayout) findViewById(R.id.baidu_ad_layout_native);
            adLayout = findViewById(R.id.layout_ad_native);
        } else {
            fbAdLayout = (LinearLayout) findViewById(R.id.fb_ad_layout);
            admobAdLayout = (FrameLayout) findViewById(R.id.admob_ad_layout);
            mopubContainer = (LinearLayout) findViewById(R.id.ly_mopub_container);
            baiduAdLayout = (FrameLayout) findViewById(R.id.baidu_ad_layout);
            adLayout = findViewById(R.id.layout_ad);
        }
    }

    /**
     * The builder settings are identical to requestAd's, so either path produces the same loader.
     * An ad is bound only if AdManager already has one available when the delayed task runs.
     */
    private void preloadAd() {
        if (adViewHelper == null) {
            adViewHelper = new AdViewFiller.AdViewBuilder()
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
     * Does not bind anything itself. Binding happens later through adLoadCallback, which onDestroy
     * unregisters.
     */
    private void requestAd() {
        if (adViewHelper == null) {
            adViewHelper = new AdViewFiller.AdViewBuilder()
                    .setContext(this)
                    .setBaseLayoutResId(R.layout.ad_admob_market_detail)
                    .setAdmobLayoutResId(R.layout.ad_admob_market_detail)
                    .setBaiduLayoutResId(R.layout.ad_baidu_native_big)
                    .setFbAdClickController(AdClickRules.getMagicGuideResultRule())
                    .build();
        }
        AdManager.getInstance().loadAd(adLoadCallback);
    }

    /**
     * Unwraps an AdWrapper and checks that the activity is still alive, then hands the inner
     * object to the Object overload. It returns false for null or a finished activity.
     */
    public boolean updateItemAd(AdWrapper ad) {
        if (ad != null && !isFinishing() && !isDestroyed()) {
            return updateItemAd(ad.ad);
        }

        return false;
    }

    /**
     * Native ad types are inflated through adViewHelper and return true. The Facebook native ad is
     * used only when it reports itself loaded. Banner types that are already Views go straight
     * into their container and return false. Any other object matches no branch and also returns
     * false.
     */
    public boolean updateItemAd(Object ad) {
        if (adViewHelper != null) {
            switchToolbars();

            if (ad instanceof com.facebook.ads.NativeAd && ((com.facebook.ads.NativeAd) ad).isAdLoaded()) {
                View adView = adViewHelper.loadAd(ad);
                AdViewFiller.fillAdView(fbAdLayout, adView);
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                View adView = adViewHelper.loadAd(ad);
                AdViewFiller.fillAdView(admobAdLayout, adView);
                return true;
            } else if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                View adView = adViewHelper.loadAd(ad);
                AdViewFiller.fillAdView(admobAdLayout, adView);
                return true;
            } else if (ad instanceof DuNativeAd) {
                View adView = adViewHelper.loadAd(ad);
                AdViewFiller.fillBaiduView(baiduAdLayout, adView);
                return true;
            } else if (ad instanceof MoPubView) {
                // MoPubView and both AdView classes are Views themselves, so they are added
                // without the loader.
                AdViewFiller.fillAdView(mopubContainer, (View) ad);
            } else if (ad instanceof AdView) {
                AdViewFiller.fillAdView(fbAdLayout, (View) ad);
            } else if (ad instanceof com.google.android.gms.ads.AdView) {
                AdViewFiller.fillAdView(admobAdLayout, (View) ad);
            }
        }
        return false;
    }
}
