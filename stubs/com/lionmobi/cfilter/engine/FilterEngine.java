// Stand-in for the filter library's GL filter engine: it records the filter chosen; nothing is rendered.
package com.lionmobi.cfilter.engine;

public class FilterEngine {
    private volatile String filterCode;

    public void setFilter(String filterCode) {
        this.filterCode = filterCode;
    }
}
