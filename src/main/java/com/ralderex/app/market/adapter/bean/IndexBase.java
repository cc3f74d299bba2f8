/*
 * Holds one serializable int position that the grid and flag beans extend.
 */
package com.ralderex.app.market.adapter.bean;

import java.io.Serializable;

public class IndexBase implements Serializable {
    public int index = 2;

    public IndexBase(int index) {
        this.index = index;
    }
}
