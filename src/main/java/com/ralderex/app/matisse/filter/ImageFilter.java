/*
 * Tests picker items against a set of accepted mime types.
 */
package com.ralderex.app.matisse.filter;

import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.internal.entity.Item;

import java.util.Set;

/**
 * Accepts only items whose mime type is in the given set.
 */
public class ImageFilter {

    private final Set<MimeType> acceptedTypes;

    public ImageFilter(Set<MimeType> acceptedTypes) {
        this.acceptedTypes = acceptedTypes;
    }

    public boolean accept(Item item) {
        // A null item, a null type set or a null item mime type all reject the item.
        return item != null && MimeType.contains(acceptedTypes, item.mimeType);
    }
}
