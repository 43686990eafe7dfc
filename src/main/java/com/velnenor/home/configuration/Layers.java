package com.velnenor.home.configuration;

/**
 * Enum that contains all the available configuration layers.
 */
public enum Layers {

    /**
     * The desktop layer.
     */
    DESKTOP("desktop"),

    /**
     * The automatic desktop layer.
     */
    DESKTOP_AUTOMATIC("desktop_automatic"),

    /**
     * The stage layer.
     */
    STAGE("stage"),

    /**
     * The dynamic stage layer.
     */
    STAGE_DYNAMIC("stage_dynamic"),

    /**
     * The app tray layer.
     */
    APPTRAY("apptray");

    /**
     * Lowercase key string, unlike name(), e.g. DESKTOP_AUTOMATIC gives "desktop_automatic".
     */
    final String mLayer;

    Layers(String layer) {
        mLayer = layer;
    }

    public String getLayer() {
        return mLayer;
    }
}
