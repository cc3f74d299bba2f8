/*
 * Keeps the request objects in a list and walks it with an index. start resets the index and calls
 * loadNext, each network's failure callback calls loadNext again, and its success callback calls
 * deliver, which ends the round. Network callbacks may arrive on other threads, so next, done and
 * destroyed are read and written under the chain's own lock, and the receiver is called only after
 * that lock is released. The add methods fill the list without the lock, so the owners here make
 * all of them before start.
 */
package com.ralderex.app.common.ads;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.facebook.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAd;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;

import java.util.ArrayList;
import java.util.List;

/**
 * One round of ad requests: the networks are asked one after another, in the order they were
 * added, and the first ad ends the round. When every network has answered "no ad" the receiver
 * hears onNoAd. Networks without an id are left out. After destroy nothing reaches the receiver,
 * not even a click.
 */
final class AdChain {

    interface Receiver {
        void onAd(Object ad);

        void onNoAd();

        void onClick();
    }

    private final Context context;
    private final Receiver receiver;
    /**
     * Holds request objects of mixed classes. loadNext picks the load call by the object's class,
     * so each add method has a matching branch there.
     */
    private final List<Object> requests = new ArrayList<>();
    /**
     * Index of the next request to try. It only grows within a round, and start puts it back to 0.
     */
    private int next;
    /**
     * Becomes true when the round ends by an ad, by running out of requests, or by destroy. Every
     * later load or failure callback is then ignored.
     */
    private boolean done;
    /**
     * Set only by destroy and never cleared, so a destroyed chain ignores start and clicks for
     * good.
     */
    private boolean destroyed;

    AdChain(Context context, Receiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    void addFbNative(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(context, id);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Object loaded) {
                deliver(loaded);
            }

            @Override
            public void onError(Object failed, String error) {
                loadNext();
            }

            @Override
            public void onAdClicked(Object clicked) {
                click();
            }
        });
        requests.add(ad);
    }

    void addGmsNative(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        requests.add(new com.google.android.gms.ads.AdLoader(context, id, new com.google.android.gms.ads.AdLoader.Listener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                deliver(ad);
            }

            @Override
            public void onAdFailedToLoad(String reason) {
                loadNext();
            }

            @Override
            public void onAdClicked() {
                click();
            }
        }));
    }

    void addDuNative(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        DuNativeAd ad = new DuNativeAd(context, id);
        ad.setListener(new DuAdListener() {
            @Override
            public void onAdLoaded(DuNativeAd loaded) {
                deliver(loaded);
            }

            @Override
            public void onError(DuNativeAd failed, String error) {
                loadNext();
            }

            @Override
            public void onClick(DuNativeAd clicked) {
                click();
            }
        });
        requests.add(ad);
    }

    void addMoPubNative(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        requests.add(new MoPubNative(context, id, new MoPubNative.NativeNetworkListener() {
            @Override
            public void onNativeLoad(BaseNativeAd ad) {
                deliver(ad);
            }

            @Override
            public void onNativeFail(String error) {
                loadNext();
            }
        }));
    }

    void addMoPubBanner(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        MoPubView banner = new MoPubView(context);
        banner.setAdUnitId(id);
        banner.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView loaded) {
                deliver(loaded);
            }

            @Override
            public void onBannerFailed(MoPubView failed, String error) {
                loadNext();
            }

            @Override
            public void onBannerClicked(MoPubView clicked) {
                click();
            }
        });
        requests.add(banner);
    }

    void start() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            // A restart reuses the same request objects. For example, with [Facebook, MoPub] a
            // second start asks Facebook again.
            next = 0;
            done = false;
        }
        loadNext();
    }

    /**
     * done is set as well, so a load or failure still under way when destroy runs stops at the
     * done check and reaches no receiver.
     */
    synchronized void destroy() {
        done = true;
        destroyed = true;
    }

    // The receiver is called outside the lock, so it may call back into its owner freely.
    private void loadNext() {
        Object request = null;
        synchronized (this) {
            if (done) {
                return;
            }
            // Example with requests [Facebook, MoPub]. Facebook fails, next goes from 1 to 2 and
            // MoPub loads. MoPub fails, 2 is not below 2, so done is set and onNoAd follows. With
            // an empty list, onNoAd comes at once, inside start.
            if (next < requests.size()) {
                request = requests.get(next++);
            } else {
                done = true;
            }
        }
        if (request == null) {
            receiver.onNoAd();
        } else if (request instanceof com.facebook.ads.NativeAd) {
            ((com.facebook.ads.NativeAd) request).loadAd();
        } else if (request instanceof com.google.android.gms.ads.AdLoader) {
            ((com.google.android.gms.ads.AdLoader) request).loadAd();
        } else if (request instanceof DuNativeAd) {
            ((DuNativeAd) request).load();
        } else if (request instanceof MoPubNative) {
            ((MoPubNative) request).makeRequest();
        } else if (request instanceof MoPubView) {
            ((MoPubView) request).loadAd();
        }
    }

    private void deliver(Object ad) {
        synchronized (this) {
            // Testing and setting done in one locked step lets at most one ad per round reach the
            // receiver.
            if (done) {
                return;
            }
            done = true;
        }
        receiver.onAd(ad);
    }

    private void click() {
        // Clicks are gated on destroyed rather than done. done is already true once the ad has
        // been delivered, so gating on it would drop clicks on the shown ad.
        synchronized (this) {
            if (destroyed) {
                return;
            }
        }
        receiver.onClick();
    }
}
