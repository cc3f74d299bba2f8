/*
 * A material pack's banner, status and the list of files it contains.
 */
package com.ralderex.app.common.model;

import java.util.List;

public class MaterialCategory {
    public String banner;
    public int status;
    public List<MaterialItem> items;
}
