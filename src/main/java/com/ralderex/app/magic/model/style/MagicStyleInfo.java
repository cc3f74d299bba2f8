/*
 * Style list entry holding a display name, an image uri, showName and two flags. The int passed to
 * the constructor becomes the SerializableInt value, which StyleAdapter reads as the item's view
 * type (2 for a style tile).
 */
package com.ralderex.app.magic.model.style;

import android.text.TextUtils;

import com.ralderex.app.market.adapter.bean.SerializableInt;

public class MagicStyleInfo extends SerializableInt {
    public String name;
    public String uri;
    public int showName;
    public boolean isFakeLocal = false;
    public boolean visible = false;

    public MagicStyleInfo(int styleValue) {
        super(styleValue);
    }

    @Override
    public boolean equals(Object obj) {
        // Objects that are not MagicStyleInfo fall back to the parent comparison. Two infos match
        // only when name and uri are non-empty and equal and showName matches, so entries with an
        // empty name never equal anything; value is not compared.
        if (obj == null || !(obj instanceof MagicStyleInfo)) {
            return super.equals(obj);
        }
        return !TextUtils.isEmpty(name) && name.equals(((MagicStyleInfo) obj).name) && showName == ((MagicStyleInfo) obj).showName && !TextUtils.isEmpty(uri)
                && uri.equals(((MagicStyleInfo) obj).uri);
    }

    @Override
    public String toString() {
        return "MagicStyleInfo{" +
                "name='" + name + '\'' +
                "showName='" + showName + '\'' +
                ", uriStr='" + uri + '\'' +
                ", isFakeLocal=" + isFakeLocal +
                '}';
    }
}
