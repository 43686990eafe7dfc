/*
 * Checked exception for configuration failures, built from either a message or a cause.
 */
package com.velnenor.home.configuration;

/**
 * Exception thrown for configuration errors.
 */
public class ConfigException extends Exception {

    public ConfigException(String detailMessage) {
        super(detailMessage);
    }

    public ConfigException(Throwable throwable) {
        super(throwable);
    }

}
