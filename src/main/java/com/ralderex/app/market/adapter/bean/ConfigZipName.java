/*
 * Carries a config zip's file name and whether that config is built in, and lets it travel through
 * an Android Parcel.
 */
package com.ralderex.app.market.adapter.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigZipName implements Parcelable {

    /**
     * 配置的zip文件名
     */
    public String zipFileName;

    /**
     * 该配置是否是内置的
     */
    public boolean isLocal;

    public int describeContents() {
        return 0;
    }

    public ConfigZipName() {
    }

    /**
     * The name goes in first and the flag as one byte, so the Parcel constructor must read them
     * back in this same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.zipFileName);
        dest.writeByte((byte) (isLocal ? 1 : 0));
    }

    protected ConfigZipName(Parcel in) {
        this.zipFileName = in.readString();
        // Any nonzero byte reads back as true.
        this.isLocal = in.readByte() != 0;
    }

    /**
     * Android calls this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ConfigZipName> CREATOR = new Creator<ConfigZipName>() {
        public ConfigZipName createFromParcel(Parcel source) {
            return new ConfigZipName(source);
        }

        public ConfigZipName[] newArray(int size) {
            return new ConfigZipName[size];
        }
    };
}
