/*
 * Data holder with two public string fields on top of AppBaseModel and no behaviour of its own.
 */
package com.ralderex.app.beauty.config;

import com.ralderex.app.common.model.AppBaseModel;

/**
 * A downloaded filter in the filter strip; the market data gives it its display name and value.
 */
public class BeautyConfig extends AppBaseModel {
    public String name;
    public String value;
}
