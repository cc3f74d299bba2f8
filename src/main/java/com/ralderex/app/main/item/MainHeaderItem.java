/*
 * Base cell holding a view type that is set once at construction and never changes; subclasses add
 * their own payload.
 */
package com.ralderex.app.main.item;

/**
 * One cell of the home screen list; the type is its view type in MainGridAdapter.
 */
public class MainHeaderItem {

    private final int type;

    public MainHeaderItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
