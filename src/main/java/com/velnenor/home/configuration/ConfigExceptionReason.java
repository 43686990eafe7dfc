package com.velnenor.home.configuration;

/**
 * Reasons for a configuration exception.
 */
public enum ConfigExceptionReason {

    /**
     * The item overlaps with others.
     */
    OVERLAP("Items overlaps"),

    /**
     * The item doesn't match the bounds.
     */
    BOUNDS("Item doesn't match the bounds");

    /**
     * Human-readable text for each reason, which differs from the constant name.
     */
    final String mExceptionReason;

    ConfigExceptionReason(String exceptionReason) {
        mExceptionReason = exceptionReason;
    }

    public String getExceptionReason() {
        return mExceptionReason;
    }
}
