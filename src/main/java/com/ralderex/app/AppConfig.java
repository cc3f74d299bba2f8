/*
 * Has no state, and its private constructor keeps it from being instantiated.
 */
package com.ralderex.app;

/**
 * Marks the app's root package, which is also its resource package
 * (AppConfig.class.getPackage().getName() builds android.resource:// URIs).
 */
public final class AppConfig {
    private AppConfig() {
    }
}
