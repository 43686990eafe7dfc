package com.velnenor.home.model;

/**
 * Callback for notifying progress when config finished loading.
 */
public interface OnConfigCompletedCallback {

    /**
     * Callback for notifying when config loading is completed.
     * @param errorOccurred if any errors were encountered during load
     */
    void onConfigCompleted(boolean errorOccurred);

}
