package com.velnenor.home.time;

/**
 * Source of the current time, replaceable in tests.
 */
public interface Clock {

    /**
     * Gets the current time.
     *
     * @return the current time in milliseconds since the epoch.
     */
    long getTimeInMillis();
}
