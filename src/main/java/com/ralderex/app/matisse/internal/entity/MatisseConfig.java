/*
 * Holds the picker settings in one process-wide instance that Matisse writes and the loaders read.
 * reset() restores every field to its start value. Its defaults must stay in step with the field
 * initialisers: the first use sees the initialisers, and later uses see reset().
 */
package com.ralderex.app.matisse.internal.entity;

import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.filter.ImageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The shared picker configuration, written by Matisse.choose(..) and its setters.
 */
public class MatisseConfig {

    private static final MatisseConfig INSTANCE = new MatisseConfig();

    public Set<MimeType> mimeTypeSet;
    public boolean showSingleMediaType;
    public boolean countable;
    public boolean capture;
    public List<ImageFilter> filters = new ArrayList<>();
    public int gridExpectedSize;
    public int orientation;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine;

    private MatisseConfig() {
    }

    public static MatisseConfig getInstance() {
        return INSTANCE;
    }

    public void reset() {
        mimeTypeSet = null;
        showSingleMediaType = false;
        countable = false;
        capture = false;
        // Assigns a new list rather than clearing the old one, so a list obtained before the reset
        // keeps its old filters.
        filters = new ArrayList<>();
        gridExpectedSize = 0;
        orientation = 0;
        thumbnailScale = 0.5f;
        imageEngine = null;
    }
}
