/*
 * Wraps the one context given at construction and resolves the distribution channel from it on
 * each getChannel call, without caching.
 */
package com.ralderex.app.common.utils;

import android.content.Context;

import com.ralderex.app.lockshow.channel.ChannelUtils;

/**
 * Keeps the application context for code that has none at hand.
 */
public class AppContextHolder {
    private final Context context;

    public AppContextHolder(Context context) {
        this.context = context;
    }

    public String getChannel() {
        return ChannelUtils.getChannel(context);
    }
}
