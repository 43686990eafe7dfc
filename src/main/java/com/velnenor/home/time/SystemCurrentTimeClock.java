package com.velnenor.home.time;

/**
 * A {@link Clock} giving the system's wall clock time.
 */
public class SystemCurrentTimeClock implements Clock {

    @Override
    public long getTimeInMillis() {
        return System.currentTimeMillis();
    }
}
