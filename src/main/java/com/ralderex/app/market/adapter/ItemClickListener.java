/*
 * Generic callback that reports a clicked value and its row position.
 */
package com.ralderex.app.market.adapter;

public interface ItemClickListener<T> {
    void onItemCLickListener(T t, int pos);
}
