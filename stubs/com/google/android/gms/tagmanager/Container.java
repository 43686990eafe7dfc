/*
 * Stands in for Container of an outside analytics/tag-manager library, which is not rebuilt
 * here; this is a local stand-in that lets the app's code run. It has only the members the app
 * calls, and a constructor for the stand-in helper that creates it.
 */
package com.google.android.gms.tagmanager;

/**
 * A loaded tag-manager container. This stand-in holds no values, only the time it was loaded.
 */
public class Container {

    private final long mLastRefreshTime;

    /**
     * @param lastRefreshTime The time the container was loaded, in milliseconds since the epoch
     */
    public Container(long lastRefreshTime) {
        mLastRefreshTime = lastRefreshTime;
    }

    /**
     * @return The time the container was loaded or last refreshed, in milliseconds since the
     *         epoch.
     */
    public long getLastRefreshTime() {
        return mLastRefreshTime;
    }
}
