/*
 * Adds a text label to a grid cell's index, row and column.
 */
package com.ralderex.app.market.adapter.bean;

public class LabeledGridCell extends GridCell {
    public String label;

    public LabeledGridCell(int index, int row, int column, String label) {
        super(index, row, column);
        this.label = label;
    }
}
