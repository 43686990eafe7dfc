package com.velnenor.home.configuration;

import android.util.Log;

import com.velnenor.home.util.HomeDebug;

/**
 * Log and throw exceptions in a similar way.
 */
public class ConfigExceptionHandler {

    /**
     * Produces "section,extra1,extra2,...,stacktrace"; each extra goes through String.valueOf, so
     * a null prints as "null".
     */
    private static String buildExceptionDescription(String section, Throwable e,
            Object... extraInfo) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(section).append(",");

        for (Object obj : extraInfo) {
            buffer.append(obj).append(",");
        }

        buffer.append(HomeDebug.getStackTrace(e));

        return buffer.toString();
    }

    /**
     * Log the exception and throw it.
     *
     * @param e the exception.
     * @param tag the tag to use in the log.
     * @param extraInfo extra information to add to the description.
     * @throws ConfigException always, carrying the logged description.
     */
    public static void trackAndThrowException(Throwable e, String tag, Object... extraInfo)
            throws ConfigException {
        String description = buildExceptionDescription("json_config", e, extraInfo);
        Log.w(tag, description);
        // Carries the logged text but not e as its cause.
        throw new ConfigException(description);
    }

    /**
     * Log the exception.
     *
     * @param e the exception.
     * @param tag the tag to use in the log.
     * @param extraInfo extra information to add to the description.
     */
    public static void trackException(Throwable e, String tag, Object... extraInfo) {
        String description = buildExceptionDescription("json_config", e, extraInfo);
        Log.w(tag, description);
    }
}
