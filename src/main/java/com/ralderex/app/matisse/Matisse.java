/*
 * Fluent builder for the picker settings. Every call writes straight into the process-wide
 * MatisseConfig singleton and returns this for chaining. choose(..) resets that singleton, so it
 * must come first; setters called before it are wiped.
 */
package com.ralderex.app.matisse;

import android.app.Activity;

import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.filter.ImageFilter;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.util.Set;

/**
 * Entry point of the in-app media picker. choose(..) starts a fresh shared configuration and the
 * setters that follow fill it in.
 */
public final class Matisse {

    private final MatisseConfig config = MatisseConfig.getInstance();

    private Matisse() {
    }

    public static Matisse from(Activity activity) {
        // Creates a new builder each time, yet all builders share one configuration, so a later
        // chain overrides an earlier one.
        return new Matisse();
    }

    public Matisse choose(Set<MimeType> mimeTypes) {
        config.reset();
        config.mimeTypeSet = mimeTypes;
        return this;
    }

    public Matisse showSingleMediaType(boolean showSingleMediaType) {
        config.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public Matisse countable(boolean countable) {
        config.countable = countable;
        return this;
    }

    public Matisse capture(boolean capture) {
        config.capture = capture;
        return this;
    }

    public Matisse addFilter(ImageFilter filter) {
        // Appends to the list, so the same filter added twice is kept twice.
        config.filters.add(filter);
        return this;
    }

    public Matisse gridExpectedSize(int size) {
        config.gridExpectedSize = size;
        return this;
    }

    public Matisse restrictOrientation(int orientation) {
        config.orientation = orientation;
        return this;
    }

    public Matisse thumbnailScale(float scale) {
        config.thumbnailScale = scale;
        return this;
    }

    public Matisse imageEngine(ImageEngine engine) {
        config.imageEngine = engine;
        return this;
    }
}
