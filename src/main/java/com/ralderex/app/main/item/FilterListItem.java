/*
 * Pairs a list view type with a filter model, held final and returned unchanged by
 * getFilterDetail(); the model type is the common FilterItem, not this package's FilterItem
 * subclass.
 */
package com.ralderex.app.main.item;

import com.ralderex.app.common.model.FilterItem;

/**
 * A filter cell of the home screen list.
 */
public class FilterListItem extends MainHeaderItem {

    private final FilterItem filterDetail;

    public FilterListItem(int type, FilterItem filterDetail) {
        super(type);
        this.filterDetail = filterDetail;
    }

    public FilterItem getFilterDetail() {
        return filterDetail;
    }
}
