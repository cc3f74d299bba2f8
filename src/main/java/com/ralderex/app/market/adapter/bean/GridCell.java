/*
 * Extends the IndexBase position with the row and column of a grid cell.
 */
package com.ralderex.app.market.adapter.bean;

public class GridCell extends IndexBase {
    public int row;
    public int column;

    public GridCell(int index, int row, int column) {
        super(index);
        this.row = row;
        this.column = column;
    }
}
