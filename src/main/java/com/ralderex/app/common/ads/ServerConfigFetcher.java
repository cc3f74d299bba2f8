/*
 * Asks the server for its configuration in one blocking POST, built from the shared base
 * parameters plus the action, and hands back only the "data" object of an answer whose status code
 * is 0.
 */
package com.ralderex.app.common.ads;

import android.content.Context;

import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.net.ApiClient;
import com.ralderex.app.common.utils.startup.AppInitializer;

import org.json.JSONObject;

import java.util.Map;

/**
 * Fetches the server configuration from the market server (action "photo_config"). Blocks, so it
 * must run off the main thread.
 */
public class ServerConfigFetcher {

    /**
     * Returns the "data" object of a successful answer as JSON text, or null.
     */
    public static String getServerConfigurationFromServer(Context context) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            return null;
        }
        Map<String, String> params = AppInitializer.getInstance().getBaseParam(context);
        params.put("action", "photo_config");
        JSONObject response = ApiClient.doPost("http://market.example/api.php", params);
        if (response == null) {
            return null;
        }
        JSONObject status = response.optJSONObject("status");
        JSONObject data = response.optJSONObject("data");
        // A missing code reads as -1, so an answer without one is refused like an error answer;
        // every failure path returns the same null, so callers cannot tell no network from a bad
        // answer.
        if (status == null || status.optInt("code", -1) != 0 || data == null) {
            return null;
        }
        return data.toString();
    }
}
