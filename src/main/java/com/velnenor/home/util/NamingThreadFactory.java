package com.velnenor.home.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory that gives threads a specific name.
 */
public class NamingThreadFactory implements ThreadFactory {

    private final ThreadFactory mDefaultFactory = Executors.defaultThreadFactory();

    private final String mName;

    /**
     * Creates a thread factory that prefixes the default thread names with the given name.
     *
     * @param name
     *            The name of the threads.
     */
    public NamingThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The default factory supplies the base name and settings, so a factory named "Loader"
        // gives names like "Loader [pool-1-thread-1]".
        Thread t = mDefaultFactory.newThread(r);
        String threadName = t.getName();
        t.setName(mName + " [" + threadName + "]");
        return t;
    }
}
