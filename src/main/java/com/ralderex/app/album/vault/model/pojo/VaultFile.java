/*
 * Stores one hidden media file as a row of the privacy_files table through the ActiveAndroid Model
 * base, keyed by the standard _ID column. Only the annotated fields map to columns; fileId and
 * thumbnailPath are plain fields that the table never stores.
 */
package com.ralderex.app.album.vault.model.pojo;

import android.provider.BaseColumns;

import com.lionmobi.activeandroid.Model;
import com.lionmobi.activeandroid.annotation.Column;
import com.lionmobi.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "privacy_files", id = BaseColumns._ID)
public class VaultFile extends Model implements Serializable {

    @Column(name = "folderId")
    public int folderId;
    @Column(name = "type")
    public int type;
    @Column(name = "displayName")
    public String displayName;
    @Column(name = "sourcePath")
    public String sourcePath;
    @Column(name = "privacyPath")
    public String privacyPath;
    @Column(name = "createTime")
    public Long createTime;
    /**
     * Not a column, so on an object loaded from the table this stays 0 and thumbnailPath stays
     * null until code sets them.
     */
    public long fileId;
    public String thumbnailPath;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String toString() {
        return "VaultFile{" +
                "folderId=" + folderId +
                ", type=" + type +
                ", displayName='" + displayName + '\'' +
                ", sourcePath='" + sourcePath + '\'' +
                ", privacyPath='" + privacyPath + '\'' +
                ", createTime=" + createTime +
                ", fileId=" + fileId +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                '}';
    }
}
