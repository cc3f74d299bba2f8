/*
 * Maps each supported image format to its MediaStore mime string. Offers the fixed sets that the
 * picker uses and tests a mime string against a set.
 */
package com.ralderex.app.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Image types the picker knows by their MediaStore mime type name.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp");

    public final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> ofImage() {
        // Returns a fresh, modifiable EnumSet on each call, so a caller can change it without
        // affecting others.
        return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }

    /**
     * The still images the editors can open; animated GIFs are left out.
     */
    public static Set<MimeType> ofNeedImage() {
        return EnumSet.of(JPEG, PNG, BMP, WEBP);
    }

    /**
     * Case-insensitive linear match. A null set or null mime type gives false rather than
     * throwing.
     */
    public static boolean contains(Set<MimeType> types, String mimeType) {
        if (types == null || mimeType == null) {
            return false;
        }
        for (MimeType type : types) {
            if (type.mimeTypeName.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
