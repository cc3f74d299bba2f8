/*
 * Top level of the filter market answer: its list of filter categories.
 */
package com.ralderex.app.common.model;

import java.util.List;

public class FilterMarketResponse {
    public List<FilterCategory> categories;
}
