// Stand-in for the sticker library's placed-sticker record handed between screens: a picture path and its placement matrix.
package com.lionmobi.photoedit.sticker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class StickerData implements Parcelable {
    private final String path;
    private final float[] matrixValues;

    private StickerData(Parcel in) {
        path = in.readString();
        matrixValues = in.createFloatArray();
    }

    @Override
    public String toString() {
        return "StickerData{path=" + path + ", matrix=" + Arrays.toString(matrixValues) + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeFloatArray(matrixValues);
    }

    public static final Creator<StickerData> CREATOR = new Creator<StickerData>() {
        @Override
        public StickerData createFromParcel(Parcel in) {
            return new StickerData(in);
        }

        @Override
        public StickerData[] newArray(int size) {
            return new StickerData[size];
        }
    };
}
