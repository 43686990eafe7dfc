package com.velnenor.home.util;

import android.content.ComponentName;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A class encapsulating debug utility methods.
 */
public final class HomeDebug {

    /**
     * @param packageName
     *            The package name of the component
     * @param className
     *            The class name of the component
     * @return the "in-package" name of the component given as the argument
     */
    public static String getShortComponentString(String packageName, String className) {
        // ComponentName flattens to "package/class" and shortens the class to ".Name" when it
        // starts with the package, e.g. "com.a" and "com.a.B" give "com.a/.B".
        return new ComponentName(packageName, className).flattenToShortString();
    }

    /**
     * Gets the stack trace from a Throwable object
     *
     * @param throwable
     *            The Throwable object
     * @return the stack trace as a String
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        // The PrintWriter writes into the in-memory buffer, so the result carries the full trace,
        // including any cause chain.
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Creates a log tag that is at most 23 characters long.
     *
     * @param destinationClass
     *            The class where the log will take place
     * @return the log tag
     */
    public static String makeLogTag(Class<?> destinationClass) {
        String name = destinationClass.getSimpleName();
        return makeLogTag(name);
    }

    /**
     * Creates a log tag that is at most 23 characters long.
     *
     * @return the log tag
     */
    public static String makeLogTag(String name) {
        // Keeps the first 23 characters, the longest tag Android logging accepts; a 30-character
        // name loses its last 7, and shorter names come back unchanged. A null name throws.
        if (name.length() > 23) {
            name = name.substring(0, 23);
        }
        return name;
    }
}
