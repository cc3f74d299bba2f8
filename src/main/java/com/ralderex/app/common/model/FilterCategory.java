/*
 * A named, weighted group of FilterItem entries in the filter market.
 */
package com.ralderex.app.common.model;

import java.util.List;

public class FilterCategory {
    public String name;
    public int weight;
    public List<FilterItem> items;
}
