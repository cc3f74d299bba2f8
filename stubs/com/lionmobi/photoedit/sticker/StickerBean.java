// Stand-in for the sticker library's sticker bean: one sticker picture, its group and how it is used.
package com.lionmobi.photoedit.sticker;

import android.os.Parcel;
import android.os.Parcelable;

public class StickerBean implements Parcelable {
    final String group;
    String name;
    String path;
    int srcType;
    int useType;
    String category;
    String intro;

    /** group: the folder or scene the sticker belongs to. */
    public StickerBean(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSrcType() {
        return srcType;
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public void setUseType(int useType) {
        this.useType = useType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    @Override
    public String toString() {
        return "StickerBean{group=" + group + ", name=" + name + ", path=" + path + ", srcType=" + srcType
                + ", useType=" + useType + ", category=" + category + ", intro=" + intro + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(group);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(srcType);
        dest.writeInt(useType);
        dest.writeString(category);
        dest.writeString(intro);
    }

    public static final Creator<StickerBean> CREATOR = new Creator<StickerBean>() {
        @Override
        public StickerBean createFromParcel(Parcel in) {
            StickerBean bean = new StickerBean(in.readString());
            bean.name = in.readString();
            bean.path = in.readString();
            bean.srcType = in.readInt();
            bean.useType = in.readInt();
            bean.category = in.readString();
            bean.intro = in.readString();
            return bean;
        }

        @Override
        public StickerBean[] newArray(int size) {
            return new StickerBean[size];
        }
    };
}
