package com.ralderex.app.common.model;

/**
 * A built-in filter shown on the main grid.
 */
public class FilterBean extends FilterItem {
}
