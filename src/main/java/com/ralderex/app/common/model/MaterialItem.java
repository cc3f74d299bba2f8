/*
 * Plain record of one pack file, with public fields and no logic.
 */
package com.ralderex.app.common.model;

/**
 * One file of a sticker or scene pack: img is the file to download, thumbImg its preview.
 */
public class MaterialItem {
    public String thumbImg;
    public String img;
    public String intro;
    public int status;
    public int newFlag;
}
