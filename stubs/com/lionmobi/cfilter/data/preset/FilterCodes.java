// Stand-in for the filter library's list of built-in filter codes (the built-ins the app lists).
package com.lionmobi.cfilter.data.preset;

public class FilterCodes {
    public static final String[] codes = {"crayon", "sketch"};
}
