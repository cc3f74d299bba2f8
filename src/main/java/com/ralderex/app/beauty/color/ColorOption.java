/*
 * Reports an Android colour int and the path of a picture that shows it.
 */
package com.ralderex.app.beauty.color;

/**
 * A colour the retouch brushes offer, with a picture that shows it.
 */
public interface ColorOption {
    int getColor();

    /** Path of the example picture, loadable by Glide. */
    String getExampleFilePath();
}
