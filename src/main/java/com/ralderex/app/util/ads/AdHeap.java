/*
 * A static map from key to list holds the ads, and every method that touches it is static
 * synchronized, so all callers share the class lock. Ads pile up per key; retrieve only peeks at
 * the newest, so the same ad keeps coming back until clearHeap drops the whole list for that key.
 */
package com.ralderex.app.util.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ads kept until a screen shows them, one heap per key. stash and clearHeap without a key work on
 * the photo preview's heap of native ads. Each interstitial heap (InterstitialAd, AdStyle2Key, ...)
 * keeps its ads under its class's simple name, which is also the key AdStyle2Activity is started
 * with.
 */
public class AdHeap {
    /**
     * The default key is the string "AdHeap".
     */
    private static final String KEY = AdHeap.class.getSimpleName();
    /**
     * Guarded by the class lock: only static synchronized methods read or change it.
     */
    private static final Map<String, List<Object>> heaps = new HashMap<>();

    public static void stash(Object ad) {
        stash(KEY, ad);
    }

    public static void clearHeap() {
        clearHeap(KEY);
    }

    public static synchronized void stash(String key, Object ad) {
        // Null ads are ignored, so a stash of null never makes hasAvailableAd true.
        if (ad == null) {
            return;
        }
        List<Object> heap = heaps.get(key);
        if (heap == null) {
            heap = new ArrayList<>();
            heaps.put(key, heap);
        }
        heap.add(ad);
    }

    /**
     * The newest ad under key, left in the heap; null when the heap is empty.
     */
    public static synchronized Object retrieve(String key) {
        List<Object> heap = heaps.get(key);
        // After stash(a) and stash(b) under one key, every retrieve returns b until clearHeap.
        return heap == null || heap.isEmpty() ? null : heap.get(heap.size() - 1);
    }

    public static synchronized boolean hasAvailableAd(String key) {
        return retrieve(key) != null;
    }

    public static synchronized void clearHeap(String key) {
        heaps.remove(key);
    }
}
