/*
 * Stands in for AdListener of the outside ad SDK, which is an ad service and is not rebuilt here;
 * this is a plain local stand-in that lets the app's code run, not the real library. It has only
 * the members the app uses.
 */
package com.facebook.ads;

/**
 * Told how loading an ad ended, and when the ad is clicked. Called on the main thread.
 */
public interface AdListener {

    /**
     * Called when no ad could be loaded.
     *
     * @param ad The ad that was loading
     * @param adError Why it was not loaded
     */
    void onError(Ad ad, AdError adError);

    /**
     * Called when the ad is loaded and its content can be read.
     *
     * @param ad The loaded ad
     */
    void onAdLoaded(Ad ad);

    /**
     * Called when a view registered for the ad is clicked.
     *
     * @param ad The clicked ad
     */
    void onAdClicked(Ad ad);
}
