/*
 * Builds a filter list cell from a FilterBean and hands it to FilterListItem, which stores it as
 * the cell's filter detail.
 */
package com.ralderex.app.main.item;

import com.ralderex.app.common.model.FilterBean;

/**
 * A built-in filter cell made from a FilterBean, read back through getFilterDetail().
 */
public class FilterItem extends FilterListItem {

    public FilterItem(int type, FilterBean filter) {
        super(type, filter);
    }
}
