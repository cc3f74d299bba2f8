/*
 * Sets up the app when its process starts. It tracks live activities in a static ActivityStack
 * through lifecycle callbacks and creates shared helpers in every process. Only in the main
 * process does it record the first launch time, configure the ad SDKs and start background
 * threads. Those threads refresh server settings and market categories at most every four hours,
 * using timestamps kept in the stat SharedPreferences. The static instance is set during onCreate,
 * and getInstance returns it.
 */
package com.ralderex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.base.DuAdNetwork;
import com.facebook.ads.InterstitialAd;
import com.lionmobi.a.a.AdPriorityManager;
import com.lionmobi.a.b.AdDataManager;
import com.lionmobi.activeandroid.ActiveAndroid;
import com.mopub.test.manager.TestManager;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.ads.ServerConfigFetcher;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.startup.AppInitializer;
import com.ralderex.app.common.utils.fontutil.IconFontLoader;
import com.ralderex.app.common.utils.AppContextHolder;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.lockshow.channel.ChannelUtils;

import java.util.Locale;

public class MagicPhotoApplication extends MultiDexApplication {

    /**
     * Assigned at the very start of onCreate, before the callbacks that dereference it are
     * registered.
     */
    public static ActivityStack activityStack = null;
    /**
     * Null until onCreate runs; the background threads and syncChannelData read it, so they rely
     * on onCreate having set it.
     */
    private static MagicPhotoApplication instance;
    public static AppContextHolder commonHelper;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so instance and the other static fields are still unset at this
        // point.
        DisplayUtils.getLocalServerConfiguration(this);
    }


    /**
     * Finds this process by matching its pid against the running processes. It returns "" when
     * there is no match, which makes onCreate's main-process check fail.
     */
    private String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    private InterstitialAd fbInterstitialAd = null;
    private com.google.android.gms.ads.InterstitialAd admobInterstitialAd = null;

    public void setAdmobInterstitialAd(com.google.android.gms.ads.InterstitialAd admobInterstitialAd) {
        this.admobInterstitialAd = admobInterstitialAd;
    }

    public void setFbInterstitialAd(InterstitialAd fbInterstitialAd) {
        this.fbInterstitialAd = fbInterstitialAd;
    }

    Activity currentActivity = null;

    private void registerActivityCallbacks() {
        // The callback API exists only from API 14, so on older devices activityStack is never
        // filled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Paired with addActivity in onActivityCreated, so the stack holds only
                    // activities that were created and not yet destroyed.
                    MagicPhotoApplication.activityStack.removeActivity(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    MagicPhotoApplication.activityStack.addActivity(activity);
                }
            });
        }
    }


    /**
     * Passes the current channel together with the sub channel stored earlier under "sub_ch" (""
     * if none). It uses instance, so it needs onCreate to have run.
     */
    private void syncChannelData() {
        TestManager.getInstance(instance);
        SharedPreferences sp = PreferenceUtils.getLocalSettingShared(
                instance);
        String oldVersionChannel = sp.getString("sub_ch", "");
        TestManager.getInstance(getApplicationContext()).updateData(
                ChannelUtils.getChannel(),
                oldVersionChannel,
                "http://data.settings-host.example",
                "http://options.settings-host.example");
    }

    /**
     * Does its work on a new thread. A full refresh happens when at least 14,400,000 ms (4 h) have
     * passed since the stored time; the default of 0 makes the first run full. Otherwise only
     * categories whose stored version is behind the online one are fetched.
     */
    public void getMarketVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sp = PreferenceUtils.getLocalStatShared(instance);
                long lastGetStickerUpdateTime = sp.getLong("last_market_update_time", 0);
                MarketRepository marketRepository = new MarketRepository(instance);
                // full refresh at most every four hours, otherwise only when the online version is newer
                if ((System.currentTimeMillis() - lastGetStickerUpdateTime) >= 1000 * 60 * 60 * 4) {
                    marketRepository.getMarketCategory(sp);
                    marketRepository.getFilterMarketCategory(sp);
                    sp.edit().putLong("last_market_update_time", System.currentTimeMillis()).commit();
                } else {
                    // Versions are stored as strings and parsed here. For example, with online 7,
                    // stickers "6" and filters "7", only the sticker categories are fetched.
                    int stickerVersion = Integer.valueOf(sp.getString("current_sticker_version", "0"));
                    int filterMarketVersion = Integer.valueOf(sp.getString("current_filter_market_version", "0"));
                    int onLineVersion = marketRepository.getMarketVersion();
                    if (onLineVersion > stickerVersion) {
                        marketRepository.getMarketCategory(sp);
                        // Each partial fetch also restarts the four-hour window for the next full
                        // refresh.
                        sp.edit().putLong("last_market_update_time", System.currentTimeMillis()).commit();
                    }

                    if (onLineVersion > filterMarketVersion) {
                        marketRepository.getFilterMarketCategory(sp);
                        sp.edit().putLong("last_market_update_time", System.currentTimeMillis()).commit();
                    }

                }
            }
        }).start();
    }

    /**
     * A stored "lion_language" overrides the device locale. The value "DEFAULT" means the locale's
     * language code (such as "en") is used. The language is set before initAdData.
     */
    public void initLionAd(boolean enableDebug) {
        SharedPreferences sp = PreferenceUtils.getLocalSettingShared(
                this);

        AdDataManager lionManager = AdDataManager.getInstance(getApplicationContext());
        String lionLanguage = sp.getString("lion_language", "DEFAULT");
        if (!"DEFAULT".equals(lionLanguage)) {
            lionManager.setLanguage(lionLanguage);
        } else {
            String defaultLanguage = Locale.getDefault().getLanguage();
            lionManager.setLanguage(defaultLanguage);
        }

        lionManager.initAdData(enableDebug);

    }

    /**
     * The four-hour throttle is checked on the calling thread. Only a non-empty result is saved,
     * and only then is the time updated, so a failed fetch is retried on the next call.
     */
    public void initServerConfiguration(final Context context) {
        long lastGetTime = PreferenceUtils.getLocalStatShared(context).getLong("last_get_server_configurations_time", 0);
        if ((System.currentTimeMillis() - lastGetTime) >= 1000 * 60 * 60 * 4) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String resultString = ServerConfigFetcher.getServerConfigurationFromServer(context);
                    try {
                        if (!TextUtils.isEmpty(resultString)) {
                            SharedPreferences sp = PreferenceUtils.getLocalStatShared(context);
                            sp.edit().putString("server_configurations", resultString).commit();
                            sp.edit().putLong("last_get_server_configurations_time", System.currentTimeMillis()).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    @Override
    public void onCreate() {
        // Set before registering the callbacks so that onActivityCreated never sees a null stack.
        activityStack = ActivityStack.getInstance();
        super.onCreate();
        registerActivityCallbacks();
        // Must come before initServerConfiguration(instance) and getMarketVersion, whose threads
        // read instance.
        instance = this;
        Log.d("appdev", "process application");
        EventLogger.init(this);
        IconFontLoader.init(getAssets(), "mp_icon.ttf");
        AppInitializer.getInstance().init();

        // Only the process named after the package does ad setup and fetching. Other processes, or
        // a failed name lookup returning "", skip this block.
        if ("com.ralderex.app".equals(getCurrentProcessName(this))) {
            SharedPreferences shared = PreferenceUtils.getLocalStatShared(this);
            // Written once, so later launches keep the original time that is handed to
            // AdPriorityManager below.
            if (!shared.contains("first_launch_time")) {
                PreferenceUtils.getLocalStatShared(this).edit()
                        .putLong("first_launch_time", System.currentTimeMillis())
                        .commit();
            }
            initLionAd(false);

            // Read back after the block above guarantees it exists, so the default of 0 is not
            // returned here.
            final long first_launch_time = PreferenceUtils.getLocalStatShared(this).getLong("first_launch_time", 0);
            AdPriorityManager.getInstance(this).setChannel(ChannelUtils.getChannel());
            AdPriorityManager.getInstance(this).setSubChannel(ChannelUtils.getSubChannel());
            AdPriorityManager.getInstance(this).setFirstLaunch(first_launch_time);
            // Channel, sub channel and first launch time are set before the priority data is
            // requested.
            AdPriorityManager.getInstance(this).getAdPriorityData();
            initServerConfiguration(instance);
            getMarketVersion();
        }
        // Created in every process. If getInstance ran earlier and built one, this replaces it.
        commonHelper = new AppContextHolder(this);
        try {
            // A database setup failure is only printed, and startup continues.
            ActiveAndroid.initialize(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs in every process, using the config loaded from the "du_ad_config.json" asset.
        initDuAd();
    }


    private void initDuAd(){
        DuAdNetwork.init(this, AnalyticsUtils.getConfigJson(this,"du_ad_config.json"));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // onTerminate is not invoked when a real device kills the process, so this dispose may
        // never run.
        ActiveAndroid.dispose();
    }


    public static MagicPhotoApplication getInstance() {
        // Builds the helper lazily if getInstance is called before onCreate creates it. Before
        // onCreate, instance is still null.
        if (commonHelper == null)
            commonHelper = new AppContextHolder(instance);
        return instance;
    }

}
