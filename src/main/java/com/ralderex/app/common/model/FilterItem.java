/*
 * Data of one market filter or frame, filled from the market answer and passed between screens as
 * a whole.
 */
package com.ralderex.app.common.model;

import com.lionmobi.cfilter.data.desc.FilterDesc;

import java.io.Serializable;

/**
 * One filter or picture-in-picture frame of the market. name is the type code, such as
 * "blackcat.filter"; filterFile is the URL of the file to download. Travels in Intents and through
 * Gson, so desc, which is rebuilt from the description file, is left out of both.
 */
public class FilterItem implements Serializable {
    /**
     * The type code in name has the same form that FilterNameUtils turns into resource names.
     */
    public String name;
    public String coverUrl;
    public String lqImg1;
    public String lqImg2;
    public String hqImg1;
    public String hqImg2;
    public String filterFile;
    public String descUrl;
    public String value;
    public int weight;
    public boolean builtIn;
    public boolean downloaded;
    public transient FilterDesc desc;
}
