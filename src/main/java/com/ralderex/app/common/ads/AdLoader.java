/*
 * Builds a fresh AdChain on every init. Its receiver passes the delivered ad straight to the fill
 * listener, logs a round without ads under the slot's location, and ignores clicks. Only the
 * latest chain is held, so init and destroy cut off an old round: its late callbacks find that
 * chain destroyed and go nowhere.
 */
package com.ralderex.app.common.ads;

import android.content.Context;
import android.util.Log;

import com.ralderex.app.MagicPhotoApplication;

/**
 * Fills one ad slot of a screen: init asks Facebook, then AdMob for a native ad, then MoPub for a
 * banner, each only when its id is set, and hands the first ad to the fill listener. When none has
 * an ad the listener hears nothing and the slot stays as it is.
 */
public class AdLoader {
    private static final String TAG = "AdLoader";

    private final Context context;
    private final String location;
    private final String fbNativeId;
    private final String admobNativeId;
    private final String mopubId;
    private final AdFillListener fillListener;
    private AdChain chain;

    private AdLoader(Builder builder) {
        // A builder without a context falls back to the application instance.
        context = builder.context != null ? builder.context : MagicPhotoApplication.getInstance();
        location = builder.location;
        fbNativeId = builder.fbNativeId;
        admobNativeId = builder.admobNativeId;
        mopubId = builder.mopubId;
        fillListener = builder.fillListener;
    }

    /**
     * Starts a new round of requests, dropping one still under way.
     */
    public void init() {
        // Destroying first means only one chain of this loader can reach the fill listener at a
        // time.
        destroy();
        chain = new AdChain(context, new AdChain.Receiver() {
            @Override
            public void onAd(Object ad) {
                // A null fill listener drops the ad. The round still ends, because the chain marks
                // itself done before calling onAd.
                if (fillListener != null) {
                    fillListener.fillAd(ad);
                }
            }

            @Override
            public void onNoAd() {
                Log.d(TAG, location + ": no ad");
            }

            @Override
            public void onClick() {
            }
        });
        // The order of these calls is the priority order. An empty or null id drops that network;
        // with only mopubId set, for example, the MoPub banner is the sole request.
        chain.addFbNative(fbNativeId);
        chain.addGmsNative(admobNativeId);
        chain.addMoPubBanner(mopubId);
        chain.start();
    }

    public void destroy() {
        // Calling destroy twice, or before init, does nothing.
        if (chain != null) {
            chain.destroy();
            chain = null;
        }
    }

    public interface AdFillListener {
        void fillAd(Object ad);
    }

    public static class Builder {
        private Context context;
        private String location;
        private String fbNativeId;
        private String admobNativeId;
        private String mopubId;
        private AdFillListener fillListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setFbNativeID(String fbNativeId) {
            this.fbNativeId = fbNativeId;
            return this;
        }

        public Builder setAdmobNativeId(String admobNativeId) {
            this.admobNativeId = admobNativeId;
            return this;
        }

        public Builder setMopubID(String mopubId) {
            this.mopubId = mopubId;
            return this;
        }

        public Builder setFillListener(AdFillListener fillListener) {
            this.fillListener = fillListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
