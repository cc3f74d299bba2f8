/*
 * Backs a RecyclerView of sticker categories built from IndexBase rows, whose index field picks
 * the row kind: 1 is a title, 2 a category cell, 3 the header and 4 an ad slot. The header either
 * shows a rotating image banner for certain categories or, when its flag is off, a native ad
 * loaded through AdManager whose callbacks cache the ad and show it once a header view and
 * inflater exist. The ad row builds an AdBannerGroup when bound and takes ads from outside through
 * updateItemAd, which holds an ad until that row is bound. Clicks on cells and banner pages go to
 * an OnStickerItemClickListener.
 */
package com.ralderex.app.market.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.common.ads.AdBannerGroup;
import com.ralderex.app.common.ads.AdManager;
import com.ralderex.app.common.ads.NativeAdInflater;
import com.ralderex.app.common.utils.AdIds.FbAdIds;
import com.ralderex.app.common.utils.AdIds.GmsAdIds;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.adapter.bean.FlaggedIndex;
import com.ralderex.app.market.adapter.bean.IndexBase;
import com.ralderex.app.market.adapter.bean.LabeledGridCell;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;
import com.ralderex.app.view.banner.Banner;
import com.ralderex.app.view.banner.listener.OnBannerListener;
import com.ralderex.app.view.banner.loader.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for cells and banner pages, so row data reaches onClick through
 * view tags rather than through a listener per row.
 */
public class EffectStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, OnBannerListener {

    //视图数据
    private List<IndexBase> items = new ArrayList<>();
    //轮播图数据
    private List<IndexBase> bannerItems = new ArrayList<>();
    /**
     * Drawable ids kept in step with bannerItems: banner page n shows bannerImages[n], and a click
     * on it reports bannerItems[n].
     */
    private List<Integer> bannerImages = new ArrayList<>();
    //页面上下文
    private Context context;
    //Layout的填充器
    private LayoutInflater inflater;
    //item的宽度
    private int itemWidth;
    //头部广告
    private View headerAdView = null;
    /**
     * Set once a header native ad has been placed and never set back to false here; while false,
     * each header bind tries to place a cached ad.
     */
    private boolean adLoaded = false;
    /**
     * Built lazily on the first header bind in ad mode and reused after that, though every such
     * bind still asks it to init and fetch again.
     */
    private AdManager headerAdLoader;
    /**
     * Each callback caches the delivered ad in its field first, so the ad is kept even when no
     * header view or inflater exists yet; it is only shown, and adLoaded set, when both are
     * present.
     */
    private AdManager.AdDisplayListener adListener = new AdManager.AdDisplayListener() {
        @Override
        public void displayFbNativeAD(NativeAd fbAd) {
            EffectStickerAdapter.this.fbAd = fbAd;
            if (adInflater != null && headerAdView != null) {
                headerAdView.setVisibility(View.VISIBLE);
                adInflater.inflateAd(fbAd);
                adLoaded = true;
            }
        }


        @Override
        public void displayNativeAppInstallAD(com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAppAd) {
            appInstallAd = appInstallAppAd;
            if (adInflater != null && headerAdView != null) {
                headerAdView.setVisibility(View.VISIBLE);
                adInflater.initAppInstallAdView(appInstallAppAd);
                adLoaded = true;
            }
        }

        @Override
        public void displayNativeContentAD(com.google.android.gms.ads.formats.NativeContentAd contentAd) {
            EffectStickerAdapter.this.contentAd = contentAd;
            if (adInflater != null && headerAdView != null) {
                headerAdView.setVisibility(View.VISIBLE);
                adInflater.initContentAdView(contentAd);
                adLoaded = true;
            }
        }
    };
    //填充广告
    private NativeAdInflater adInflater;
    //广告缓存
    private NativeAd fbAd;
    /**
     * When a header bind replays a cached ad, it places only one of these, checked in the order
     * Facebook, app-install, content.
     */
    private com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd;
    private com.google.android.gms.ads.formats.NativeContentAd contentAd;

    /**
     * While null, taps on cells and banner pages are ignored.
     */
    private OnStickerItemClickListener listener;

    /**
     * Null until the first ad row bind; while it is null, updateItemAd only stores its ad for
     * later.
     */
    private AdBannerGroup bannerGroup;
    /**
     * Set when updateItemAd places any recognised ad; after that, ad row binds neither rebuild the
     * group nor replay the stored ad.
     */
    private boolean bannerAdShown = false;
    /**
     * An ad handed to updateItemAd before any ad row was bound; bindAdView places it.
     */
    private Object waitingAd;

