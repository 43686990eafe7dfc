/*
 * Stands in for GaGtmExceptionParser of an outside analytics/tag-manager helper library, which is
 * not rebuilt here; this is a local stand-in that lets the app's code run. It has only the
 * members the app calls. It installs no uncaught-exception handler.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Turns exceptions into short descriptions and pushes them as exceptions.
 */
public class GaGtmExceptionParser {

    private static volatile boolean sParsingEnabled;

    /**
     * Enables parsing of exceptions into descriptions with the throwing stack frame. This
     * stand-in only records it.
     *
     * @param context A context
     */
    public static void enableExceptionParsing(Context context) {
        sParsingEnabled = true;
    }

    /**
     * Pushes an exception. It is only reported; it is not passed on to any uncaught-exception
     * handler, since the app also reports exceptions that it has caught and goes on.
     *
     * @param thread The thread the exception happened on
     * @param t The exception
     */
    public static void generateCrash(Thread thread, Throwable t) {
        StringBuilder description = new StringBuilder(String.valueOf(t));
        if (sParsingEnabled && t.getStackTrace().length > 0) {
            description.append(" at ").append(t.getStackTrace()[0]);
        }
        description.append(" (thread ").append(thread.getName()).append(')');
        GaGtmUtils.getInstance().pushException(description.toString());
    }
}
