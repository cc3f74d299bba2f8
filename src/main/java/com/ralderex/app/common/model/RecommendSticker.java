/*
 * One recommended pack shown as a banner, with its file total and completion flag.
 */
package com.ralderex.app.common.model;

public class RecommendSticker {
    public int id;
    public String banner;
    public int status;
    public String sortImg;
    public String name;
    public int type;
    public boolean complete;
    public int total;
}
