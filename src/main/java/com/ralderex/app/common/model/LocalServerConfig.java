/*
 * The field initial values act as the configuration: forceShowSplashDaily starts true, and every
 * other field starts at zero or false until a server answer fills it.
 */
package com.ralderex.app.common.model;

/**
 * Settings sent by the server (stat preference "server_configurations"). The defaults are the
 * values used when no configuration has arrived yet.
 */
public class LocalServerConfig {
    public boolean forceShowSplashDaily = true;
    public int maxForceShowTimeDaily;
    public int closeButtonDelay;
    public int dailyInterstitialLimit;
    public boolean editAdEnabled;
    public boolean cameraBeautyInterstitialEnabled;
    public int renderDelay;
    public int cachedRenderDelay;
    public int previewDelay;
    public int lockLayoutType;
    public long minDownloadTime;
    public int userId;
}
