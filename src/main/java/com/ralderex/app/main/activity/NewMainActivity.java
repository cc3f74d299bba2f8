/*
 * Runs the app's home screen: an optional animated splash with a native ad, then a two-column grid
 * of feature tiles, sticker cells and built-in filters. onCreate decides from the launch intent
 * and the time of the last start whether the splash shows. If it does, the animation chain ends in
 * showSplashAd and a timeout; otherwise msgAdDone is sent at once. Both paths meet in the
 * msgAdDone case of handleMessage, which hides the splash, may open the rating dialog, starts the
 * camera pulse and calls the bound MagicPhotoService. The showSplash flag is shared state that
 * gates back-key handling, resume behaviour and whether msgSplashDone still has any effect.
 */
package com.ralderex.app.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.duapps.ad.DuNativeAd;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.AppConfig;
import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.R;
import com.ralderex.app.rating.RateDialogBuilder;
import com.ralderex.app.rating.RatingPrefs;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.Logger;
import com.ralderex.app.helper.PushNotificationUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.ads.AdStyle2Key;
import com.ralderex.app.util.ads.BeautyInterstitialAd;
import com.ralderex.app.util.ads.InterstitialAd;
import com.ralderex.app.util.ads.InterstitialHeapQuinary;
import com.ralderex.app.util.ads.MagicInterstitialAd;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.ads.AdLoader;
import com.ralderex.app.common.ads.InterstitialShower;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.ads.SplashAdView;
import com.ralderex.app.common.model.FilterBean;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.model.MarketCategory;
import com.ralderex.app.common.model.RecommendSticker;
import com.ralderex.app.common.model.StickerCategory;
import com.ralderex.app.common.model.StickerGroup;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.preload.AdPreloader;
import com.ralderex.app.common.utils.AdIds;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.views.ExitDialog;
import com.ralderex.app.main.item.FilterItem;
import com.ralderex.app.main.item.MainHeaderItem;
import com.ralderex.app.main.item.MoreListItem;
import com.ralderex.app.main.item.OnlineStickerListItem;
import com.ralderex.app.main.item.StickerCategoryItem;
import com.ralderex.app.main.model.adapter.MainGridAdapter;
import com.ralderex.app.main.service.LocalService;
import com.ralderex.app.main.service.MagicPhotoService;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewMainActivity extends BaseActivity2 implements Handler.Callback, View.OnClickListener {
    /**
     * The English values of these string resources name asset folders, and their localized values
     * are display titles. loadStickerGroup reads both, and initData adds one group per id as the
     * fallback sticker row.
     */
    private static final int[] stickerIds = {R.string.sticker_emoji, R.string.sticker_cartoon_emoji, R.string.sticker_cartoon_food};
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private MainGridAdapter adapter;
    private LocalServerConfig serverConfig;
    /**
     * Message codes read by handleMessage. msgSplashDone leads on to msgAdDone only while the
     * splash is still up, and msgFinishSplash triggers no action.
     */
    private final int msgSplashDone = 16;
    private final int msgFinishSplash = 17;
    private final int msgAdDone = 18;
    private Handler handler;
    /**
     * Grid rows in display order. initData fills fourteen entries, and fillRecommendStickers
     * overwrites indexes 6 to 8 in place, so the order built in initData must stay fixed.
     */
    private List<MainHeaderItem> items = new ArrayList<>();
    /**
     * Column count of the grid; full-width rows use this whole value as their span size.
     */
    private int spanCount = 2;
    /**
     * True while the splash is on screen or about to be. handleLaunchIntent may clear it,
     * msgAdDone clears it, and the back key, onResume and msgSplashDone all branch on it.
     */
    private boolean showSplash = true;
    /**
     * Read from prefs only in initSplashView, so it stays false whenever the splash is skipped.
     */
    private boolean isFirstLaunch = false;
    private View guideLayer;
    /**
     * Set once a notification launch has been logged, so that onStart and onNewIntent do not both
     * log the same open.
     */
    private boolean openedFromNotification = false;
    private boolean magicGuideShown = false;
    private ImageView cameraButton;
    private MarketRepository configHelper;
    private AssetManager assets;
    private MarketRepository marketHelper;
    /**
     * Up to three recommended stickers chosen by listRecommends. initData and
     * fillRecommendStickers use them only when at least three are present.
     */
    List<LanguageGridCell> recommendStickers = new ArrayList<>();
    /**
     * Set only in onServiceConnected; onDestroy unbinds only when it is true.
     */
    private boolean serviceBound = false;
    private IMagicPhotoService magicPhotoService;

    /**
     * Receives the binder for MagicPhotoService, which onCreate binds. Until it connects,
     * magicPhotoService stays null and msgAdDone skips its service calls.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            magicPhotoService = IMagicPhotoService.MagicPhotoServiceStub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true after a disconnect, so the code that uses the service also
            // checks the proxy for null.
            magicPhotoService = null;
        }
    };

    /**
     * Sets showSplash from the launch intent and the last start time. A launch from settings
     * neither counts as a launch for the rating logic nor shows the splash. The Splash boolean
     * extra can turn the splash off. If reading the extras throws BadParcelableException, the
     * message and stack trace are logged as an analytics event and the splash stays on.
     */
    private void handleLaunchIntent(Intent intent) {
        boolean fromSet = false;
        if (intent.hasExtra("from")) {
            String comeFrom = intent.getStringExtra("from");
            if ("setting".equals(comeFrom))
                fromSet = true;
        }
        try {
            if (!fromSet) {
                RatingPrefs.updateLaunchCountByVer(this);
            }

            // Sets the class loader used when the extras are unparcelled before hasExtra reads
            // them; a bad parcel thrown here is caught below.
            intent.setExtrasClassLoader(Boolean.class.getClassLoader());
            if (intent.hasExtra("Splash")) {
                showSplash = intent.getBooleanExtra("Splash", true);
            }

        } catch (BadParcelableException bpe) {
            Map<String, String> articleParams = new ArrayMap<>();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bpe.printStackTrace(new PrintWriter(outputStream));
            articleParams.put("Message", bpe.getMessage());
            articleParams.put("Stack Trace", outputStream.toString());
            FlurryAgent.logEvent("MainActivity BadParcelableException", articleParams);
            showSplash = true;
        }

        // The splash stays only on a cold start, at least 10 minutes (600000 ms) after the stored
        // start time. For example, a start 4 minutes after the last one gives 240000 < 600000, so
        // showSplash becomes false. A missing value reads as 0, which counts as cold, and Math.abs
        // also treats a stored time in the future as elapsed.
        long lastStartMillis = PreferenceUtils.getLocalVarShared(this)
                .getLong("last_time_start_main_page_millis", 0);
        boolean isColdStart = Math.abs(System.currentTimeMillis() - lastStartMillis) >= 10 * 60 * 1000;

        if (showSplash && !isColdStart) {
            showSplash = false;
        }

        // A launch from settings overrides the Splash extra and the cold-start check.
        if (fromSet) {
            showSplash = false;
        }
    }

    /**
     * Builds a sticker category from an asset folder. The folder path comes from the English
     * string so it is the same in every locale, while the category name uses the current locale.
     * Each file becomes a StickerBean with path folder/file and source type 16. Returns null when
     * the listing throws or returns null; an empty folder gives a category with an empty list.
     */
    private StickerCategory loadStickerGroup(int id) {
        Resources eng = AnalyticsUtils.getLocalizedResources(this, new Locale("en"));
        String path = eng.getString(id);
        String name = getString(id);
        StickerCategory category = new StickerCategory(name);
        category.setSrcType(16);
        try {
            // assets must already be set: onCreate assigns it after initRecyclerView and before
            // initData, the only caller of this method.
            String[] files = assets.list(path);
            if (files != null) {
                List<StickerBean> list = new ArrayList<>();
                for (String file : files) {
                    StickerBean bean = new StickerBean(path);
                    bean.setName(file);
                    bean.setPath(path + File.separator + file);
                    bean.setSrcType(16);
                    list.add(bean);
                }
                category.setList(list);
                return category;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the adapter and a two-column grid whose spans and spacing follow the fixed row
     * layout built in initData, then wires the camera button. It must run before initData, which
     * hands its rows to this adapter.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        adapter = new MainGridAdapter(this, recyclerView, AnalyticsUtils.getInAppLanguage(this));
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 20 (top header), 23 (section titles) and 25 (filter rows) take the
                // full width. Every other type, such as 21 tiles and 24 sticker cells, takes one
                // column.
                return adapter.getItemViewType(position) == 20 ||
                        adapter.getItemViewType(position) == 23 ||
                        adapter.getItemViewType(position) == 25 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Offsets are keyed on adapter positions, so they assume the row order initData
                // builds.
                int position = parent.getChildAdapterPosition(view);
                if (parent.getLayoutManager() instanceof GridLayoutManager) {
                    GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    int spanIndex = lp.getSpanIndex();
                    int spanSize = lp.getSpanSize();
                    int padding16 = DisplayUtils.dpToPx(NewMainActivity.this, 16);
                    int padding4 = DisplayUtils.dpToPx(NewMainActivity.this, 4);
                    int padding3 = DisplayUtils.dpToPx(NewMainActivity.this, 3);

                    // Single-column cells. Positions 1 and 2 form the first tile row, since
                    // position 0 is full width: 16 dp on top and outer side, 6 dp toward the
                    // centre, 12 dp below. Positions 3 and 4 get side spacing only. Positions 6 to
                    // 9, the three sticker cells and the more cell, get 16 dp below and 8 dp
                    // toward the centre.
                    if (spanSize == 1) {
                        if (position <= 2) {
                            if (spanIndex == 0) {
                                outRect.set(padding16, padding16, padding3 * 2, padding4 * 3);
                            } else if (spanIndex == 1) {
                                outRect.set(padding3 * 2, padding16, padding16, padding4 * 3);
                            }
                        } else if (position > 2 && position <= 4) {
                            if (spanIndex == 0) {
                                outRect.set(padding16, 0, padding3 * 2, 0);
                            } else if (spanIndex == 1) {
                                outRect.set(padding3 * 2, 0, padding16, 0);
                            }
                        } else if (position >= 6 && position <= 9) {
                            if (spanIndex == 0) {
                                outRect.set(padding16, 0, padding4 * 2, padding16);
                            } else if (spanIndex == 1) {
                                outRect.set(padding4 * 2, 0, padding16, padding16);
                            }
                        }
                    } else if (spanSize == spanCount) {
                        if (position == 5) {
                            outRect.set(padding16, padding4 * 2, padding16, 0);
                        } else if (position == 10) {
                            outRect.set(padding16, -padding4 * 2, padding16, 0);
                        } else if (position >= 11) {
                            outRect.set(padding16, 0, padding16, padding16);
                        }
                    }
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        recyclerView.setAdapter(adapter);

        // Clicks on the camera button go to onClick, which sends them through the adapter as the
        // camera function.
        cameraButton = (ImageView) findViewById(R.id.rl_camera);
        Glide.with(this)
                .load(Integer.valueOf(R.drawable.ic_main_camera))
                .placeholder(R.drawable.ic_main_camera);
        cameraButton.setOnClickListener(this);
    }

    /**
     * Retry step used when initData could not find three recommended stickers. It reloads the list
     * if needed. Once three exist, it replaces rows 6, 7 and 8, the fallback asset groups, with
     * online sticker cells and refreshes the grid. Otherwise it schedules itself again after 3 s,
     * and the retries go on until the list fills or onDestroy clears the handler.
     */
    private void fillRecommendStickers() {
        if (recommendStickers.size() < 3) {
            listRecommends();
        }

        if (recommendStickers.size() >= 3) {
            // position runs 6, 7, 8 alongside i 0, 1, 2; both bounds allow exactly three
            // replacements.
            int position = 6;
            for (int i = 0; i < 3 && position < 9; i++, position++) {
                LanguageGridCell stickerCell = recommendStickers.get(i);
                OnlineStickerListItem stickerItem = new OnlineStickerListItem(24, stickerCell);
                items.set(position, stickerItem);
            }
            adapter.notifyDataSetChanged();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillRecommendStickers();
                }
            }, 3000);
        }
    }

    private SplashAdView splashAdView;
    private AdManager splashAdManager;
    /**
     * Native splash ads stored by the manager's listeners. showSplashAd uses the first one that is
     * set, checking fbNativeAd, appInstallAd, contentAd and then baiduNativeAd.
     */
    private NativeAppInstallAd appInstallAd;
    private com.facebook.ads.NativeAd fbNativeAd;
    private com.google.android.gms.ads.formats.NativeContentAd contentAd;
    private DuNativeAd baiduNativeAd;
    /**
     * Root of the inflated splash layout. It is null until initSplashView inflates the stub, which
     * is why the no-splash path and msgAdDone check it for null.
     */
    private View splashRoot;
    private View logoBottomView;
    /**
     * Made visible when a splash ad is placed, or after the server's delay. Its click sends
     * msgSplashDone.
     */
    private View adCloseButton;
    View splashAnimationLayout;
    ImageView splashCamera;
    ImageView splashStar;
    ImageView splashLogo;
    ImageView splashName;
    private LinearLayout adContainer;
    private FrameLayout admobContainer, baiduContainer;
    private AdLoader adLoader;

    /**
     * Inflates the splash stub, prepares the splash ad view and ad manager, then starts the splash
     * animation on the next handler turn. A ViewStub removes itself when inflated and can be
     * inflated once, so this runs only on the splash path of onCreate. It also removes old
     * launcher shortcuts and checks the camera shortcut.
     */
    private void initSplashView() {

        // Clears any earlier click so that checkAdClickReturn only reacts to a click on this
        // splash's ad.
        if (splashAdManager != null) {
            splashAdManager.setAdClicked(false);
        }

        // Defaults to true. The last step of the splash animation writes false, so a launch counts
        // as first until one full splash run has completed.
        isFirstLaunch = prefs.getBoolean("firstLaunch", true);

        ViewStub stub = (ViewStub) findViewById(R.id.stub_splash);
        View inflated = stub.inflate();
        if (inflated != null) {
            splashRoot = inflated.findViewById(R.id.splash_root);
            // After inflation the splash children belong to the activity's view tree, so the
            // activity's findViewById finds them.
            adCloseButton = findViewById(R.id.btn_ad_close);
            logoBottomView = findViewById(R.id.bg_logo_bottom);
            adContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
            admobContainer = (FrameLayout) findViewById(R.id.layout_admob);
            baiduContainer = (FrameLayout) findViewById(R.id.layout_baidu);

            if (splashAdView == null) {
                splashAdView = new SplashAdView(this, adContainer, admobContainer, baiduContainer);
            }

            // Created once and kept. The manager reports loaded ads through adDisplayListener and
            // baiduAdListener, which fill the ad fields read by showSplashAd.
            if (splashAdManager == null) {
                splashAdManager = new AdManager.AdManagerBuilder()
                        .setAdType("SPLASH")
                        .setFbAdId(AdIds.FbAdIds.MAIN_NATIVE)
                        .setGmsAdId(AdIds.GmsAdIds.SPLASH_NATIVE)
                        .setBaiduAdId(AdIds.BaiduAdIds.SPLASH_NATIVE)
                        .setDisplayListener(adDisplayListener)
                        .setBaiduListener(baiduAdListener)
                        .build();
            }

            adCloseButton.setOnClickListener(this);

            // Posting defers the animation until onCreate has returned, so preloadAds and initData
            // have already run when it starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playSplashAnimation();
                }
            });
        }

        AppLinks.removeOldShortcuts(this);
        AppLinks.checkShortcut(this, R.string.short_cut_camera, prefs);
    }

    private void refreshMainAd() {
    }

    /**
     * Called from onResume while the splash is up. If the user left through a splash ad click,
     * coming back skips straight to msgAdDone. The flag is cleared either way, so a later resume
     * does not repeat it.
     */
    private void checkAdClickReturn() {
        if (splashAdManager.isAdClicked()) {
            handler.sendEmptyMessage(msgAdDone);
        }

        splashAdManager.setAdClicked(false);
    }

    private ExitDialog popupDialog;

    /**
     * Logs an analytics event when the user leaves without having clicked any grid item, plus an
     * extra event on the first launch. It then finishes the activity and ends the process 500 ms
     * later with System.exit.
     */
    private void exitApp() {
        Map<String, String> articleParams = new HashMap<>();

        if (adapter != null && !adapter.clicked) {
            if (AnalyticsUtils.isFirstLaunch(this)) {
                AnalyticsUtils.logEvent(this, "主页-无操作返回-first");
            }

            AnalyticsUtils.logEvent(this, "主页-无操作返回");
        }

        finish();
        // A new main-thread Handler is used because onDestroy clears the activity's handler, which
        // would otherwise cancel the delayed exit.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }


    private long lastBackPressTime = 0;

    /**
     * Exits only when back is pressed twice within 1200 ms. For example, presses at 0 ms and 900
     * ms exit on the second, while presses at 0 ms and 1500 ms show the toast twice.
     */
    private void onBackPressedExit() {
        if (System.currentTimeMillis() - lastBackPressTime < 1200) {
            exitApp();
        } else {
            ToastUtils.show(getString(R.string.txt_exit_once_more), Toast.LENGTH_SHORT);
        }

        // Updated on every press, so the window always counts from the previous press: presses at
        // 0, 1500 and 2000 ms exit on the third press.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Passes the current service proxy, which is null before the connection arrives.
     */
    private void startBoostCharging() {
        AnalyticsUtils.updateBoostCharging(this, magicPhotoService, true);
    }

    public String getURLForResource(int resourceId) {
        return Uri.parse("android.resource://" + AppConfig.class.getPackage().getName() + "/" + resourceId).toString();
    }

    /**
     * Pulse counter and scale bounds for the camera button; animationRound is incremented once per
     * shrink that leads to a grow.
     */
    private int animationRound = 0;
    private final int maxAnimationRounds = 6;
    private final float shrinkScale = 0.85f;
    private final float normalScale = 1f;

    /**
     * True while a pulse chain on the camera button is running.
     */
    private boolean animating = false;

    /**
     * Shrinks the camera button to 0.85 over 1 s. startCameraGrow then scales it back to 1 over
     * 1.5 s and calls this method again. animationRound goes up after each shrink, and when it
     * reaches maxAnimationRounds the chain stops and both the counter and animating reset. Started
     * when the splash ends and on request code 49.
     */
    private void startCameraPulse() {
        // A shrink starts when no chain is running, or when the running chain is still below the
        // round limit. The call back from startCameraGrow takes the second path.
        if (!animating || animationRound < maxAnimationRounds) {
            animating = true ;
            ObjectAnimator shrinkX = ObjectAnimator.ofFloat(cameraButton, "scaleX", normalScale, shrinkScale);
            ObjectAnimator shrinkY = ObjectAnimator.ofFloat(cameraButton, "scaleY", normalScale, shrinkScale) ;
            AnimatorSet shrinkSet = new AnimatorSet();
            shrinkSet.setDuration(1000);
            shrinkSet.playTogether(shrinkX, shrinkY);
            shrinkSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (animationRound == maxAnimationRounds) {
                        animationRound = 0;
                        animating = false;
                    } else {
                        // The grow is started before the counter moves, but its end callback comes
                        // later, so startCameraPulse sees the incremented value.
                        startCameraGrow();
                        animationRound++;
                    }
                }
            });
            shrinkSet.start();
        }
    }

    /**
     * Second half of a pulse: scales the camera button from 0.85 back to 1 over 1.5 s, then hands
     * control back to startCameraPulse, which decides whether another round runs.
     */
    private void startCameraGrow() {
        ObjectAnimator growX = ObjectAnimator.ofFloat(cameraButton, "scaleX", shrinkScale, normalScale);
        ObjectAnimator growY = ObjectAnimator.ofFloat(cameraButton, "scaleY", shrinkScale, normalScale) ;
        AnimatorSet growSet = new AnimatorSet();
        growSet.setDuration(1500);
        growSet.playTogether(growX, growY);
        growSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startCameraPulse();
            }
        });
        growSet.start();
    }

    /**
     * Plays the splash intro as a chain of animator sets, each started from the end callback of
     * the one before. The order is camera in (1 s), star (0.8 s), camera out (0.8 s), logo in (0.8
     * s), a 400 ms pause, name in (1 s) and a 1500 ms pause. The ad decision therefore comes about
     * 6.3 s after the start.
     */
    private void playSplashAnimation() {
        splashAnimationLayout = findViewById(R.id.layout_splash_animation);
        splashCamera = (ImageView) findViewById(R.id.ic_splash_camera);
        splashStar = (ImageView) findViewById(R.id.ic_splash_star);
        splashLogo = (ImageView) findViewById(R.id.ic_splash_logo);
        splashName = (ImageView) findViewById(R.id.ic_splash_name);

        final int paddingTen = DisplayUtils.dpToPx(this, 10);
        final int paddingSixteen = DisplayUtils.dpToPx(this, 16);

        // The camera rolls in from -65 degrees with an overshoot to 6 and -6 degrees over 1 s. It
        // also grows from 2.3 % of full size to full size over the first 400 ms.
        ObjectAnimator rollCamera = ObjectAnimator.ofFloat(splashCamera, "rotation", -65, 6, -6, 0);
        rollCamera.setDuration(1000);
        ObjectAnimator growX = ObjectAnimator.ofFloat(splashCamera, "scaleX", 0.023f, 1);
        growX.setDuration(400);
        ObjectAnimator growY = ObjectAnimator.ofFloat(splashCamera, "scaleY", 0.023f, 1);
        growY.setDuration(400);
        final AnimatorSet cameraInSet = new AnimatorSet();
        cameraInSet.playTogether(rollCamera, growX, growY);

        // The star spins from -65 through 0 to 45 degrees, grows to full size and then shrinks to
        // 55 %. The alpha values 1, 1, 0 keep it opaque for the first half before it fades.
        ObjectAnimator rollStar = ObjectAnimator.ofFloat(splashStar, "rotation", -65, 0, 45);
        ObjectAnimator scaleXStar = ObjectAnimator.ofFloat(splashStar, "scaleX", 0.045f, 1, 0.55f);
        ObjectAnimator scaleYStar = ObjectAnimator.ofFloat(splashStar, "scaleY", 0.045f, 1.0f, 0.55f);
        ObjectAnimator alphaStar = ObjectAnimator.ofFloat(splashStar, "alpha", 1, 1, 0);
        final AnimatorSet starInSet = new AnimatorSet();
        starInSet.setDuration(800);
        starInSet.playTogether(rollStar, scaleXStar, scaleYStar, alphaStar);

        // Each view's position is read once when the chain is built; the same y variable is reused
        // for the camera, logo and name.
        float y = splashCamera.getY();
        ObjectAnimator camFallDown = ObjectAnimator.ofFloat(splashCamera, "translationY", y, y + paddingTen);
        ObjectAnimator camFade = ObjectAnimator.ofFloat(splashCamera, "alpha", 1, 0);
        final AnimatorSet cameraOutSet = new AnimatorSet();
        cameraOutSet.setDuration(800);
        cameraOutSet.playTogether(camFallDown, camFade);

        y = splashLogo.getY();
        ObjectAnimator logoUp = ObjectAnimator.ofFloat(splashLogo, "translationY", y - paddingTen, y);
        ObjectAnimator logoFade = ObjectAnimator.ofFloat(splashLogo, "alpha", 0, 1);
        final AnimatorSet logoInSet = new AnimatorSet();
        logoInSet.setDuration(800);
        logoInSet.playTogether(logoUp, logoFade);

        y = splashName.getY();
        ObjectAnimator nameUp = ObjectAnimator.ofFloat(splashName, "translationY", y + paddingSixteen, y);
        ObjectAnimator nameFade = ObjectAnimator.ofFloat(splashName, "alpha", 0, 1);
        final AnimatorSet nameInSet = new AnimatorSet();
        nameInSet.setDuration(1000);
        nameInSet.playTogether(nameUp, nameFade);
        // After the name appears and 1.5 s pass, the animation layer is hidden. A placed splash ad
        // starts the timeout; with no ad, msgSplashDone is sent at once. Writing firstLaunch false
        // here means the flag only changes after a full run.
        nameInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashAnimationLayout.setVisibility(View.GONE);
                        logoBottomView.setVisibility(View.VISIBLE);
                        if (!showSplashAd()) {
                            handler.sendEmptyMessage(msgSplashDone);
                        } else {
                            scheduleSplashTimeout();
                        }
                        prefs.edit().putBoolean("firstLaunch", false).apply();
                    }
                }, 1500);
            }
        });

        // Listeners are attached in the reverse order of playback. Each end callback hides the
        // finished piece where needed and starts the next set.
        logoInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashName.setVisibility(View.VISIBLE);
                        nameInSet.start();
                    }
                }, 400);
            }
        });

        cameraOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splashCamera.setVisibility(View.GONE);
                splashLogo.setVisibility(View.VISIBLE);
                logoInSet.start();
            }
        });

        starInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splashStar.setVisibility(View.GONE);
                cameraOutSet.start();
            }
        });

        cameraInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splashStar.setVisibility(View.VISIBLE);
                starInSet.start();
            }
        });

        // Only the first set starts here; the rest follow through the end callbacks above.
        splashAnimationLayout.setVisibility(View.VISIBLE);
        splashCamera.setVisibility(View.VISIBLE);
        cameraInSet.start();
    }

    /**
     * Loads splash ads on the background executor. The listeners fill the ad fields, and
     * showSplashAd reads them once, when the animation ends. An ad that arrives after that point
     * is not used for this splash.
     */
    private void preloadAds() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (splashAdManager != null) {
                    splashAdManager.initAd();
                    splashAdManager.getPriorityAd();
                    // Cleared for this load; showSplashAd sets it when it places an ad.
                    splashAdShown = false;
                }
            }
        });
    }

    private boolean splashAdShown = false;
    /**
     * Places the first stored ad into the splash ad view and shows the close button. Returns false
     * when there is no ad view or no ad, which makes the caller send msgSplashDone at once. Only
     * the first ad type must also report isAdLoaded; the others count once their listener has
     * stored them.
     */
    private boolean showSplashAd() {
        if (splashAdView == null) {
            return false;
        }

        Log.d("janedoe", "showSplashAD: " + (fbNativeAd == null) + "; " + (appInstallAd == null) + "; " + (contentAd == null));
        if (fbNativeAd != null && fbNativeAd.isAdLoaded()) {
            splashAdView.initFbAdView(fbNativeAd);
            Log.d("janedoeOct4", "displayFbNativeAD- inflateAd");
            splashAdShown = true;
            adCloseButton.setVisibility(View.VISIBLE);
        } else if (appInstallAd != null) {
            splashAdView.initAppInstallAdView(appInstallAd);
            Log.d("janedoeOct4", "displayNativeAppInstallAD- initAppInstallAdView");
            splashAdShown = true;
            adCloseButton.setVisibility(View.VISIBLE);
        } else if (contentAd != null) {
            splashAdView.initContentAdView(contentAd);
            Log.d("janedoeOct4", "displayNativeContentAD- initContentAdView");
            splashAdShown = true;
            adCloseButton.setVisibility(View.VISIBLE);
        } else if (baiduNativeAd != null) {
            splashAdView.initBaiduAdView(baiduNativeAd);
            splashAdShown = true;
            adCloseButton.setVisibility(View.VISIBLE);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Decides how long a placed splash ad stays before the home screen takes over. Without server
     * config, the defaults force a 5 s timeout and show the close button with no delay.
     */
    private void scheduleSplashTimeout() {
        int totalDayCount = AnalyticsUtils.getTotalDayCount();
        int splashForceIndexDay = prefs.getInt("daily_splash_force_show_count_", -1);
        boolean forceShowSplashDaily = true;
        int maxForceShowTimeDaily = 0;
        int closeBtnShowDelay = 0;
        if (serverConfig != null) {
            forceShowSplashDaily = serverConfig.forceShowSplashDaily;
            maxForceShowTimeDaily = serverConfig.maxForceShowTimeDaily;
            closeBtnShowDelay = serverConfig.closeButtonDelay;
        }

        // closeBtnShowDelay is in milliseconds, because postDelayed takes milliseconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adCloseButton.setVisibility(View.VISIBLE);
            }
        }, closeBtnShowDelay);

        Log.d("janedoe", forceShowSplashDaily + " - " + maxForceShowTimeDaily + " | " + splashForceIndexDay + "; " + totalDayCount);
        // With daily forcing on, or with no daily limit, the splash ends after 5 s through
        // msgSplashDone, which acts only if the splash is still up.
        if (forceShowSplashDaily) {
            handler.sendEmptyMessageDelayed(msgSplashDone, 5000);
        } else if (maxForceShowTimeDaily > 0) {
            // stored value is day * 10 + count of forced shows on that day
            if (splashForceIndexDay == -1 || splashForceIndexDay / 10 != totalDayCount) {
                prefs.edit().putInt("daily_splash_force_show_count_", 1 + totalDayCount * 10).apply();
            } else {
                if (splashForceIndexDay % totalDayCount < maxForceShowTimeDaily) {
                    int count = splashForceIndexDay + 1;
                    prefs.edit().putInt("daily_splash_force_show_count_", count).apply();
                } else {
                    handler.sendEmptyMessageDelayed(msgAdDone, 5000);
                }
            }
        } else {
            handler.sendEmptyMessageDelayed(msgSplashDone, 5000);
        }
    }

    private String marketCategoryKey = "market_category";

    private int adTimeoutMillis = 6000;

    /**
     * Runs on each resume after the splash. A ready ad of the first kind, then of the second kind,
     * opens AdStyle2Activity with that kind's simple class name. Otherwise the three interstitial
     * heaps are tried in turn, stopping at the first one shown. Each heap is cleared after its
     * attempt, whether it showed or not.
     */
    private void showInterstitialAd() {
        String fromPage = "";
        if (getIntent().hasExtra("from")) {
            fromPage = getIntent().getStringExtra("from");
        }
        Log.d("janedoe", "NewMain." + "from: " + fromPage);

        // A shared daily counter is kept in the local prefs under this key and capped by the
        // server's dailyInterstitialLimit. serverConfig must be non-null here, unlike in
        // scheduleSplashTimeout, which falls back to defaults.
        PreferenceUtils.InterstitialCounter counter = new PreferenceUtils.InterstitialCounter(PreferenceUtils.getLocalVarShared(this),
                "daily_splash_interstitial_show_count_", serverConfig.dailyInterstitialLimit);

        if (InterstitialAd.hasAvailableAd()) {
            AdStyle2Activity.start(this, InterstitialAd.class.getSimpleName());
        } else if (AdStyle2Key.hasAvailableAd()) {
            AdStyle2Activity.start(this, AdStyle2Key.class.getSimpleName());
        } else {
            boolean adShown = InterstitialShower.showHeapInterstitial(MagicInterstitialAd.retrieve(), counter);
            MagicInterstitialAd.clearHeap();
            if (!adShown) {
                adShown = InterstitialShower.showHeapInterstitial(BeautyInterstitialAd.retrieve(), counter);
                BeautyInterstitialAd.clearHeap();
                if (!adShown) {
                    InterstitialShower.showHeapInterstitial(InterstitialHeapQuinary.retrieve(), counter);
                    InterstitialHeapQuinary.clearHeap();
                }
            }
        }
    }

    /**
     * Runs on the main thread through the Handler that onCreate creates with this activity as its
     * callback. It returns true for every code, including unknown ones.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msgSplashDone:
                // Ignored once the splash has ended, so a late 5 s timeout after the close button
                // or an ad-click return has no second effect.
                if (showSplash) {
                    handler.sendEmptyMessage(msgAdDone);
                }
                break;
            case msgFinishSplash:
                break;

            // Leaves the splash. It starts LocalService and clears showSplash. On launches other
            // than the first, it also runs the rating check and starts the camera pulse.
            case msgAdDone:
                Intent intent = new Intent(this, LocalService.class) ;
                startService(intent);
                showSplash = false;
                if (!this.isFirstLaunch) {
                    // The rating dialog opens only on the second launch of the current version,
                    // when the user has agreed to it, fewer than three were shown for this version
                    // and none is recorded as shown. The counters and the shown flag are written
                    // before the dialog opens.
                    if (RatingPrefs.getLaunchCountByVer(this) == 2 && RatingPrefs.getIsAgreeShowDialog(this)) {
                        Logger.e("rate_", "ShowTimesByVersion:" + RatingPrefs.getShowTimesByVersion(this));
                        if (RatingPrefs.getShowTimesByVersion(this) < 3) {
                            Logger.e("rate_", "CleanTimes:" + RatingPrefs.getCleanTimes(this));
                            Logger.e("rate_", "ShownedRating:" + RatingPrefs.isShownedRating(this));
                            if (!RatingPrefs.isShownedRating(this)) {
                                    RateDialogBuilder builder = RateDialogBuilder.build();
                                    RatingPrefs.setCleanTimes(NewMainActivity.this, 0);
                                    RatingPrefs.addShowTimesByVersion(NewMainActivity.this);
                                    RatingPrefs.setRatingHasShown(NewMainActivity.this);
                                    builder.showRateDialog(NewMainActivity.this);
                                    RatingPrefs.updateLaunchCountByVer(NewMainActivity.this);
                                }
                           }
                    }

                    startCameraPulse();
                }

                if (splashRoot != null) {
                    splashRoot.setVisibility(View.GONE);
                }

                try {
                    // Only when the service is connected, and only on a day other than the first
                    // launch day, the service's last filter notify day is moved to today if it
                    // differs. A missing first_launch_time reads as 0. A failing remote call is
                    // caught and printed, so the rest of the step still runs.
                    if (serviceBound && magicPhotoService != null) {
                        int lastFilterNotify = magicPhotoService.getLastFilterNotifyDay();
                        long firstLaunch = prefs.getLong("first_launch_time", 0);
                        int firstLaunchDay = AnalyticsUtils.getTotalDayCount(firstLaunch);
                        int today = AnalyticsUtils.getTotalDayCount();
                        if (today != firstLaunchDay) {
                            if (lastFilterNotify != today) {
                                magicPhotoService.updateLastFilterNotifyDay(AnalyticsUtils.getTotalDayCount());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On the first launch of this version (count 1 or less), boost charging is turned
                // on through the service, but only once it is connected.
                if (RatingPrefs.getLaunchCountByVer(this) <= 1 && magicPhotoService != null) {
                    AnalyticsUtils.updateBoostCharging(this, magicPhotoService, true);
                }
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_magic_guide_close:
                if (magicGuideView != null) {
                    magicGuideView.setVisibility(View.GONE);
                }

                Map<String, String> map = new HashMap<>();
                map.put("action", "close");
                FlurryAgent.logEvent("magic_guide", map);
                break;
            // Records that the guide was acted on and opens MagicGuideActivity. The same analytics
            // event as the close button records which choice was made.
            case R.id.btn_goto_magic:
                magicGuideShown = true;
                startActivity(new Intent(this, MagicGuideActivity.class));

                map = new HashMap<>();
                map.put("action", "next");
                FlurryAgent.logEvent("magic_guide", map);
                break;
            // Closing the splash ad goes through msgSplashDone, so it only takes effect while
            // showSplash is still true.
            case R.id.btn_ad_close:
                handler.sendEmptyMessage(msgSplashDone);

                break;
            // Tapping the guide overlay hides it and opens EffectsActivity with from = 130 under
            // request code 48, which onActivityResult handles.
            case R.id.view_guide_blank:
            case R.id.view_guide_bg:
                AnalyticsUtils.logEvent(this, "主页-新手引导-至特效");
                guideLayer.setVisibility(View.GONE);
                Intent intent = new Intent(this, EffectsActivity.class);
                intent.putExtra("from", 130);
                startActivityForResult(intent, 48);
                break;
            case R.id.ly_guide:
                guideLayer.setVisibility(View.GONE);
                break;
            case R.id.smart_dialog_close:
                doDialogClose();
                break;
            case R.id.smart_dialog_enable:
                doDialogEnableSmartLock();
                break;
            case R.id.smart_page_close:
                doPageClose();
                break;
            case R.id.smart_page_cancel:
                doPageCancel();
                break;
            case R.id.smart_page_enable:
                doPageEnableSmartLock();
                break;
            case R.id.rl_camera:
                // The camera button is tagged as the camera function, then handled by the adapter
                // like a grid tile.
                v.setTag(R.id.tag_function_to, MainGridAdapter.FunctionType.F_CAMERA);
                if (adapter != null) {
                    adapter.goToFunction(this, v);
                }
            default:
                break;
        }
    }

    public void doDialogClose() {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("action", "close");
        FlurryAgent.logEvent("SL首页对话框", eventParams);
    }

    /**
     * Logs the enable choice, then turns boost charging on through the bound service.
     */
    public void doDialogEnableSmartLock() {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("action", "enable");
        FlurryAgent.logEvent("SL首页对话框", eventParams);
        startBoostCharging();
    }

    public void doPageClose() {

    }

    public void doPageCancel() {

    }

    public void doPageEnableSmartLock() {
        startBoostCharging();
    }

    /**
     * Call order matters. prefs and handler must exist before handleLaunchIntent and
     * initSplashView. initRecyclerView must create the adapter before initData fills it, and
     * assets must be set before initData can fall back to asset stickers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.lightGray);
        setContentView(R.layout.activity_new_main);
        prefs = PreferenceUtils.getLocalStatShared(this);
        configHelper = new MarketRepository(this);
        // Counts every creation of the activity; the first gives 0 + 1 = 1.
        int total = prefs.getInt("launchCount", 0);
        prefs.edit().putInt("launchCount", ++total).apply();

        // May be null. scheduleSplashTimeout falls back to defaults when it is, while
        // showInterstitialAd reads it directly.
        serverConfig = DisplayUtils.getLocalServerConfiguration(this);
        handler = new Handler(this);
        handleLaunchIntent(getIntent());
        initRecyclerView();
        assets = getAssets();
        marketHelper = new MarketRepository(this);

        // Splash path: store the start time for the next cold-start check, show the splash, start
        // loading ads and build the grid beneath it.
        if (showSplash) {
            // record start time
            PreferenceUtils.getLocalVarShared(this).edit()
                    .putLong("last_time_start_main_page_millis",
                            System.currentTimeMillis())
                    .apply();
            initSplashView();
            splashRoot.setVisibility(View.VISIBLE);
            preloadAds();
            initData();
        } else {
            // No-splash path: build the grid, hide any splash root, then send msgAdDone so the
            // post-splash work still runs.
            initData();
            if (splashRoot != null) {
                splashRoot.setVisibility(View.GONE);
            }
            handler.sendEmptyMessage(msgAdDone);
        }

        // The connection arrives later through serviceConnection, so an early msgAdDone can run
        // before it and skip the service work.
        Intent serviceIntent = new Intent(this, MagicPhotoService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // When the installed version is newer than the recorded one, the per-version launch count
        // restarts. The rating check and the boost-charging step both read that count.
        if (NetworkUtils.getApkVersion(this) > RatingPrefs.getLastApkVer(this)) {
            RatingPrefs.updateLastApkVer(this);
            RatingPrefs.clearLaunchCountByVer(this);
        }

        // Stores today's date as a yyyy-MM-dd string, formatted in the device's default time zone.
        Date currentTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = dateFormat.format(currentTime);
        PreferenceUtils.getLocalVarShared(this).edit().putString("TODAY_LOGIN", today).apply();
    }

    /**
     * Picks up to three recommended stickers from cached market data. It proceeds only when the
     * loaded sticker version equals the latest server version and market JSON exists for the
     * in-app language; otherwise the current list is kept as it is. Within market category 1 it
     * finds the group with either checked name and keeps, in group order, the stickers whose id is
     * in the recommend list.
     */
    protected void listRecommends() {
        String marketJson = "market_data_" + AnalyticsUtils.getInAppLanguage(this);
        SharedPreferences sp = PreferenceUtils.getLocalStickerDataShared(NewMainActivity.this);
        marketJson = sp.getString(marketJson, "");
        String latestServerMarketVersion = PreferenceUtils
                .getLocalStatShared(this)
                .getString("server_market_version", "0");
        String loadedMarketVersion = PreferenceUtils.getLocalStatShared(this)
                .getString("current_sticker_version", "0");
        if (latestServerMarketVersion.equals(loadedMarketVersion) &&  !TextUtils.isEmpty(marketJson)) {
            Map<Integer, MarketCategory> marketCategories = marketHelper.getMarketCategory(marketJson);
            MarketCategory category = marketCategories.get(1);

            List<RecommendSticker> recommendStickerIds = marketHelper.getRecommendSticker();

            // Cleared only inside this branch, so a skipped refresh keeps the earlier picks.
            recommendStickers.clear();
            int position = 0;
            int groupIndex = 0;

            // position is the 1-based index of the current group and groupIndex its 0-based index;
            // for the third group they are 3 and 2. Both go into each LanguageGridCell.
            loop: for (StickerGroup group: category.groups) {
                position++;
                if (TextUtils.equals(group.name, "funny stickers")
                        || TextUtils.equals(group.name, "有趣貼紙")) {
                    for (StickerItem s: group.items) {
                        // This break leaves only the scan of the recommend list after a match, so
                        // each sticker is added at most once.
                        for (RecommendSticker rec: recommendStickerIds) {
                            if (s.id == rec.id) {
                                recommendStickers.add(new LanguageGridCell(2,
                                        groupIndex, position, s));
                                break;
                            }
                        }
                        if (recommendStickers.size() >= 3) {
                            break;
                        }
                    }
                    if (recommendStickers.size() >= 3) {
                        break loop;
                    }
                }
                // Scanning stops as soon as three stickers are found.
                if (recommendStickers.size() >= 3) {
                    break loop;
                }
                groupIndex++;
            }
        }
    }

    public void iniMainItemAd() {
    }

    /**
     * Rebuilds the fourteen grid rows. Index 0 is the top header, 1 to 4 are tiles, 5 is the
     * sticker title, 6 to 8 are sticker cells and 9 is more stickers. Index 10 is the filter
     * title, 11 and 12 are the crayon and sketch filters, and 13 is more filters. The item
     * decoration and fillRecommendStickers depend on these indexes.
     */
    public void initData() {
        if (!isFirstLaunch) {
            iniMainItemAd();
        }

        items.clear();
        MainHeaderItem topItem = new MainHeaderItem(20);
        items.add(topItem);

        for (int i = 0; i < 4; i++) {
            MainHeaderItem item = new MainHeaderItem(21);
            items.add(item);
        }

        MainHeaderItem stickerTitle = new MainHeaderItem(23);
        items.add(stickerTitle);
        // With three recommended stickers ready, the row uses them. Otherwise three local asset
        // groups fill indexes 6 to 8, and a retry 5 s later tries to swap in online stickers.
        listRecommends();
        if (recommendStickers.size() >= 3) {
            for (int i = 0; i < 3; i++) {
                LanguageGridCell stickerCell = recommendStickers.get(i);
                OnlineStickerListItem stickerItem = new OnlineStickerListItem(24, stickerCell);
                items.add(stickerItem);
            }
        } else {
            for (int id: stickerIds) {
                StickerCategory category = loadStickerGroup(id);
                StickerCategoryItem categoryItem = new StickerCategoryItem(24, category);
                items.add(categoryItem);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillRecommendStickers();
                }
            }, 5000);
        }
        MoreListItem moreListItem = new MoreListItem(24);
        items.add(moreListItem);

        MainHeaderItem filterTitle = new MainHeaderItem(23);
        items.add(filterTitle);
        // Built-in filters get drawable cover URIs from getURLForResource, so they can be shown
        // like filters that have a cover URL.
        FilterBean crayon = new FilterBean();
        crayon.name = "crayon";
        crayon.builtIn = true;
        crayon.coverUrl = getURLForResource(R.drawable.effect_filter_crayon);

        FilterBean sketch = new FilterBean();
        sketch.name = "sketch";
        sketch.builtIn = true;
        sketch.coverUrl = getURLForResource(R.drawable.effect_filter_sketch);
        FilterItem crayonFilterItem = new FilterItem(25, crayon);
        items.add(crayonFilterItem);
        FilterItem sketchFilterItem = new FilterItem(25, sketch);
        items.add(sketchFilterItem);
        MoreListItem moreFilterItem = new MoreListItem(25);
        items.add(moreFilterItem);

        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    private View magicGuideView;

    /**
     * Unbinds the service if it is bound, releases the ad managers, and removes all pending
     * handler work. That also ends the fillRecommendStickers retries, the splash delays and the
     * delayed close-button reveal.
     */
    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection);
            magicPhotoService = null;
            serviceBound = false;
        }

        if (splashAdManager != null) {
            splashAdManager.destroy();
        }

        if (handler != null) {
            // A null token tells removeCallbacksAndMessages to remove every pending callback and
            // message.
            handler.removeCallbacksAndMessages(null);
        }

        if (adLoader != null) {
            adLoader.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 48 returns from the guide's EffectsActivity, and 49 restarts the camera pulse. Code
        // 10 is consumed with no action; any other code goes to the base class.
        switch (requestCode) {
            case 10:
                break;
            case 48 :
                iniMainItemAd();
                break;
            case 49 :
                startCameraPulse();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. During the splash it does nothing; with the guide overlay
        // showing it only hides the overlay; otherwise it goes to the double-press exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!showSplash) {
                    if (guideLayer != null && guideLayer.getVisibility() == View.VISIBLE) {
                        if (guideLayer != null && guideLayer.getVisibility() == View.VISIBLE) {
                            guideLayer.setVisibility(View.GONE);
                        }
                    } else {
                        onBackPressedExit();
                    }
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cleared first, so the flag only reflects whether this new intent came from the
        // notification.
        openedFromNotification = false;
        // getIntent keeps returning the launching intent here, because setIntent is not called;
        // onStart therefore still checks the launching intent.
        if (intent.hasExtra("from") && "open_camera_from_notification6".equals(intent.getStringExtra("from"))) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("pushNotify", "Start writing click");
            Log.i("maxmuster", "点击了晚上9点通知--onNewIntent->" + AnalyticsUtils.logEvent(this, "v2-通知", hashMap));
            openedFromNotification = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses popupDialog when it is set, so it does not outlive the visible screen.
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushNotificationUtils.cancelPushMainNotification(this);
        Log.d("johnroe", "onResume");
        // While the splash is up, a resume only checks for a return from an ad click. Afterwards
        // it retries placing a pending list ad 800 ms later and tries an interstitial.
        if (showSplash) {
            checkAdClickReturn();
        } else {
            refreshMainAd();

            if (pendingAdItem != null && adapter != null && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // pendingAdItem is kept until the adapter accepts it, so a later resume
                        // tries again.
                        if (adapter.updateItemAd(pendingAdItem)) {
                            pendingAdItem = null;
                        }
                    }
                }, 800);
            }
            showInterstitialAd();
        }

        // Both run on every resume, whether the splash is up or not.
        EffectsActivity.launchFrom = 0;
        AdPreloader.getInstance().tryPreLoadAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs a fresh launch from the notification. The flag stops a second log when onStart runs
        // again with the same intent, or after onNewIntent has already logged it.
        if (!openedFromNotification && getIntent().hasExtra("from") && "open_camera_from_notification6".equals(getIntent().getStringExtra("from"))) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("pushNotify", "Start writing click");
            Log.i("maxmuster", "点击了晚上9点通知--onStart->" + AnalyticsUtils.logEvent(this, "v2-通知", hashMap));
            openedFromNotification = true;
        }
    }

    /**
     * Stores each native ad as the manager delivers it; nothing is shown here, since showSplashAd
     * picks among the stored ads later.
     */
    private AdManager.AdDisplayListener adDisplayListener = new AdManager.AdDisplayListener() {
        @Override
        public void displayNativeAppInstallAD(NativeAppInstallAd ad) {
            Log.d("janedoeOct4", "displayNativeAppInstallAD");
            appInstallAd = ad;
        }

        @Override
        public void displayFbNativeAD(com.facebook.ads.NativeAd ad) {
            Log.d("janedoeOct4", "displayFbNativeAD");
            fbNativeAd = ad;
        }

        @Override
        public void displayNativeContentAD(com.google.android.gms.ads.formats.NativeContentAd ad) {
            Log.d("janedoeOct4", "displayNativeContentAD");
            contentAd = ad;
        }
    };

    /**
     * Stores the ad from the last network type the same way for showSplashAd.
     */
    private AdManager.BaiduAdListener baiduAdListener = new AdManager.BaiduAdListener() {
        @Override
        public void displayBaiduNativeAd(DuNativeAd baiduAd) {
            baiduNativeAd = baiduAd;
        }
    };

    private Object pendingAdItem;
    /**
     * Puts a loaded list ad into the grid. When the activity is not finishing and the adapter
     * cannot place the item, it is kept in pendingAdItem for onResume to retry.
     */
    private AdLoader.AdFillListener adFillListener = new AdLoader.AdFillListener() {
        @Override
        public void fillAd(Object item) {
            if (!NewMainActivity.this.isFinishing() &&
                    adapter != null &&
                    !adapter.updateItemAd(item)) {
                pendingAdItem = item;
            }
        }
    };
}
