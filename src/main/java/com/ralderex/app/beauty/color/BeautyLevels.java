/*
 * Plain data holder with public fields and no behaviour; nothing here converts a dp level into the
 * pixel width.
 */
package com.ralderex.app.beauty.color;

/**
 * One tab of a sticker category strip: its title, whether it is selected, and its width in pixels.
 * The LEVEL constants are the tab widths in dp for short, medium and long titles.
 */
public class BeautyLevels {
    public static final int LEVEL_LOW = 64;
    public static final int LEVEL_MEDIUM = 96;
    public static final int LEVEL_HIGH = 128;

    public String title;
    public boolean selected;
    public int width;
}
