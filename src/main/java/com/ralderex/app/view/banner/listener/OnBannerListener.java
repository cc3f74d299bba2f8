/*
 * Receives the index of the page image that was tapped in a Banner.
 */
package com.ralderex.app.view.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
