/*
 * Drives the main screen's RecyclerView grid, where each row's type code picks one of five holder
 * kinds: settings header, function card, section title, sticker cell or filter cell. Binding
 * stores routing data in view tags (R.id.tag_function_to and R.id.tag_intent_obj) and registers
 * the adapter itself as click listener, so onClick reads the clicked view's id and those tags to
 * decide which activity to start and which analytics events to log. Cells for downloaded filters
 * get their display name from a description JSON, read from a cached file or fetched
 * asynchronously, chosen by the constructor's language. A separate entry point, updateItemAd,
 * passes loaded ad objects to an AdBannerGroup callback.
 */
package com.ralderex.app.main.model.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.lionmobi.cfilter.data.desc.FilterDesc;
import com.lionmobi.cfilter.data.desc.FilterDescLoader;
import com.mopub.mobileads.MoPubView;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.ads.AdBannerGroup;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.StickerCategory;
import com.ralderex.app.common.utils.FilterNameUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.main.item.FilterListItem;
import com.ralderex.app.main.item.MainHeaderItem;
import com.ralderex.app.main.item.MoreListItem;
import com.ralderex.app.main.item.OnlineStickerListItem;
import com.ralderex.app.main.item.StickerCategoryItem;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.activity.SettingsActivity;
import com.ralderex.app.market.activity.EffectArtActivity;
import com.ralderex.app.market.activity.EffectFilterDetailActivity;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.activity.MarketPIPActivity;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    /**
     * Public flag that onClick sets to true on every click, before dispatching; nothing in this
     * class sets it back to false.
     */
    public boolean clicked = false;
    private Context context;
    /**
     * Rows in display order; setData replaces the list, and getItemCount treats a null list as
     * empty.
     */
    private List<MainHeaderItem> items = new ArrayList();
    /**
     * Key used to look up a filter's localized name in FilterDesc.names; null or empty falls back
     * to "en".
     */
    private String language;
    /**
     * Set by updateItemAd whenever an ad object is handed to the callback, including the banner
     * branches that still return false.
     */
    private boolean adShown = false;
    /**
     * Receiver for ad objects; updateItemAd does nothing while this is null.
     */
    private AdBannerGroup adCallback;
    private RecyclerView recyclerView;

    /**
     * Only the first vararg is used, as the language; extra arguments are ignored, and passing
     * none leaves language null so names resolve in "en".
     */
    public MainGridAdapter(Context context,
                           RecyclerView recyclerView,
                           String... args) {
        this.context = context;
        this.recyclerView = recyclerView;
        if (args != null && args.length > 0) {
            language = args[0];
        }
    }

    /**
     * Routes a sticker cell click by the string bindStickerItem put under tag_function_to:
     * "sticker_local" and "sticker_online" open the sticker detail screen with data from
     * tag_intent_obj, "sticker_none" opens the effects market, and any other value, including a
     * null tag, only shows a toast.
     */
    private void onStickerClick(Context context, View view) {
        String stickerType = (String) view.getTag(R.id.tag_function_to);
        if ("sticker_local".equals(stickerType)) {
            // 本地贴图
            StickerCategory stickerCategory = (StickerCategory) view.getTag(R.id.tag_intent_obj);
            Intent intent = new Intent();
            intent.putExtra("from", "main_sticker");
            intent.putExtra("sticker_data_from", "local");
            intent.putExtra("use_sticker", stickerCategory.getCateName());
            intent.putExtra("use_sticker_id", stickerCategory.getCategoryId());
            // The raw ArrayList cast needs getList() to return an ArrayList at runtime; any other
            // List type throws ClassCastException here.
            intent.putParcelableArrayListExtra("sticker_data", (ArrayList) (stickerCategory.getList()));
            intent.setClass(context, EffectStickerDetailActivity.class);
            context.startActivity(intent);
            EventLogger.logEvent("main - page - sticker");
        } else if ("sticker_online".equals(stickerType)) {
            // 在线贴图
            LanguageGridCell itemBean = (LanguageGridCell) view.getTag(R.id.tag_intent_obj);
            // Only id, name, iconUrl, extra and total are copied into the CategoryInfo that goes into the
            // intent.
            CategoryInfo cate = new CategoryInfo();
            cate.id = itemBean.info.id;
            cate.name = itemBean.info.name;
            cate.iconUrl = itemBean.info.iconUrl;
            cate.extra = itemBean.info.extra;
            cate.total = itemBean.info.total;
            // 置入需要的数据
            Intent intent = new Intent(context, EffectStickerDetailActivity.class);
            intent.putExtra("from", "main_sticker");
            intent.putExtra("ever_from", "main_sticker");
            intent.putExtra("cate_info", cate);
            context.startActivity(intent);
            EventLogger.logEvent("main - page - sticker");
        } else if ("sticker_none".equals(stickerType)) {
            Intent intent = new Intent(context, EffectsActivity.class);
            // Here "from" is an int extra, unlike the string values used for the same key on the
            // other routes, so the receiving screen must read it as an int.
            intent.putExtra("from", 132);
            intent.putExtra("ever_from", "main_sticker");
            EventLogger.logEvent("main - page - sticker - market");
            context.startActivity(intent);
        } else {
            ToastUtils.show(context, "no sticker data!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Fills a filter cell in one of four ways: a MoreListItem shows the market entry, a null
     * filter shows "Default", a built-in filter uses bundled name and image, and a downloaded
     * filter loads its cover by URL and resolves its name from a description JSON. Every path ends
     * by putting the FilterItem (or null) under tag_intent_obj on the image, which onFilterClick
     * reads and which the async callback compares against.
     */
    private void bindFilterItem(final FilterViewHolder viewHolder, int position) {
        if (items.get(position) instanceof MoreListItem) {
            // 更多
            viewHolder.text.setText(R.string.text_more);
            viewHolder.marketIcon.setVisibility(View.VISIBLE);
            // 背景
            Glide.with(context)
                    .load(R.drawable.img_filter_more)
                    .centerCrop()
                    .into(viewHolder.image);
            // 跳转
            viewHolder.image.setTag(R.id.tag_intent_obj, null);
            viewHolder.image.setOnClickListener(this);
        } else {
            viewHolder.marketIcon.setVisibility(View.GONE);
            // Any non-More row bound as a filter cell is assumed to be a FilterListItem; another
            // item class here would throw ClassCastException.
            final FilterItem filterItem = ((FilterListItem) items.get(position)).getFilterDetail();
            if (filterItem != null) {
                if (filterItem.builtIn) {
                    // Local item
                    viewHolder.text.setText(FilterNameUtils.FilterType2Name(filterItem.name.replace(".filter", "")));
                    int drawable = FilterNameUtils.FilterEffect2Res(filterItem.name);
                    Glide.with(context)
                            .load(drawable)
                            .centerCrop()
                            .placeholder(R.drawable.img_main_default_filter)
                            .into(viewHolder.image);

                } else {
                    // Online item
                    int placeHolder = "blackcat.filter".equals(filterItem.name) ?
                            R.drawable.img_online_filter1 : R.drawable.img_main_default_filter;
                    Uri uri = Uri.parse(filterItem.coverUrl);
                    Glide.with(context)
                            .load(uri)
                            .centerCrop()
                            .placeholder(placeHolder)
                            .into(viewHolder.image);
                    // The label starts as filter_none and keeps it until a description supplies a
                    // localized name.
                    viewHolder.text.setText(R.string.filter_none);

                    // 从filter中读取filter名称
                    File descFile = new File(MediaFileUtils.getDescFileByTypeCode(context, filterItem.name));
                    // With no cached description file the description is fetched asynchronously,
                    // and the label is set only when the callback arrives and the holder still
                    // shows this filter.
                    if (!descFile.exists()) {
                        FilterDescLoader.getInstance().getFieldsByType(
                                filterItem.name, filterItem.descUrl, new FilterDescLoader.FilterDescCallback() {
                                    @Override
                                    public void buildFinished(FilterDesc bean, JSONObject json, String fileName) {
                                        // Only a non-empty JSON is written to the cache, so an
                                        // empty result leaves the next bind on the async path
                                        // again.
                                        if (json != null && json.length() > 0) {
                                            MediaFileUtils.writeTxtFile(json.toString(), MediaFileUtils.getFilesDirForFilterDescription(context), fileName);
                                        }
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String filter_name = ((Activity) context).getString(R.string.filter_none);
                                                try {
                                                    String lang = (language == null || "".equals(language)) ? "en" : language;
                                                    // Any exception in the lookup, such as a null bean
                                                    // or names map, is caught and the filter_none string
                                                    // stays as the label.
                                                    filter_name = bean.names.get(lang);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Reference comparison with the tag set at the end
                                                // of bindFilterItem: if the holder was recycled for
                                                // another row before the callback ran, its tag now
                                                // holds a different FilterItem and the stale name is
                                                // not written.
                                                if (viewHolder.image.getTag(R.id.tag_intent_obj) == filterItem) {
                                                    viewHolder.text.setText(filter_name);
                                                }
                                                // The description is stored on the item even when
                                                // the holder has moved on, so a later click passes
                                                // the loaded description to the detail screen.
                                                filterItem.desc = bean;
                                            }
                                        });
                                    }

                                    @Override
                                    public void buildFailed(String msg) {
                                        // A failed download is only logged; the label keeps
                                        // filter_none and no later retry is made here.
                                        Log.d("tester", "downloadDescFile failed! (msg:" + msg + ")");
                                    }
                                }
                        );
                    } else {
                        // The cached file is read on the calling thread, with lines joined without
                        // separators, and turned into a FilterDesc with the same buildBean the
                        // loader path uses.
                        try {

                            InputStreamReader reader = new InputStreamReader(new FileInputStream(descFile), "utf-8");
                            BufferedReader bufferedReader = new BufferedReader(reader);
                            String line;
                            StringBuffer buffer = new StringBuffer();
                            while ((line = bufferedReader.readLine()) != null) {
                                buffer.append(line);
                            }
                            reader.close();
                            JSONObject data = new JSONObject(buffer.toString());
                            FilterDesc bean = FilterDescLoader.buildBean(filterItem.name, data);
                            String filter_name = ((Activity) context).getString(R.string.filter_none);
                            try {
                                String lang = (language == null || "".equals(language)) ? "en" : language;
                                filter_name = bean.names.get(lang);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This path runs synchronously within the bind, so the name is set
                            // directly with no holder identity check.
                            viewHolder.text.setText(filter_name);
                            filterItem.desc = bean;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no FilterItem the tag set below is null, so clicking this "Default" cell
                // opens the filter market, the same as the More cell.
                viewHolder.text.setText("Default");
                Glide.with(context)
                        .load(R.drawable.img_main_default_filter)
                        .centerCrop()
                        .into(viewHolder.image);
            }
            // Set after the async request has started, but before its callback can run, because
            // that callback is posted to the UI thread, which is busy running this bind.
            viewHolder.image.setTag(R.id.tag_intent_obj, filterItem);
            viewHolder.image.setOnClickListener(this);
        }
    }

    /**
     * The title text depends only on adapter position: position 5 gets the blue icon and sticker
     * title, and every other title row gets the orange icon and filter title.
     */
    private void bindTitleItem(TitleViewHolder holder, int position) {
        if (position == 5) {
            holder.icon.setImageResource(R.drawable.ico_index_blue);
            holder.titleText.setText(R.string.sticker_text);
        } else {
            holder.icon.setImageResource(R.drawable.ico_index_orange);
            holder.titleText.setText(R.string.filter_text);
        }
    }

    /**
     * Fills a sticker cell and tags its layout with one of "sticker_local", "sticker_online" or
     * "sticker_none", which onStickerClick switches on. The matching data object goes under
     * tag_intent_obj.
     */
    private void bindStickerItem(StickerViewHolder holder, int position) {
        if (items.get(position) instanceof StickerCategoryItem) {
            // 本地贴图
            StickerCategoryItem item = (StickerCategoryItem) items.get(position);
            holder.layout.setTag(R.id.tag_function_to, "sticker_local");

            int placeHolder = R.drawable.default_effect_photo;
            String stickerName = item.getStickerBean().getCateName();
            // A local category whose name matches one of four resource strings gets its own
            // bundled image and display name. For example, a name equal to R.string.sticker_animal
            // shows the sticker_animal image with the sticker_animal_name label, while an
            // unmatched name keeps the default image and its raw category name.
            if (TextUtils.equals(item.getStickerBean().getCateName(), context.getString(R.string.sticker_emoji))) {
                placeHolder = R.drawable.sticker_emoji;
                stickerName = context.getString(R.string.sticker_emoji_name);
            } else if (TextUtils.equals(item.getStickerBean().getCateName(), context.getString(R.string.sticker_animal))) {
                placeHolder = R.drawable.sticker_animal;
                stickerName = context.getString(R.string.sticker_animal_name);
            } else if (TextUtils.equals(item.getStickerBean().getCateName(), context.getString(R.string.sticker_cartoon_emoji))) {
                placeHolder = R.drawable.sticker_cartoon_emoji;
                stickerName = context.getString(R.string.sticker_cartoon_emoji_name);
            } else if (TextUtils.equals(item.getStickerBean().getCateName(), context.getString(R.string.sticker_cartoon_food))) {
                placeHolder = R.drawable.sticker_cartoon_food;
                stickerName = context.getString(R.string.sticker_cartoon_food_name);
            }

            holder.nameText.setText(stickerName);

            // For local categories the chosen drawable is the image itself, not just a
            // placeholder.
            Glide.with(context)
                    .load(placeHolder)
                    .centerCrop()
                    .placeholder(R.drawable.img_main_default_sticker)
                    .into(holder.stickerImage);
            holder.layout.setTag(R.id.tag_intent_obj, item.getStickerBean());
            holder.marketIcon.setVisibility(View.GONE);
        } else if (items.get(position) instanceof OnlineStickerListItem) {
            // 在线贴图
            OnlineStickerListItem item = (OnlineStickerListItem) items.get(position);
            LanguageGridCell itemBean = item.getItemBean();
            holder.nameText.setText(itemBean.info.name);
            holder.layout.setTag(R.id.tag_function_to, "sticker_online");
            holder.layout.setTag(R.id.tag_intent_obj, itemBean);
            int placeHolder;
            // Category ids 117 to 114 each get a dedicated bundled placeholder shown while the
            // icon URL loads; any other id uses the default sticker placeholder.
            switch (itemBean.info.id) {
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
                    placeHolder = R.drawable.img_main_default_sticker;
                    break;
            }
            Glide.with(context)
                    .load(itemBean.info.iconUrl)
                    .centerCrop()
                    .placeholder(placeHolder)
                    .into(holder.stickerImage);
            holder.marketIcon.setVisibility(View.GONE);
        } else if (items.get(position) instanceof MoreListItem) {
            // 更多
            holder.nameText.setText(R.string.text_more);
            holder.marketIcon.setVisibility(View.VISIBLE);
            // 跳转
            holder.layout.setTag(R.id.tag_function_to, "sticker_none");
            // The empty string is never read back, because the "sticker_none" branch of
            // onStickerClick ignores tag_intent_obj.
            holder.layout.setTag(R.id.tag_intent_obj, "");
            // 背景
            Glide.with(context)
                    .load(R.drawable.img_sticker_more)
                    .centerCrop()
                    .into(holder.stickerImage);
        }
        // The listener is set after every branch, so each sticker cell routes through onClick by
        // its layout_sticker id.
        holder.layout.setOnClickListener(this);
    }

    /**
     * Maps adapter positions 1 to 4 to PIP, EDIT, ART and GALLERY, and any other position falls
     * back to F_PIP. For example, position 3 gives F_ART, so the card uses background
     * main_function5, icon ico_art and label magic_text.
     */
    private void bindFunctionItem(FunctionViewHolder holder, int position) {
        FunctionType function;
        if (position == 1) {
            function = FunctionType.F_PIP;
        } else if (position == 2) {
            function = FunctionType.F_EDIT;
        } else if (position == 3) {
            function = FunctionType.F_ART;
        } else if (position == 4) {
            function = FunctionType.F_GALLERY;
        } else {
            function = FunctionType.F_PIP;
        }

        holder.background.setBackgroundResource(function.cardBackgroundRes);
        holder.icon.setBackgroundResource(function.iconRes);
        holder.nameText.setText(function.textRes);
        // The enum constant itself is stored as the tag, and goToFunction casts it back to pick
        // the screen to open.
        holder.background.setTag(R.id.tag_function_to, function);
        holder.background.setOnClickListener(this);
    }

    /**
     * The header has no per-position data; it only registers the settings button with this adapter
     * and loads the title image.
     */
    private void bindSettingItem(SettingViewHolder holder) {
        holder.settingButton.setOnClickListener(this);
        Glide.with(context)
                .load(R.drawable.main_ap_title)
                .placeholder(R.drawable.main_ap_title)
                .into(holder.apTitle);
    }

    /**
     * Opens the filter detail page for the FilterItem that bindFilterItem stored on the image,
     * carrying any description already loaded. A null tag, from the More cell or a "Default" cell,
     * opens the effects market with an int "from" extra.
     */
    private void onFilterClick(Context context, View view) {
        FilterItem filterItem = (FilterItem) view.getTag(R.id.tag_intent_obj);
        if (filterItem != null) {
            // 跳转到详情页
            Intent intent = new Intent(context, EffectFilterDetailActivity.class);
            intent.putExtra("data", filterItem);
            intent.putExtra("from", "main_filter");
            intent.putExtra("ever_from", "main_filter");
            context.startActivity(intent);
            EventLogger.logEvent("main - page - filter");
        } else {
            Intent intent = new Intent(context, EffectsActivity.class);
            intent.putExtra("from", 133);
            intent.putExtra("ever_from", "main_filter");
            EventLogger.logEvent("main - page - filter - market");
            context.startActivity(intent);
        }
    }


    @Override
    public int getItemCount() {
        // A list set to null through setData shows an empty grid instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types 20, 21, 25 and 23 pass through unchanged, and any other type code becomes 24, the
        // sticker layout. For example, a row reporting 22 is inflated as a sticker cell.
        return (items.get(position).getType() == 20) ? 20
                : (items.get(position).getType() == 21) ? 21
                : (items.get(position).getType() == 25) ? 25
                : (items.get(position).getType() == 23) ? 23 :
                24;
    }

    /**
     * The view must carry a FunctionType under tag_function_to; a null tag makes the enum switch
     * throw NullPointerException. Each case starts its activity and then logs events.
     */
    public void goToFunction(final Context context, View view) {
        FunctionType function = (FunctionType) view.getTag(R.id.tag_function_to);
        int guideID = 0;
        if (view.getTag(R.id.main_function_effects_guide) != null) {
            guideID = (Integer) view.getTag(R.id.main_function_effects_guide);
        }

        switch (function) {
            case F_PIP:
                Intent pipIntent = new Intent();
                pipIntent.setClass(context, MarketPIPActivity.class);
                context.startActivity(pipIntent);
                // On first launch a "-first" event is logged in addition to the plain event, so
                // that launch records two events for the same click.
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-市场" + "-first");
                }
                AnalyticsUtils.logEvent(context, "主页-市场");
                EventLogger.logEvent("main - page - pip");
                break;
            case F_EDIT:
                Intent editIntent = new Intent();
                editIntent.putExtra("ISGETINTO", true);
                editIntent.putExtra("from", "mainPage_btn");
                editIntent.setClass(context, BeautyActivity.class);
                context.startActivity(editIntent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-编辑" + "-first");
                }
                AnalyticsUtils.logEvent(context, "主页-编辑");
                EventLogger.logEvent("main - page - edit");
                break;
            // The art screen logs only through EventLogger, with no AnalyticsUtils events and no
            // extras on the intent.
            case F_ART:
                Intent artIntent = new Intent(context, EffectArtActivity.class);
                context.startActivity(artIntent);
                EventLogger.logEvent("main - page - art");
                break;
            case F_CAMERA:
                Intent cameraIntent = new Intent(context, CameraActivity.class);
                cameraIntent.putExtra("from", "mainPage_btn");
                context.startActivity(cameraIntent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-相机" + "-first");
                }
                AnalyticsUtils.logEvent(context, "主页-相机");
                EventLogger.logEvent("main - page - camera");
                break;
            case F_GALLERY:
                Intent galleryIntent = new Intent();
                galleryIntent.setClass(context, GalleryMainActivity.class);
                galleryIntent.putExtra("gallery_from", "from_main");
                context.startActivity(galleryIntent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-相册" + "-first");
                }
                AnalyticsUtils.logEvent(context, "主页-相册");
                EventLogger.logEvent("main - page - gallery");
                break;
        }
    }

    /**
     * Dispatches on the holder class that onCreateViewHolder chose from the view type; a holder of
     * any other class is left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof SettingViewHolder) {
            bindSettingItem((SettingViewHolder) viewHolder);
        } else if (viewHolder instanceof FunctionViewHolder) {
            bindFunctionItem((FunctionViewHolder) viewHolder, position);
        } else if (viewHolder instanceof TitleViewHolder) {
            bindTitleItem((TitleViewHolder) viewHolder, position);
        } else if (viewHolder instanceof StickerViewHolder) {
            bindStickerItem((StickerViewHolder) viewHolder, position);
        } else if (viewHolder instanceof FilterViewHolder) {
            bindFilterItem((FilterViewHolder) viewHolder, position);
        }
    }

    @Override
    public void onClick(View view) {
        // Set before the id switch, so clicks on views with unmatched ids also set the flag.
        MainGridAdapter.this.clicked = true;
        // The cases are the ids of the views the binders register this listener on: the settings
        // button, the function card background, the filter image and the sticker layout.
        switch (view.getId()) {
            case R.id.iv_setting:
                context.startActivity(new Intent(context, SettingsActivity.class));
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-设置" + "-first");
                }
                AnalyticsUtils.logEvent(context, "主页-设置");
                ((Activity) context).finish();
                break;
            case R.id.rl_function_background:
                goToFunction(context, view);
                break;
            case R.id.img_filter:
                onFilterClick(context, view);
                break;
            case R.id.layout_sticker:
                onStickerClick(context, view);
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside 20, 21, 23, 24 and 25; getItemViewType produces only
        // these five, mapping every other code to 24.
        RecyclerView.ViewHolder viewHoler = null;
        if (viewType == 20) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_main_setting, parent, false);
            viewHoler = new SettingViewHolder(view);
        } else if (viewType == 21) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_main_function, parent, false);
            viewHoler = new FunctionViewHolder(view);
        } else if (viewType == 23) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_main_effect_list_title, parent, false);
            viewHoler = new TitleViewHolder(view);
        } else if (viewType == 24) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_main_effect_sticker, parent, false);
            viewHoler = new StickerViewHolder(view);
        } else if (viewType == 25) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_main_effect_filter, parent, false);
            viewHoler = new FilterViewHolder(view);
        }
        return viewHoler;
    }

    /**
     * Stores the list reference without copying it and does not notify observers, so the caller
     * must trigger a refresh afterwards and any later change to the list shows up in the grid.
     */
    public void setData(List<MainHeaderItem> items) {
        this.items = items;
    }

    /**
     * Does nothing unless both object and adCallback are non-null. It returns true only for the NativeAd,
     * NativeAppInstallAd and NativeContentAd branches, and NativeAd only when isAdLoaded() is true. The
     * three banner types set adShown but still return false.
     */
    public boolean updateItemAd(Object object) {
        // Logs the incoming object's class name, or "null", and whether a callback is set, before
        // any check is made.
        Log.d("tester", "updateHeaderAd: " + (object == null ? "null" : object.getClass().getName()) + "; " + (adCallback != null));
        if (object != null && adCallback != null) {
            if (object instanceof NativeAd) {
                NativeAd nativeAd = (NativeAd) object;
                // A NativeAd that has not finished loading is dropped: the method returns false
                // and leaves adShown unchanged.
                if (nativeAd.isAdLoaded()) {
                    adCallback.inflateAd(nativeAd);
                    adShown = true;
                    return true;
                }
            } else if (object instanceof com.google.android.gms.ads.formats.NativeAppInstallAd) {
                adCallback.initAppInstallAdView((com.google.android.gms.ads.formats.NativeAppInstallAd) object);
                adShown = true;
                return true;
            } else if (object instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                adCallback.initContentAdView((com.google.android.gms.ads.formats.NativeContentAd) object);
                adShown = true;
                return true;
            } else if (object instanceof MoPubView) {
                adCallback.addMopubBanner((MoPubView) object);
                adShown = true;
            } else if (object instanceof AdView) {
                adCallback.addFbBanner((AdView) object);
                adShown = true;
            } else if (object instanceof com.google.android.gms.ads.AdView) {
                adCallback.addAdMobBanner((com.google.android.gms.ads.AdView) object);
                adShown = true;
            }
        }
        return false;
    }

    /**
     * The settings button's id, iv_setting, is the id onClick matches to open the settings screen.
     */
    private static class SettingViewHolder extends RecyclerView.ViewHolder {
        private ImageView settingButton;
        private ImageView apTitle;

        SettingViewHolder(View itemView) {
            super(itemView);
            settingButton = itemView.findViewById(R.id.iv_setting);
            apTitle = itemView.findViewById(R.id.iv_ap_title);
        }
    }

    /**
     * bindFunctionItem uses only background, icon and nameText; the background's id,
     * rl_function_background, is the id onClick matches to call goToFunction.
     */
    private static class FunctionViewHolder extends RecyclerView.ViewHolder {

        LinearLayout background;
        LinearLayout layout;
        View icon;
        TextView nameText;
        RelativeLayout guide;
        ImageView stickerImage;

        FunctionViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.rl_function_background);
            icon = itemView.findViewById(R.id.v_function_icon);
            nameText = itemView.findViewById(R.id.tv_function_name);

            guide = itemView.findViewById(R.id.layout_sticker_guide);
            layout = itemView.findViewById(R.id.layout_function);

            stickerImage = itemView.findViewById(R.id.img_sticker);
        }
    }

    /**
     * The image, with id img_filter, is both the click target and the view holding the FilterItem
     * tag that the async name callback checks.
     */
    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView text;
        private ImageView marketIcon;

        FilterViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_filter);
            text = itemView.findViewById(R.id.text_filter);
            marketIcon = itemView.findViewById(R.id.img_market);
        }
    }

    /**
     * Holds the icon and text that bindTitleItem sets by position.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_index);
            titleText = itemView.findViewById(R.id.tv_title);
        }

    }

    /**
     * The layout, with id layout_sticker, is both the click target and the carrier of both routing
     * tags.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView stickerImage;
        private TextView nameText;
        private ImageView marketIcon;
        private View layout;

        public StickerViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_sticker);
            stickerImage = itemView.findViewById(R.id.img_sticker);
            marketIcon = itemView.findViewById(R.id.img_market);
            layout = itemView.findViewById(R.id.layout_sticker);
        }
    }

    /**
     * Each constant bundles the card background, icon, label string and a view id for one
     * main-screen function. The typeId values 1 to 4 equal the positions bindFunctionItem maps to
     * each constant, though that method compares positions directly and never reads typeId.
     */
    public enum FunctionType {
        F_PIP(1,
                R.drawable.main_function1,
                R.drawable.ic_pip,
                R.string.pip_text,
                R.id.main_function_pip),
        F_EDIT(2,
                R.drawable.main_function2,
                R.drawable.ico_edit,
                R.string.beauty_text,
                R.id.main_function_edit),
        F_ART(3,
                R.drawable.main_function5,
                R.drawable.ico_art,
                R.string.magic_text,
                R.id.main_function_art),
        F_GALLERY(4,
                R.drawable.main_function6,
                R.drawable.ico_gallery,
                R.string.gallery_text,
                R.id.main_function_gallery),
        F_CAMERA(5,
                R.drawable.main_function6,
                R.drawable.ico_camera,
                R.string.camera_text,
                R.id.main_function_camera);

        int typeId;
        int cardBackgroundRes;
        int iconRes;
        int textRes;
        int viewId;

        FunctionType(int id, int cardBackgroundRes, int iconRes, int textRes, int viewId) {
            this.typeId = id;
            this.cardBackgroundRes = cardBackgroundRes;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.viewId = viewId;
        }

        /**
         * Reports cardBackgroundRes under the label "cardBgColor" and leaves viewId out of the
         * string.
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append("FunctionType")
                    .append("{id=")
                    .append(typeId)
                    .append(", cardBgColor=")
                    .append(cardBackgroundRes)
                    .append(", iconRes=")
                    .append(iconRes)
                    .append(", textRes=")
                    .append(textRes)
                    .append("}")
                    .toString();
        }
    }
}
