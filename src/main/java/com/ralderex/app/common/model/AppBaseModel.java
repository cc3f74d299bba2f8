/*
 * Plain state for one strip entry, read and written only through its getters and setters.
 */
package com.ralderex.app.common.model;

/**
 * One entry of the camera filter strip: its filter code, its place in the strip and whether it is
 * the selected one.
 */
public class AppBaseModel {
    private String filterTypeCode;
    /**
     * A plain int with no range check; ordering the strip by it is left to callers.
     */
    private int displaySort;
    private boolean selected;

    public String getFilterTypeCode() {
        return filterTypeCode;
    }

    public void setFilterTypeCode(String filterTypeCode) {
        this.filterTypeCode = filterTypeCode;
    }

    public int getDisplaySort() {
        return displaySort;
    }

    public void setDisplaySort(int displaySort) {
        this.displaySort = displaySort;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
