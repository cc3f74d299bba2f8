/*
 * Serializable with public fields, so an instance can go whole into an Intent extra, and
 * StickerItem builds on it.
 */
package com.ralderex.app.common.model;

import java.io.Serializable;

/**
 * A sticker pack as handed to the detail screen: total is the number of files the pack holds.
 */
public class CategoryInfo implements Serializable {
    public int id;
    public String name;
    public String iconUrl;
    public String extra;
    public int total;
}
