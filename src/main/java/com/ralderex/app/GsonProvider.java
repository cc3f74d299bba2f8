/*
 * Hands out one shared Gson through a singleton; both the provider and its Gson are built lazily
 * on first request.
 */
package com.ralderex.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {
    private static GsonProvider instance;
    private Gson gson;

    private GsonProvider() {
        init();
    }

    private void init() {
    }

    public static GsonProvider getInstance() {
        if (instance == null) {
            instance = new GsonProvider();
        }
        return instance;
    }

    public Gson getGson() {
        if (gson == null) {
            // Dates are written and read only as year-month-day, so the time of day of a Date is
            // dropped when serialized.
            gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        }
        return gson;
    }

}
