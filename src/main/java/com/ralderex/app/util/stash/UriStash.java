/*
 * A single static slot; volatile makes a Uri stashed on one thread visible to retrieve on another.
 * Each stash replaces the previous Uri, and stashing null empties the slot.
 */
package com.ralderex.app.util.stash;

import android.net.Uri;

/**
 * Holds the image being edited while the editor opens another screen (market, PIP, retouch),
 * so that screen can hand the image back in its result ("beauty_input_uri").
 */
public class UriStash {
    private static volatile Uri stashed;

    public static void stash(Uri uri) {
        stashed = uri;
    }

    /** The last stashed image, or null. It stays stashed for later calls. */
    public static Uri retrieve() {
        return stashed;
    }
}
