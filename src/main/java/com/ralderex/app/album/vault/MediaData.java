/*
 * Serializable holder for one selectable media item: its path, url, type, group tag and checked
 * state. toString uses shortened labels for logging.
 */
package com.ralderex.app.album.vault;

import java.io.Serializable;

public class MediaData implements Serializable {
    public boolean isChecked;
    public String mediaPath;
    public int mediaType;
    public String mediaUrl;
    public String groupTag;

    public MediaData(int type) {
        this.mediaType = type;
    }

    public MediaData() {
    }

    public String toString() {
        return "MediaData{mediaType=" + this.mediaType + ", mUrl='" + this.mediaUrl + '\'' + ", isCheck=" + this.isChecked + ", mPath='" + this.mediaPath + '\'' + ", mGroupTag='" + this.groupTag + '\'' + '}';
    }
}
