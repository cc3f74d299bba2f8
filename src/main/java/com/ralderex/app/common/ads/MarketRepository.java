/*
 * Fetches the sticker, filter, PIP and material catalogues from one market endpoint, parses their
 * JSON into model objects, and keeps copies in shared preferences so later reads can work from the
 * cache. Every request starts from AppInitializer's base parameters and differs by its "action"
 * value. Versions move in a fixed order. getMarketVersion saves the server's version as
 * server_market_version, and a later successful catalogue fetch copies it into
 * current_sticker_version or current_filter_market_version, which the next version check sends
 * back. The string-parsing methods rebuild the same models from cached JSON, and isComplete checks
 * downloaded sticker folders on disk.
 */
package com.ralderex.app.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.model.MarketCategory;
import com.ralderex.app.common.model.MaterialCategory;
import com.ralderex.app.common.model.MaterialItem;
import com.ralderex.app.common.model.RecommendSticker;
import com.ralderex.app.common.model.StickerGroup;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.common.utils.startup.AppInitializer;
import com.ralderex.app.common.utils.net.CategoryCallback;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the context, and every call builds a fresh parameter map, so no results
 * carry over between calls.
 */
public class MarketRepository {
    /**
     * Used for network checks, preference access and file paths, and never reassigned after
     * construction.
     */
    private Context context;

