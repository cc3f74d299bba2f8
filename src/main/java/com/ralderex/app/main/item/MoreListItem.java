/*
 * Carries only its view type and holds no payload of its own.
 */
package com.ralderex.app.main.item;

/**
 * The "more" cell closing a row of stickers or filters; it opens the market.
 */
public class MoreListItem extends MainHeaderItem {

    public MoreListItem(int type) {
        super(type);
    }
}