    /**
     * Copies the rows into the adapter's own list, so later changes to the caller's list are not
     * seen here.
     */
    public EffectStickerAdapter(Context context, List<IndexBase> cateItems) {
        this.context = context;
        items.addAll(cateItems);
        inflater = LayoutInflater.from(context);
        // Two columns with three 16dp gaps (both edges and the middle): on a 1080-pixel screen
        // where 16dp is 48 pixels, (1080 - 144) / 2 = 468.
        itemWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16) * 3) / 2;
    }

    private void loadHeaderAd() {
        if (headerAdLoader == null) {
            headerAdLoader = new AdManager.AdManagerBuilder()
                    .setAdType("EFFECTS_STICKER_HEADER")
                    .setFbAdId(FbAdIds.EFFECTS_STICKER_HEADER_NATIVE)
                    .setGmsAdId(GmsAdIds.EFFECTS_STICKER_HEADER_NATIVE)
                    .setDisplayListener(adListener)
                    .build();
        }
        headerAdLoader.initAd();
        headerAdLoader.getPriorityAd();
    }

    /**
     * Each time it runs before a banner ad is shown, it builds a new AdBannerGroup over the given
     * containers and replaces the previous group.
     */
    private void initBannerAds(Activity activity, ViewGroup fbContainer, ViewGroup admobContainer, ViewGroup mopubContainer) {
        if (!bannerAdShown) {
            Log.d("johndoe", "EffectSticker-groupItems.ad.init");
            bannerGroup = new AdBannerGroup.AdBannerBuilder()
                    .setContext(activity)
                    .setFbContainer(fbContainer)
                    .setAdMobContainer(admobContainer)
                    .setMoPubContainer(mopubContainer)
                    .build();
            Log.d("janedoe", "EffectSticker-initAd: " + (bannerGroup != null));
        }
    }

    @Override
    public void OnBannerClick(int position) {
        // Both banner lists are filled in pairs, so a page position below bannerItems.size() maps
        // to its category; the listener gets position 0 and isApply false.
        if (position < bannerItems.size() && listener != null) {
            listener.onItemClick(0, bannerItems.get(position), false);
        }
    }

    public RecyclerView.ViewHolder createAdView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.effect_sticker_ad, parent, false);
        return new AdViewHolder(view);
    }

    public RecyclerView.ViewHolder createHeaderView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_header, parent, false);
        return new HeaderViewHolder(view);
    }

    public RecyclerView.ViewHolder createItemView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_item_sticker, parent, false);
        return new ItemViewHolder(view);
    }

    public RecyclerView.ViewHolder createTitleView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_title, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's index is used directly as the view type, so only values 1 to 4 get bound;
        // onCreateViewHolder builds a header for any type it does not know.
        return items.get(position).index;
    }

    /**
     * Reports only the header native ad, not the banner in the ad row.
     */
    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IndexBase item = items.get(position);
        // Category cell: both the cell and its button carry the position and the cell as tags,
        // which onClick reads back.
        if (getItemViewType(position) == 2) {
            final LanguageGridCell cell = (LanguageGridCell) item;
            ((ItemViewHolder) holder).titleText.setText(cell.info.name);
            // The image is forced to an itemWidth square, and Glide is asked for the same size
            // while caching the source image on disk.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth, itemWidth);
            ((ItemViewHolder) holder).imageView.setLayoutParams(param);

            Glide.with(context).load(cell.info.iconUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(itemWidth, itemWidth).into(((ItemViewHolder) holder).imageView);

            // Both branches set background, text and color, so a recycled view never keeps the
            // other state: downloaded categories get a filled button with the apply text, others a
            // hollow one with the free text.
            if (cell.info.downloaded) {
                ((ItemViewHolder) holder).button.setBackground(context.getResources().getDrawable(R.drawable.btn_blue_fill_4dp));
                ((ItemViewHolder) holder).button.setText(R.string.apply_txt);
                ((ItemViewHolder) holder).button.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                ((ItemViewHolder) holder).button.setBackground(context.getResources().getDrawable(R.drawable.btn_blue_hollow_4dp));
                ((ItemViewHolder) holder).button.setText(R.string.free_txt);
                ((ItemViewHolder) holder).button.setTextColor(context.getResources().getColor(R.color.main_blue));
            }

            ((ItemViewHolder) holder).itemView.setTag(R.id.tag_sticker_position, position);
            ((ItemViewHolder) holder).itemView.setTag(R.id.tag_sticker_data, cell);
            ((ItemViewHolder) holder).itemView.setOnClickListener(this);

            ((ItemViewHolder) holder).button.setTag(R.id.tag_sticker_position, position);
            ((ItemViewHolder) holder).button.setTag(R.id.tag_sticker_data, cell);
            ((ItemViewHolder) holder).button.setOnClickListener(this);

        } else if (getItemViewType(position) == 1) {
            ((TitleViewHolder) holder).titleView.setText(DisplayUtils.upperCaseFirstChar(((LabeledGridCell) item).label));
        } else if (getItemViewType(position) == 3) {
            // Header row: its enabled flag picks between the featured-category banner and a native
            // ad.
            FlaggedIndex flagBean = (FlaggedIndex) item;


            // The banner lists are rebuilt from scratch on every header bind, so a rebind does not
            // add duplicate pages.
            bannerItems.clear();
            bannerImages.clear();
            boolean showIcon = flagBean.enabled;
            //icon find: categories 142 and 141 are featured in the header banner
            if (showIcon) {
                // Walks all rows in order, taking every cell with id 142 and stopping at the first
                // with id 141: rows [142, 141] give two pages, but [141, 142] give one, because
                // the loop ends at 141. If nothing matches, the header views are left as they are.
                for (IndexBase beanBase : items) {
                    if (beanBase instanceof LanguageGridCell) {
                        if (((LanguageGridCell) beanBase).info.id == 142) {
                            bannerItems.add(beanBase);
                            bannerImages.add(R.drawable.img_valentine2);
                        } else if (((LanguageGridCell) beanBase).info.id == 141) {
                            bannerItems.add(beanBase);
                            bannerImages.add(R.drawable.img_valentine1);
                            break;
                        }
                    }
                }
                //show banner
                if (bannerItems.size() > 0) {
                    ((HeaderViewHolder) holder).topStickerImage.setVisibility(View.GONE);
                    ((HeaderViewHolder) holder).banner.setVisibility(View.VISIBLE);
                    ((HeaderViewHolder) holder).banner.setImages(bannerImages).setImageLoader(new GlideImageLoader()).setIndicatorGravity(7).setOnBannerListener(this).setDelayTime(4000).start();
                }
            } else {
                //ads
                loadHeaderAd();
                // The ad container of the holder being bound becomes the view the listener makes
                // visible.
                headerAdView = ((HeaderViewHolder) holder).adContainer;

                // The first bind only creates the inflater and shows nothing; a cached ad is
                // placed on a later bind or when the listener fires.
                if (!adLoaded) {
                    Log.d("janedoe", "TYPE_HEADER");
                    if (adInflater == null) {
                        // The inflater keeps the containers of the header holder it was built
                        // with, and later binds reuse it.
                        adInflater = new NativeAdInflater((Activity) context, ((HeaderViewHolder) holder).fbContainer, ((HeaderViewHolder) holder).admobContainer);
                    } else {

                        if (fbAd != null) {
                            adInflater.inflateAd(fbAd);
                        } else if (appInstallAd != null) {
                            adInflater.initAppInstallAdView(appInstallAd);
                        } else if (contentAd != null) {
                            adInflater.initContentAdView(contentAd);
                        }
                        // As in the listener: a cached ad shown here makes its container visible and
                        // counts as loaded.
                        if (fbAd != null || appInstallAd != null || contentAd != null) {
                            headerAdView.setVisibility(View.VISIBLE);
                            adLoaded = true;
                        }
                    }
                }
            }
        } else if (getItemViewType(position) == 4) {
            bindAdView((AdViewHolder) holder);
        }
    }

    /**
     * Runs only until a banner ad is shown: it rebuilds the group on this row's containers and
     * replays any ad that arrived earlier, so that ad lands in the new group.
     */
    private void bindAdView(AdViewHolder holder) {
        if (!bannerAdShown) {
            initBannerAds((Activity) holder.itemView.getContext(), holder.fbContainer, holder.admobContainer, holder.mopubContainer);
            if (waitingAd != null) {
                updateItemAd(waitingAd);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Reads back the data and position stored as tags during bind; isApply is true only when
        // the tapped view is the cell's button (btn_item).
        IndexBase item = (IndexBase) v.getTag(R.id.tag_sticker_data);
        if (item instanceof LanguageGridCell) {
            int position = (int) v.getTag(R.id.tag_sticker_position);
            if (listener != null) {
                listener.onItemClick(position, item, v.getId() == R.id.btn_item);
            }
        } else if (item instanceof FlaggedIndex) {
            int position = (int) v.getTag(R.id.tag_sticker_position);
            if (listener != null) {
                listener.onItemClick(position, item, v.getId() == R.id.btn_item);
            }
            Intent intent = new Intent(context, EffectStickerDetailActivity.class);
            LanguageGridCell cell = (LanguageGridCell) item;
            intent.putExtra("cate_info", cell.info);
            context.startActivity(intent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 gives a cell, 1 a title, 4 an ad row, and every other value a header.
        return viewType == 2 ? createItemView(parent) : viewType == 1 ? createTitleView(parent) : viewType == 4 ? createAdView(parent) : createHeaderView(parent);
    }

    public void setListener(OnStickerItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only for native ads, and a Facebook native ad only if it is already loaded.
     * Banner views are added and mark the banner as shown, but still return false. It also returns
     * false for a null ad or before any ad row has been bound; such an ad is kept and placed when
     * the ad row is bound.
     */
    public boolean updateItemAd(Object ad) {
        // Storing the ad whenever the group is missing lets bindAdView replay it; a later ad
        // replaces an earlier one.
        if (bannerGroup == null) {
            waitingAd = ad;
        }
        Log.d("janedoe", "EffectSticker-updateHeaderAd: " + (ad == null ? "null" : ad.getClass().getName()) + "; " + (bannerGroup != null));
        if (ad != null && bannerGroup != null) {
            // A Facebook native ad that is not loaded yet matches none of the later checks either,
            // so nothing is placed and false is returned.
            if (ad instanceof NativeAd && ((NativeAd) ad).isAdLoaded()) {
                bannerGroup.inflateAd((NativeAd) ad);
                bannerAdShown = true;
                return true;
            }
            if (ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                bannerGroup.initAppInstallAdView((com.google.android.gms.ads.formats.NativeAppInstallAd) ad);
                bannerAdShown = true;
                return true;
            }
            if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                bannerGroup.initContentAdView((com.google.android.gms.ads.formats.NativeContentAd) ad);
                bannerAdShown = true;
                return true;
            }
            if (ad instanceof MoPubView) {
                bannerGroup.addMopubBanner((MoPubView) ad);
                bannerAdShown = true;
            } else if (ad instanceof AdView) {
                bannerGroup.addFbBanner((AdView) ad);
                bannerAdShown = true;
            } else if (ad instanceof com.google.android.gms.ads.AdView) {
                bannerGroup.addAdMobBanner((com.google.android.gms.ads.AdView) ad);
                bannerAdShown = true;
            }
        }
        return false;
    }

    /**
     * position is the adapter row (0 for banner pages); isApply separates a tap on the button from
     * a tap on the rest of the cell.
     */
    public interface OnStickerItemClickListener {
        public void onItemClick(int position, IndexBase item, boolean isApply);
    }

    /**
     * Holds the three containers that AdBannerGroup fills, one for each ad network.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout fbContainer;
        private FrameLayout admobContainer;
        private LinearLayout mopubContainer;

        AdViewHolder(View itemView) {
            super(itemView);

            fbContainer = (LinearLayout) itemView.findViewById(R.id.fb_ad_layout);
            admobContainer = (FrameLayout) itemView.findViewById(R.id.admob_ad_layout);
            mopubContainer = (LinearLayout) itemView.findViewById(R.id.ly_mopub_container);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView imageView;
        private Button button;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_item);
            imageView = (ImageView) itemView.findViewById(R.id.iv_item);
            button = (Button) itemView.findViewById(R.id.btn_item);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holds both header modes: the ad container with its Facebook and AdMob slots, and the top
     * image that the banner replaces when categories are featured.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        View adContainer;
        LinearLayout fbContainer;
        FrameLayout admobContainer;
        ImageView topStickerImage;
        Banner banner;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ly_ad);
            fbContainer = (LinearLayout) itemView.findViewById(R.id.ly_fbad_container);
            admobContainer = (FrameLayout) itemView.findViewById(R.id.ly_admob_container);
            topStickerImage = (ImageView) itemView.findViewById(R.id.top_sticker);
            banner = (Banner) itemView.findViewById(R.id.banner);
        }
    }
}
