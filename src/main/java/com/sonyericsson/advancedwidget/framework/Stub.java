package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * The receiving end of framework calls; the counterpart of {@link Proxy}.
 * A call arrives as put(name, arg) and is dispatched to {@link #call(String, Object)},
 * whose result is returned from put. The map holds no entries.
 */
public abstract class Stub extends AbstractMap<String, Object> {

    /**
     * Constructs a new Stub.
     */
    public Stub() {
    }

    /**
     * Handles a framework call.
     *
     * @param name
     *            The name/method of framework call
     * @param arg
     *            The argument if any
     * @return the result of the call; variable.
     */
    protected abstract Object call(String name, Object arg);

    /**
     * Receives a call encoded as put(name, arg).
     *
     * @return the result of {@link #call(String, Object)}.
     */
    @Override
    public Object put(String name, Object arg) {
        return call(name, arg);
    }

    /**
     * The stub holds no entries.
     *
     * @return an empty set.
     */
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }
}
