// Stand-in for the filter library's parsed filter description: the filter's display names by language.
package com.lionmobi.cfilter.data.desc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FilterDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Language code to display name, e.g. "en" to "Sketch". */
    public final Map<String, String> names = new HashMap<String, String>();
}
