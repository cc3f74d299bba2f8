/*
 * Adds an on/off flag, set at construction, to the position IndexBase holds.
 */
package com.ralderex.app.market.adapter.bean;

public class FlaggedIndex extends IndexBase{
    public boolean enabled=false;

    public FlaggedIndex(int index, boolean enabled) {
        super(index);
        this.enabled = enabled;
    }
}
