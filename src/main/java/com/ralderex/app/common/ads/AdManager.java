/*
 * Each manager owns at most one AdChain: initAd or initAdWithMoPub builds it, getPriorityAd starts
 * it, destroy drops it, and the receiver below routes its result. A manager from the builder sends
 * the ad to the display, MoPub or Baidu listener according to the ad's class. The shared manager
 * sets keepsAds instead and passes every ad through keep, which serves a waiting callback or fills
 * the cache. The chain, the cache, the callbacks and loading are guarded by the manager's lock,
 * and the receiver's locked blocks end before any listener or callback is called.
 */
package com.ralderex.app.common.ads;

import android.content.Context;
import android.util.Log;

import com.duapps.ad.DuNativeAd;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mopub.nativeads.BaseNativeAd;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.AdIds;
import com.ralderex.app.util.ads.AdWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad networks for one native ad of an ad type, in priority order (Facebook, AdMob,
 * MoPub, Baidu), and hands the first that arrives to the listener for its network. When no
 * network has an ad, no listener hears anything.
 *
 * getInstance() is the shared manager of the market detail screens. It gives a loaded ad to the
 * screens waiting in loadAd; an ad that arrives when none is waiting is kept for the next screen,
 * which then shows it after preloadDelayTime() instead of asking again.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static final long PRELOAD_DELAY_MILLIS = 500;

    private static AdManager instance;

    private final Context context;
    private final String adType;
    private final AdIds.FbAdIds fbAdId;
    private final AdIds.GmsAdIds gmsAdId;
    private final AdIds.BaiduAdIds baiduAdId;
    private final String moPubAdId;
    private final AdDisplayListener displayListener;
    private final BaiduAdListener baiduListener;
    private final MoPubAdListener moPubListener;
    private final AdClickListener clickListener;

    private AdChain chain;
    private boolean adClicked;

    // Used by the shared manager only.
    private boolean keepsAds;
    /**
     * True from request until keep or onNoAd ends the round. While a round runs, more loadAd calls
     * only add callbacks and start nothing new.
     */
    private boolean loading;
    /**
     * At most one ad is kept. keep writes it only when no callback is waiting, a later such ad
     * replaces it, and retrieveAndLoad takes it out.
     */
    private AdWrapper cachedAd;
    /**
     * Screens waiting for an ad, in the order they first asked. keep serves the last of them.
     */
    private final List<AdLoadCallback> callbacks = new ArrayList<>();

    private AdManager(AdManagerBuilder builder) {
        context = MagicPhotoApplication.getInstance();
        adType = builder.adType;
        fbAdId = builder.fbAdId;
        gmsAdId = builder.gmsAdId;
        baiduAdId = builder.baiduAdId;
        moPubAdId = builder.moPubAdId;
        displayListener = builder.displayListener;
        baiduListener = builder.baiduListener;
        moPubListener = builder.moPubListener;
        clickListener = builder.clickListener;
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManagerBuilder()
                    .setAdType("MARKET_DETAIL")
                    .setFbAdId(AdIds.FbAdIds.MARKET_DETAIL_NATIVE)
                    .setGmsAdId(AdIds.GmsAdIds.MARKET_DETAIL_NATIVE)
                    .build();
            // keepsAds is set after construction because the builder has no field for it. This
            // makes the shared manager the only one that keeps ads.
            instance.keepsAds = true;
        }
        return instance;
    }

    public void initAd() {
        initChain(false);
    }

    public void initAdWithMoPub() {
        initChain(true);
    }

    /**
     * Any earlier chain is destroyed first, so its late callbacks can't reach the receiver.
     * Requests are added in the order Facebook, AdMob, MoPub (only when withMoPub is true), then
     * the DuNativeAd for baiduAdId. A null AdIds value becomes a null id, and that network is left
     * out.
     */
    private synchronized void initChain(boolean withMoPub) {
        if (chain != null) {
            chain.destroy();
        }
        chain = new AdChain(context, receiver);
        chain.addFbNative(fbAdId == null ? null : fbAdId.id);
        chain.addGmsNative(gmsAdId == null ? null : gmsAdId.id);
        if (withMoPub) {
            chain.addMoPubNative(moPubAdId);
        }
        chain.addDuNative(baiduAdId == null ? null : baiduAdId.id);
    }

    /**
     * Starts the round of requests that initAd or initAdWithMoPub set up.
     */
    public synchronized void getPriorityAd() {
        // Does nothing without a prior initAd or initAdWithMoPub, or after destroy.
        if (chain != null) {
            chain.start();
        }
    }

    public void setAdClicked(boolean adClicked) {
        this.adClicked = adClicked;
    }

    public boolean isAdClicked() {
        return adClicked;
    }

    public synchronized void destroy() {
        if (chain != null) {
            chain.destroy();
            chain = null;
        }
    }

    /**
     * True when an ad is already kept, so a screen can show it instead of asking for one.
     */
    public boolean needPreloadAd() {
        return hasAvailableAd();
    }

    public long preloadDelayTime() {
        return PRELOAD_DELAY_MILLIS;
    }

    public synchronized boolean hasAvailableAd() {
        return cachedAd != null;
    }

    /**
     * Hands out the kept ad, or null, and asks for the next one.
     */
    public synchronized AdWrapper retrieveAndLoad() {
        // With an ad kept, it is returned, the slot is cleared, and request starts a round whose
        // ad refills the slot if no callback is waiting. With nothing kept, null comes back and
        // the round still starts unless one is already loading.
        AdWrapper ad = cachedAd;
        cachedAd = null;
        request();
        return ad;
    }

    public synchronized void loadAd(AdLoadCallback callback) {
        // A null callback adds nothing but still starts a round, so its ad ends up kept. A
        // callback already waiting is not added twice.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        request();
    }

    public synchronized void removeCallback(AdLoadCallback callback) {
        // A removed screen gets neither onAdLoaded nor onAdError, even if its round is still
        // running.
        callbacks.remove(callback);
    }

    /**
     * Called only while the manager's lock is held. initAd and getPriorityAd take the same lock
     * again, which Java monitors allow on the same thread.
     */
    private void request() {
        if (!loading) {
            loading = true;
            initAd();
            getPriorityAd();
        }
    }

    private final AdChain.Receiver receiver = new AdChain.Receiver() {
        @Override
        public void onAd(Object ad) {
            // The shared manager keeps or hands out an ad of any class. Other managers test the
            // classes in this order, and an ad that matches none of them, or whose listener is
            // null, is dropped.
            if (keepsAds) {
                keep(ad);
            } else if (ad instanceof NativeAd) {
                if (displayListener != null) {
                    displayListener.displayFbNativeAD((NativeAd) ad);
                }
            } else if (ad instanceof NativeAppInstallAd) {
                if (displayListener != null) {
                    displayListener.displayNativeAppInstallAD((NativeAppInstallAd) ad);
                }
            } else if (ad instanceof NativeContentAd) {
                if (displayListener != null) {
                    displayListener.displayNativeContentAD((NativeContentAd) ad);
                }
            } else if (ad instanceof BaseNativeAd) {
                if (moPubListener != null) {
                    moPubListener.displayMoPubNativeAD((BaseNativeAd) ad);
                }
            } else if (ad instanceof DuNativeAd) {
                if (baiduListener != null) {
                    baiduListener.displayBaiduNativeAd((DuNativeAd) ad);
                }
            }
        }

        @Override
        public void onNoAd() {
            Log.d(TAG, adType + ": no ad");
            // Only the shared manager tracks waiting screens. Each waiting callback gets onAdError
            // once and is removed, and loading is cleared so the next loadAd or retrieveAndLoad
            // starts a fresh round.
            if (keepsAds) {
                List<AdLoadCallback> waiting;
                synchronized (AdManager.this) {
                    loading = false;
                    // The list is copied under the lock and the callbacks run after the lock is
                    // released. A callback may therefore call loadAd or removeCallback without
                    // changing the list being walked.
                    waiting = new ArrayList<>(callbacks);
                    callbacks.clear();
                }
                for (AdLoadCallback callback : waiting) {
                    callback.onAdError();
                }
            }
        }

        @Override
        public void onClick() {
            // Recorded before the listener runs, so the listener already sees isAdClicked as true.
            adClicked = true;
            if (clickListener != null) {
                clickListener.onClickedAd();
            }
        }
    };

    /**
     * The newest waiting screen gets the ad; with none waiting it is kept.
     */
    private void keep(Object ad) {
        AdLoadCallback callback = null;
        synchronized (this) {
            loading = false;
            // Example: callbacks are [A, B] when an ad arrives. B gets it and A stays waiting.
            // Because loading is now false, A's ad needs another loadAd or retrieveAndLoad.
            if (callbacks.isEmpty()) {
                cachedAd = new AdWrapper(ad);
            } else {
                callback = callbacks.remove(callbacks.size() - 1);
            }
        }
        if (callback != null) {
            callback.onAdLoaded(ad);
        }
    }

    public static class AdManagerBuilder {
        private String adType;
        private AdIds.FbAdIds fbAdId;
        private AdIds.GmsAdIds gmsAdId;
        private AdIds.BaiduAdIds baiduAdId;
        private String moPubAdId;
        private AdDisplayListener displayListener;
        private BaiduAdListener baiduListener;
        private MoPubAdListener moPubListener;
        private AdClickListener clickListener;

        public AdManagerBuilder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public AdManagerBuilder setFbAdId(AdIds.FbAdIds fbAdId) {
            this.fbAdId = fbAdId;
            return this;
        }

        public AdManagerBuilder setGmsAdId(AdIds.GmsAdIds gmsAdId) {
            this.gmsAdId = gmsAdId;
            return this;
        }

        public AdManagerBuilder setBaiduAdId(AdIds.BaiduAdIds baiduAdId) {
            this.baiduAdId = baiduAdId;
            return this;
        }

        public AdManagerBuilder setMoPubAdId(String moPubAdId) {
            this.moPubAdId = moPubAdId;
            return this;
        }

        public AdManagerBuilder setDisplayListener(AdDisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public AdManagerBuilder setBaiduListener(BaiduAdListener baiduListener) {
            this.baiduListener = baiduListener;
            return this;
        }

        public AdManagerBuilder setMoPubListener(MoPubAdListener moPubListener) {
            this.moPubListener = moPubListener;
            return this;
        }

        public AdManagerBuilder setOnClickAdListener(AdClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public AdManager build() {
            return new AdManager(this);
        }
    }

    public interface AdDisplayListener {
        void displayFbNativeAD(NativeAd ad);

        void displayNativeAppInstallAD(NativeAppInstallAd ad);

        void displayNativeContentAD(NativeContentAd ad);
    }

    public interface BaiduAdListener {
        void displayBaiduNativeAd(DuNativeAd ad);
    }

    public interface MoPubAdListener {
        void displayMoPubNativeAD(BaseNativeAd ad);
    }

    public interface AdClickListener {
        void onClickedAd();
    }

    public interface AdLoadCallback {
        void onAdLoaded(Object ad);

        void onAdError();
    }
}