    public MarketRepository(Context context) {
        // Keeping the application context rather than the one passed in means this object does not
        // hold on to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Posts a photo_version request with the stored current_sticker_version as data_ver and
     * returns data.ver from the reply as an int. It returns -1 when the post gives null, the field
     * is missing or the value is not a number.
     */
    public int getMarketVersion() {
        int version = -1;
        Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
        SharedPreferences localStatShared = PreferenceUtils.getLocalStatShared(this.context);
        // Defaults to "0" until a catalogue fetch has stored a version.
        String currentVersion = localStatShared.getString("current_sticker_version", "0");
        baseParam.put("action", "photo_version");
        baseParam.put("data_ver", currentVersion);
        // A null reply skips parsing, returns -1 and leaves both stored versions as they were.
        JSONObject response = ApiClient.doPost("http://market.example/api.php", baseParam);
        if (response != null) {
            try {
                String serverVersion = response.getJSONObject("data").getString("ver");
                // Parsing comes before saving, so a non-numeric ver such as "abc" throws here,
                // keeps version at -1 and stores nothing. The save below uses commit, which writes
                // before returning, so a catalogue fetch that runs next can read the new value.
                version = Integer.valueOf(serverVersion).intValue();
                localStatShared.edit().putString("server_market_version", serverVersion).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Blocking variant of the sticker catalogue fetch. It returns true only when the reply's data
     * array has at least one entry, after caching that array and copying the version. It returns
     * false when offline, when the array is empty, or when anything throws, including a null reply
     * from doPost, which fails at getJSONArray and lands in the catch.
     */
    public boolean getMarketCategory(SharedPreferences sharedPreferences) {
        if (!NetworkUtils.isNetworkConnected(this.context)) {
            return false;
        }
        Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
        baseParam.put("action", "photo_sort");
        baseParam.put("test", "0");
        String language = baseParam.get("language");
        String inAppLanguage = AnalyticsUtils.getInAppLanguage(this.context);
        try {
            JSONArray data = ApiClient.doPost("http://market.example/api.php", baseParam).getJSONArray("data");
            if (data.length() > 0) {
                // The cache key holds the in-app language, so each language has its own cached
                // catalogue and a language switch reads a different entry.
                PreferenceUtils.getLocalStickerDataShared(this.context).edit().putString("market_data_" + inAppLanguage, data.toString()).apply();
                // The version is read from the preferences passed in. getMarketVersion writes
                // server_market_version into the local-stat preferences, so the copied value
                // matches the fetched data when those are the preferences given.
                String serverVersion = sharedPreferences.getString("server_market_version", "0");
                sharedPreferences.edit().putString("current_sticker_version", serverVersion).apply();
                AnalyticsUtils.buildStickerNames(this.context, data);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Callback variant of the sticker catalogue fetch. Offline it reports 999 at once; otherwise
     * the reply is parsed into a map keyed by category type, cached, and delivered through
     * onSuccess. A non-zero status code reports 10, any parsing exception reports 998, and
     * transport failures pass the client's own code and message through unchanged.
     */
    public void getMarketCategory(String tag, final ResultCallback<Map<Integer, MarketCategory>> resultCallback) {
        if (NetworkUtils.isNetworkConnected(this.context)) {
            Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
            baseParam.put("action", "photo_sort");
            String language = baseParam.get("language");
            final String inAppLanguage = AnalyticsUtils.getInAppLanguage(this.context);
            Log.d("market_debug", "languageCheck-2: lanCOde:" + inAppLanguage + " - " + language);
            ApiClient.doSyncPost("http://market.example/api.php", baseParam, tag, new ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Status code 0 is the only success; any other code goes to the code-10
                        // failure below.
                        if (response.getJSONObject("status").getInt("code") == 0) {
                            JSONArray stickerNames = new JSONArray();
                            Map<Integer, MarketCategory> categoryMap = new HashMap<>();
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject categoryJson = data.getJSONObject(i);
                                MarketCategory marketCategory = new MarketCategory();
                                // The type becomes the map key, so when two entries share a type
                                // the later one replaces the earlier in the result.
                                marketCategory.type = categoryJson.getInt("type");
                                JSONObject dataList = categoryJson.getJSONObject("data_list");
                                JSONArray imgList = dataList.getJSONArray("img_list");
                                List<RecommendSticker> recommendStickers = new ArrayList<>();
                                for (int stickerIndex = 0; stickerIndex < imgList.length(); stickerIndex++) {
                                    JSONObject stickerJson = imgList.getJSONObject(stickerIndex);
                                    RecommendSticker recommendSticker = new RecommendSticker();
                                    recommendSticker.id = stickerJson.getInt("sid");
                                    recommendSticker.banner = stickerJson.getString("banner");
                                    // Recommended stickers always get status 0 here rather than a
                                    // value from the reply.
                                    recommendSticker.status = 0;
                                    recommendSticker.sortImg = stickerJson.getString("sort_img");
                                    recommendSticker.name = stickerJson.getString("name");
                                    recommendSticker.type = marketCategory.type;
                                    // With a file count of 0, the sticker counts as complete only
                                    // when its folder exists and is empty. getRecommendSticker
                                    // later recomputes this against the real total.
                                    recommendSticker.complete = MarketRepository.isComplete(MarketRepository.this.context, recommendSticker.id, 0);
                                    recommendStickers.add(recommendSticker);
                                }
                                JSONArray categoryList = dataList.getJSONArray("category_list");
                                List<StickerGroup> groups = new ArrayList<>();
                                for (int groupIndex = 0; groupIndex < categoryList.length(); groupIndex++) {
                                    JSONObject groupJson = categoryList.getJSONObject(groupIndex);
                                    StickerGroup stickerGroup = new StickerGroup();
                                    stickerGroup.name = groupJson.getString("category_name");
                                    JSONArray categoryData = groupJson.getJSONArray("category_data");
                                    List<StickerItem> items = new ArrayList<>();
                                    for (int itemIndex = 0; itemIndex < categoryData.length(); itemIndex++) {
                                        JSONObject itemJson = categoryData.getJSONObject(itemIndex);
                                        StickerItem stickerItem = new StickerItem();
                                        stickerItem.id = itemJson.getInt("sid");
                                        stickerItem.name = itemJson.getString("name");
                                        stickerItem.iconUrl = itemJson.getString("sort_img");
                                        stickerItem.afterImg = itemJson.getString("after_img");
                                        stickerItem.status = itemJson.getInt("status");
                                        stickerItem.total = itemJson.getInt("total");
                                        // Marked downloaded only when the sticker folder holds
                                        // exactly total entries. For example, with total 8 and 8
                                        // files present it is true, while 7 or 9 files give false.
                                        stickerItem.downloaded = MarketRepository.isComplete(MarketRepository.this.context, stickerItem.id, stickerItem.total);
                                        items.add(stickerItem);
                                        // The sid and name of every item, across all types and
                                        // groups, go into one flat array that is cached below next
                                        // to the catalogue.
                                        JSONObject nameJson = new JSONObject();
                                        nameJson.put("id", itemJson.getInt("sid"));
                                        nameJson.put("name", itemJson.getString("name"));
                                        stickerNames.put(nameJson);
                                    }
                                    stickerGroup.items = items;
                                    groups.add(stickerGroup);
                                }
                                marketCategory.recommendStickers = recommendStickers;
                                marketCategory.groups = groups;
                                categoryMap.put(Integer.valueOf(marketCategory.type), marketCategory);
                            }
                            // Caching runs only after the whole reply has parsed, so a reply that
                            // throws midway leaves the previous cache and version untouched.
                            SharedPreferences localStatShared = PreferenceUtils.getLocalStatShared(MarketRepository.this.context);
                            String serverVersion = localStatShared.getString("server_market_version", "0");
                            // Copying server_market_version marks the cached catalogue as matching
                            // that version, which the next getMarketVersion call sends back as
                            // data_ver.
                            localStatShared.edit().putString("current_sticker_version", serverVersion).apply();
                            // The raw data array is stored rather than the parsed map;
                            // getMarketCategory(String) rebuilds the map from it on later reads.
                            PreferenceUtils.getLocalStickerDataShared(MarketRepository.this.context).edit().putString("market_data_" + inAppLanguage, data.toString()).apply();
                            PreferenceUtils.getLocalStickerDataShared(MarketRepository.this.context).edit().putString("market_sticker_names_" + inAppLanguage, stickerNames.toString()).apply();
                            resultCallback.onSuccess(categoryMap);
                            return;
                        }
                        resultCallback.onFailure(10, "net work error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultCallback.onFailure(998, "data error");
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    resultCallback.onFailure(code, message);
                }
            });
            return;
        }
        resultCallback.onFailure(999, "net work error");
    }

    /**
     * Fetches the filter catalogue with action photo_sort_special and keeps only the entry whose
     * market_type is 2. Error codes follow the sticker fetch: 999 offline, 10 for a non-zero
     * status, 998 for a parse error, and the client's own code for transport failures. On success,
     * commit writes both the cache and the version before onSuccess runs.
     */
    public void getFilterMarketCategory(String tag, final ResultCallback<FilterMarketResponse> resultCallback) {
        if (NetworkUtils.isNetworkConnected(this.context)) {
            Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
            baseParam.put("action", "photo_sort_special");
            ApiClient.doSyncPost("http://market.example/api.php", baseParam, tag, new ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getJSONObject("status").getInt("code") == 0) {
                            FilterMarketResponse filterMarketResponse = new FilterMarketResponse();
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject marketJson = data.getJSONObject(i);
                                // Entries with other market types are skipped;
                                // getPIPMarketCategory reads type 3 from the same reply.
                                if (2 == marketJson.getInt("market_type")) {
                                    JSONArray mainCategories = marketJson.getJSONArray("main_category");
                                    // A new list is created for each matching entry, so when
                                    // several entries have type 2 only the last one's categories
                                    // remain. With no match, this loop never sets categories.
                                    filterMarketResponse.categories = new ArrayList<>();
                                    for (int categoryIndex = 0; categoryIndex < mainCategories.length(); categoryIndex++) {
                                        JSONObject categoryJson = mainCategories.getJSONObject(categoryIndex);
                                        FilterCategory filterCategory = new FilterCategory();
                                        filterCategory.name = categoryJson.getString("main_category_name");
                                        filterCategory.weight = categoryJson.getInt("main_weight");
                                        JSONArray categoryList = categoryJson.getJSONArray("category_list");
                                        filterCategory.items = new ArrayList<>();
                                        for (int itemIndex = 0; itemIndex < categoryList.length(); itemIndex++) {
                                            FilterItem filterItem = new FilterItem();
                                            JSONObject itemJson = categoryList.getJSONObject(itemIndex);
                                            filterItem.name = itemJson.getString("type_name");
                                            filterItem.coverUrl = itemJson.getString("thum_img");
                                            filterItem.lqImg1 = itemJson.getString("lq_img1");
                                            filterItem.lqImg2 = itemJson.getString("lq_img2");
                                            filterItem.hqImg1 = itemJson.getString("hq_img1");
                                            filterItem.hqImg2 = itemJson.getString("hq_img2");
                                            filterItem.filterFile = itemJson.getString("filter_file");
                                            filterItem.descUrl = itemJson.getString("description_file");
                                            filterItem.weight = itemJson.getInt("weight");
                                            filterCategory.items.add(filterItem);
                                        }
                                        filterMarketResponse.categories.add(filterCategory);
                                    }
                                }
                            }
                            if (filterMarketResponse != null) {
                                SharedPreferences localStatShared = PreferenceUtils.getLocalStatShared(MarketRepository.this.context);
                                String serverVersion = localStatShared.getString("server_market_version", "0");
                                localStatShared.edit().putString("current_filter_market_version", serverVersion).commit();
                                // The whole data array is stored, every market type included, so
                                // getFilterMarketCategory(String) has to filter for type 2 again
                                // when it reads this cache.
                                localStatShared.edit().putString("filter_market_data", data.toString()).commit();
                                resultCallback.onSuccess(filterMarketResponse);
                                return;
                            }
                            resultCallback.onFailure(998, "data error");
                            return;
                        }
                        resultCallback.onFailure(10, "net work error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultCallback.onFailure(998, "data error");
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    resultCallback.onFailure(code, message);
                }
            });
            return;
        }
        resultCallback.onFailure(999, "net work error");
    }

    /**
     * Blocking variant that only refreshes the cache. When online and the data array is non-empty,
     * it writes filter_market_data and current_filter_market_version and reports nothing back. A
     * null reply or any JSON error is printed and swallowed, and the earlier cache stays as it
     * was.
     */
    public void getFilterMarketCategory(SharedPreferences sharedPreferences) {
        if (NetworkUtils.isNetworkConnected(this.context)) {
            Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
            baseParam.put("action", "photo_sort_special");
            try {
                JSONArray data = ApiClient.doPost("http://market.example/api.php", baseParam).getJSONArray("data");
                if (data.length() > 0) {
                    sharedPreferences.edit().putString("filter_market_data", data.toString()).commit();
                    // The version source and both targets are the preferences passed in, unlike
                    // the callback variant, which always uses the local-stat preferences.
                    sharedPreferences.edit().putString("current_filter_market_version", sharedPreferences.getString("server_market_version", "0")).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a full material response string into a category with banner, status and an ordered
     * item list. That is the shape cached under stickerSubCategory plus the sid, and the string
     * requestSceneMaterialCategory hands to its callback. It reads the same fields as
     * parseAndDeliverMaterialCategory but returns the result instead of calling back.
     */
    public MaterialCategory parseMaterialCategoryData(String data) {
        MaterialCategory materialCategory = new MaterialCategory();
        try {
            JSONObject dataJson = new JSONObject(data).getJSONObject("data");
            materialCategory.banner = dataJson.getString("banner");
            materialCategory.status = dataJson.getInt("status");
            JSONArray dataList = dataJson.getJSONArray("data_list");
            List<MaterialItem> items = new ArrayList<>();
            for (int i = 0; i < dataList.length(); i++) {
                MaterialItem materialItem = new MaterialItem();
                JSONObject itemJson = dataList.getJSONObject(i);
                materialItem.thumbImg = itemJson.getString("thum_img");
                materialItem.img = itemJson.getString("img");
                materialItem.status = itemJson.getInt("status");
                materialItem.newFlag = itemJson.getInt("new");
                materialItem.intro = itemJson.getString("intro");
                items.add(materialItem);
            }
            materialCategory.items = items;
            return materialCategory;
        } catch (Exception ignored) {
            // Data that is malformed or lacks a field gives no category rather than a half-filled one.
            return null;
        }
    }

    /**
     * Loads the material list for one sticker id, with the cached reply as fallback. Offline, the
     * cache for that sid is parsed and delivered, and no cache or an unparseable one gives 999.
     * Online, a status-0 reply is cached and delivered, a non-zero status gives 10 and a parse
     * error gives 998. A transport failure also tries the cache before passing the client's code
     * on.
     */
    public void getMaterialCategory(final int sid, int recommend, String tag, final ResultCallback<MaterialCategory> resultCallback) {
        if (!NetworkUtils.isNetworkConnected(this.context)) {
            // Offline: fall back to the cached response for this sticker id
            try {
                String cached = PreferenceUtils.getLocalStatShared(this.context).getString("stickerSubCategory" + sid, "");
                // An empty string is the default for a missing key, so it means no reply has been
                // cached for this sid yet.
                if (!"".equals(cached)) {
                    parseAndDeliverMaterialCategory(new JSONObject(cached), resultCallback);
                    return;
                }
                resultCallback.onFailure(999, "net work error");
                return;
            } catch (Exception ignored) {
                resultCallback.onFailure(999, "net work error");
                return;
            }
        }
        Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
        baseParam.put("action", "photo_material");
        baseParam.put("test", "0");
        baseParam.put("sid", String.valueOf(sid));
        baseParam.put("recomment", String.valueOf(recommend));
        ApiClient.doSyncPost("http://market.example/api.php", baseParam, tag, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getJSONObject("status").getInt("code") == 0) {
                        // Only a good reply replaces the cached one that the offline path reads.
                        PreferenceUtils.getLocalStatShared(MarketRepository.this.context).edit().putString("stickerSubCategory" + sid, response.toString()).commit();
                        // The cache is written before parsing, so a status-0 reply is stored even
                        // when its body then fails to parse here and reports 998.
                        MarketRepository.this.parseAndDeliverMaterialCategory(response, resultCallback);
                    } else {
                        resultCallback.onFailure(10, "net work error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCallback.onFailure(998, "data error");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // The original code is kept either way. The message gets "js is null::" in front
                // when nothing is cached and "exception::" when the cached text is not valid JSON,
                // which lets callers tell the two cases apart.
                try {
                    String cached = PreferenceUtils.getLocalStatShared(MarketRepository.this.context).getString("stickerSubCategory" + sid, "");
                    if (!"".equals(cached)) {
                        MarketRepository.this.parseAndDeliverMaterialCategory(new JSONObject(cached), resultCallback);
                        return;
                    }
                    resultCallback.onFailure(code, "js is null::" + message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onFailure(code, "exception::" + message);
                }
            }
        });
    }

    /**
     * Builds a MaterialCategory from the response's data object and hands it to the callback. A
     * missing field throws JSONException before onSuccess is reached, and each caller turns that
     * into its own failure code. Because the callback runs inside this method, an exception thrown
     * by the caller's onSuccess reaches the same catch blocks.
     */
    private void parseAndDeliverMaterialCategory(JSONObject response, ResultCallback<MaterialCategory> resultCallback) throws JSONException {
        MaterialCategory materialCategory = new MaterialCategory();
        JSONObject dataJson = response.getJSONObject("data");
        materialCategory.banner = dataJson.getString("banner");
        materialCategory.status = dataJson.getInt("status");
        JSONArray dataList = dataJson.getJSONArray("data_list");
        List<MaterialItem> items = new ArrayList<>();
        for (int i = 0; i < dataList.length(); i++) {
            MaterialItem materialItem = new MaterialItem();
            JSONObject itemJson = dataList.getJSONObject(i);
            materialItem.thumbImg = itemJson.getString("thum_img");
            materialItem.img = itemJson.getString("img");
            materialItem.status = itemJson.getInt("status");
            materialItem.newFlag = itemJson.getInt("new");
            materialItem.intro = itemJson.getString("intro");
            items.add(materialItem);
        }
        materialCategory.items = items;
        resultCallback.onSuccess(materialCategory);
    }

    /**
     * Same request and parsing as the filter catalogue, but it keeps the entry with market_type 3
     * and accepts a null callback; the fetch and cache writes still happen then. It writes the
     * same filter_market_data and current_filter_market_version keys as the filter fetch, so
     * whichever of the two finishes last sets them.
     */
    public void getPIPMarketCategory(String tag, final ResultCallback<FilterMarketResponse> resultCallback) {
        if (NetworkUtils.isNetworkConnected(this.context)) {
            Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
            baseParam.put("action", "photo_sort_special");
            ApiClient.doSyncPost("http://market.example/api.php", baseParam, tag, new ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getJSONObject("status").getInt("code") == 0) {
                            FilterMarketResponse filterMarketResponse = new FilterMarketResponse();
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject marketJson = data.getJSONObject(i);
                                // Only type 3 entries are read; as in the filter fetch, the
                                // categories list is recreated per match, so the last matching
                                // entry wins.
                                if (3 == marketJson.getInt("market_type")) {
                                    JSONArray mainCategories = marketJson.getJSONArray("main_category");
                                    filterMarketResponse.categories = new ArrayList<>();
                                    for (int categoryIndex = 0; categoryIndex < mainCategories.length(); categoryIndex++) {
                                        JSONObject categoryJson = mainCategories.getJSONObject(categoryIndex);
                                        FilterCategory filterCategory = new FilterCategory();
                                        filterCategory.name = categoryJson.getString("main_category_name");
                                        filterCategory.weight = categoryJson.getInt("main_weight");
                                        JSONArray categoryList = categoryJson.getJSONArray("category_list");
                                        filterCategory.items = new ArrayList<>();
                                        for (int itemIndex = 0; itemIndex < categoryList.length(); itemIndex++) {
                                            FilterItem filterItem = new FilterItem();
                                            JSONObject itemJson = categoryList.getJSONObject(itemIndex);
                                            filterItem.name = itemJson.getString("type_name");
                                            filterItem.coverUrl = itemJson.getString("thum_img");
                                            filterItem.lqImg1 = itemJson.getString("lq_img1");
                                            filterItem.lqImg2 = itemJson.getString("lq_img2");
                                            filterItem.hqImg1 = itemJson.getString("hq_img1");
                                            filterItem.hqImg2 = itemJson.getString("hq_img2");
                                            filterItem.filterFile = itemJson.getString("filter_file");
                                            filterItem.descUrl = itemJson.getString("description_file");
                                            filterItem.weight = itemJson.getInt("weight");
                                            filterCategory.items.add(filterItem);
                                        }
                                        filterMarketResponse.categories.add(filterCategory);
                                    }
                                }
                            }
                            if (filterMarketResponse != null) {
                                SharedPreferences localStatShared = PreferenceUtils.getLocalStatShared(MarketRepository.this.context);
                                String serverVersion = localStatShared.getString("server_market_version", "0");
                                localStatShared.edit().putString("current_filter_market_version", serverVersion).commit();
                                // The full data array is cached here too, so reading this cache
                                // back through getFilterMarketCategory(String) yields the type-2
                                // filters, not these type-3 ones.
                                localStatShared.edit().putString("filter_market_data", data.toString()).commit();
                                if (resultCallback != null) {
                                    resultCallback.onSuccess(filterMarketResponse);
                                }
                                return;
                            }
                            if (resultCallback != null) {
                                resultCallback.onFailure(998, "data error");
                            }
                            return;
                        }
                        if (resultCallback != null) {
                            resultCallback.onFailure(10, "net work error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (resultCallback != null) {
                            resultCallback.onFailure(998, "data error");
                        }
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (resultCallback != null) {
                        resultCallback.onFailure(code, message);
                    }
                }
            });
            return;
        }
        if (resultCallback != null) {
            resultCallback.onFailure(999, "net work error");
        }
    }

    /**
     * Builds the folder path from the sticker files directory, a separator, and "sticker_id"
     * followed by the id, so id 12 gives a path ending in sticker_id12. It returns true only when
     * that folder exists and holds exactly fileCount entries. File.list counts files and
     * subfolders alike, and both fewer and more entries give false.
     */
    public static boolean isComplete(Context context, int stickerId, int fileCount) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(MediaFileUtils.getFilesDirForSticker(context)).append(File.separator).append("sticker_id").append(stickerId);
        File file = new File(stringBuffer.toString());
        return file.exists() && file.list().length == fileCount;
    }

    /**
     * A filter file counts as present only when it exists under the filter files directory and is
     * non-empty, so a zero-length file reads as missing.
     */
    public static boolean isFilterComplete(Context context, String fileName) {
        File file = new File(FileUtils.getFilesDirForFilterFile(context) + File.separator + fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Rebuilds the type-keyed sticker catalogue from a cached data array string, parsing the same
     * fields as the callback fetch and checking each sticker's download state on disk. Empty or
     * null input returns null. A parse error returns only the categories completed before the
     * failure, possibly none. Unlike the callback fetch, it does not rebuild or cache the sticker
     * name list.
     */
    public Map<Integer, MarketCategory> getMarketCategory(String data) {
        Map<Integer, MarketCategory> categoryMap;
        if (TextUtils.isEmpty(data)) {
            categoryMap = null;
        } else {
            categoryMap = new HashMap<>();
            try {
                JSONArray dataArray = new JSONArray(data);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject categoryJson = dataArray.getJSONObject(i);
                    MarketCategory marketCategory = new MarketCategory();
                    marketCategory.type = categoryJson.getInt("type");
                    JSONObject dataList = categoryJson.getJSONObject("data_list");
                    JSONArray imgList = dataList.getJSONArray("img_list");
                    List<RecommendSticker> recommendStickers = new ArrayList<>();
                    for (int stickerIndex = 0; stickerIndex < imgList.length(); stickerIndex++) {
                        JSONObject stickerJson = imgList.getJSONObject(stickerIndex);
                        RecommendSticker recommendSticker = new RecommendSticker();
                        recommendSticker.id = stickerJson.getInt("sid");
                        recommendSticker.banner = stickerJson.getString("banner");
                        recommendSticker.status = 0;
                        recommendSticker.sortImg = stickerJson.getString("sort_img");
                        recommendSticker.name = stickerJson.getString("name");
                        recommendSticker.type = marketCategory.type;
                        // Same zero-count check as the fetch; getRecommendSticker replaces it
                        // using the sticker's real total.
                        recommendSticker.complete = isComplete(this.context, recommendSticker.id, 0);
                        recommendStickers.add(recommendSticker);
                    }
                    JSONArray categoryList = dataList.getJSONArray("category_list");
                    List<StickerGroup> groups = new ArrayList<>();
                    for (int groupIndex = 0; groupIndex < categoryList.length(); groupIndex++) {
                        JSONObject groupJson = categoryList.getJSONObject(groupIndex);
                        StickerGroup stickerGroup = new StickerGroup();
                        stickerGroup.name = groupJson.getString("category_name");
                        JSONArray categoryData = groupJson.getJSONArray("category_data");
                        List<StickerItem> items = new ArrayList<>();
                        for (int itemIndex = 0; itemIndex < categoryData.length(); itemIndex++) {
                            JSONObject itemJson = categoryData.getJSONObject(itemIndex);
                            StickerItem stickerItem = new StickerItem();
                            stickerItem.id = itemJson.getInt("sid");
                            stickerItem.name = itemJson.getString("name");
                            stickerItem.iconUrl = itemJson.getString("sort_img");
                            stickerItem.afterImg = itemJson.getString("after_img");
                            stickerItem.status = itemJson.getInt("status");
                            stickerItem.total = itemJson.getInt("total");
                            stickerItem.downloaded = isComplete(this.context, stickerItem.id, stickerItem.total);
                            items.add(stickerItem);
                        }
                        stickerGroup.items = items;
                        groups.add(stickerGroup);
                    }
                    marketCategory.recommendStickers = recommendStickers;
                    marketCategory.groups = groups;
                    categoryMap.put(Integer.valueOf(marketCategory.type), marketCategory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return categoryMap;
    }

    /**
     * Rebuilds the filter catalogue from the cached filter_market_data string, keeping only the
     * market_type 2 entry. Empty or null input returns null. A parse error returns the response as
     * built so far, so categories may hold fewer entries than the cache does.
     */
    public FilterMarketResponse getFilterMarketCategory(String data) {
        FilterMarketResponse filterMarketResponse;
        if (TextUtils.isEmpty(data)) {
            filterMarketResponse = null;
        } else {
            filterMarketResponse = new FilterMarketResponse();
            try {
                JSONArray dataArray = new JSONArray(data);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject marketJson = dataArray.getJSONObject(i);
                    if (2 == marketJson.getInt("market_type")) {
                        JSONArray mainCategories = marketJson.getJSONArray("main_category");
                        filterMarketResponse.categories = new ArrayList<>();
                        for (int categoryIndex = 0; categoryIndex < mainCategories.length(); categoryIndex++) {
                            JSONObject categoryJson = mainCategories.getJSONObject(categoryIndex);
                            FilterCategory filterCategory = new FilterCategory();
                            filterCategory.name = categoryJson.getString("main_category_name");
                            filterCategory.weight = categoryJson.getInt("main_weight");
                            JSONArray categoryList = categoryJson.getJSONArray("category_list");
                            filterCategory.items = new ArrayList<>();
                            for (int itemIndex = 0; itemIndex < categoryList.length(); itemIndex++) {
                                FilterItem filterItem = new FilterItem();
                                JSONObject itemJson = categoryList.getJSONObject(itemIndex);
                                filterItem.name = itemJson.getString("type_name");
                                filterItem.coverUrl = itemJson.getString("thum_img");
                                filterItem.lqImg1 = itemJson.getString("lq_img1");
                                filterItem.lqImg2 = itemJson.getString("lq_img2");
                                filterItem.hqImg1 = itemJson.getString("hq_img1");
                                filterItem.hqImg2 = itemJson.getString("hq_img2");
                                filterItem.filterFile = itemJson.getString("filter_file");
                                filterItem.descUrl = itemJson.getString("description_file");
                                filterItem.weight = itemJson.getInt("weight");
                                filterCategory.items.add(filterItem);
                            }
                            filterMarketResponse.categories.add(filterCategory);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filterMarketResponse;
    }

    /**
     * Gathers every category's recommended stickers from the cached catalogue for the current
     * language, then fills each one's total and rechecks its download state. With no cache, or one
     * that yields no categories, the result is an empty list, never null. Categories come out of a
     * HashMap, so the order of stickers from different types is not fixed.
     */
    public List<RecommendSticker> getRecommendSticker() {
        List<RecommendSticker> stickers = new ArrayList<>();
        Map<Integer, MarketCategory> marketCategory = getMarketCategory(PreferenceUtils.getLocalStickerDataShared(this.context).getString("market_data_" + AnalyticsUtils.getInAppLanguage(this.context), ""));
        if (marketCategory != null && marketCategory.size() > 0) {
            for (Integer type : marketCategory.keySet()) {
                MarketCategory category = marketCategory.get(type);
                if (category.recommendStickers != null) {
                    stickers.addAll(category.recommendStickers);
                }
            }
            // Totals have to be filled before the loop below. For example, a recommended sid 12
            // that matches a type-1 item with total 8 gets total 8, and complete is then true only
            // when sticker_id12 holds 8 entries.
            rebuildMarketRecommendCategory(stickers);
            for (int i = 0; i < stickers.size(); i++) {
                RecommendSticker recommendSticker = stickers.get(i);
                recommendSticker.complete = isComplete(this.context, recommendSticker.id, recommendSticker.total);
            }
        }
        return stickers;
    }

    /**
     * Copies total into each recommended sticker from the type-1 sticker item with the same id,
     * using the first match; stickers with no match keep the total they had. The list is changed
     * in place and also returned. The cached catalogue is parsed again on each call, which means
     * another preference read and another folder check per sticker.
     */
    public List<RecommendSticker> rebuildMarketRecommendCategory(List<RecommendSticker> list) {
        List<StickerItem> subCategoryData = initMarketSubCategoryData();
        for (RecommendSticker recommendSticker : list) {
            for (StickerItem stickerItem : subCategoryData) {
                if (recommendSticker.id == stickerItem.id) {
                    recommendSticker.total = stickerItem.total;
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Flattens every group's items from the cached category whose type is 1. No cache, no such
     * type, or a parse failure before that type is reached gives an empty list.
     */
    public List<StickerItem> initMarketSubCategoryData() {
        MarketCategory marketCategory;
        List<StickerItem> items = new ArrayList<>();
        Map<Integer, MarketCategory> categoryMap = getMarketCategory(PreferenceUtils.getLocalStickerDataShared(this.context).getString("market_data_" + AnalyticsUtils.getInAppLanguage(this.context), ""));
        // The assignment inside the condition runs only after the null and size checks pass, so
        // get is never called on a null map.
        if (categoryMap != null && categoryMap.size() > 0 && (marketCategory = categoryMap.get(1)) != null) {
            for (StickerGroup stickerGroup : marketCategory.groups) {
                items.addAll(stickerGroup.items);
            }
        }
        return items;
    }

    /**
     * Works like initMarketSubCategoryData but reads the category whose type is 4.
     */
    public List<StickerItem> getSceneSubCategoryData() {
        MarketCategory marketCategory;
        List<StickerItem> items = new ArrayList<>();
        Map<Integer, MarketCategory> categoryMap = getMarketCategory(PreferenceUtils.getLocalStickerDataShared(this.context).getString("market_data_" + AnalyticsUtils.getInAppLanguage(this.context), ""));
        if (categoryMap != null && categoryMap.size() > 0 && (marketCategory = categoryMap.get(4)) != null) {
            for (StickerGroup stickerGroup : marketCategory.groups) {
                items.addAll(stickerGroup.items);
            }
        }
        return items;
    }

    /**
     * Requests one sticker's material list with recommend fixed to 0, without a network check and
     * without touching the cache. On status 0 the callback receives the sid and the raw response
     * string, which parseMaterialCategoryData can turn into a category. A non-zero status, a parse
     * error or a transport failure all call onFail with the sid and an empty message, so the cause
     * is not passed on.
     */
    public void requestSceneMaterialCategory(final int sid, String tag, final CategoryCallback categoryCallback) {
        Map<String, String> baseParam = AppInitializer.getInstance().getBaseParam(this.context);
        baseParam.put("action", "photo_material");
        baseParam.put("test", "0");
        baseParam.put("sid", String.valueOf(sid));
        baseParam.put("recomment", "0");
        ApiClient.doSyncPost("http://market.example/api.php", baseParam, tag, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getJSONObject("status").getInt("code") == 0) {
                        categoryCallback.onSuccess(sid, response.toString());
                    } else {
                        categoryCallback.onFail(sid, "");
                    }
                } catch (Exception ignored) {
                    categoryCallback.onFail(sid, "");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                categoryCallback.onFail(sid, "");
            }
        });
    }
}
