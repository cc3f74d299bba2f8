// Stand-in for the filter library's entry point: remembers the market filter codes it was initialised with.
package com.lionmobi.cfilter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CFilter {
    private static volatile List<String> marketFilterCodes;

    public static void Initialize(Context context, List<String> filterCodes) {
        marketFilterCodes = Collections.unmodifiableList(
                filterCodes == null ? new ArrayList<String>() : new ArrayList<String>(filterCodes));
    }

    /** Tells whether the market filter list has been handed to the library. */
    public static class Checker {
        public boolean check() {
            return marketFilterCodes != null;
        }
    }
}
