package com.sonyericsson.advancedwidget.framework;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A proxy for framework calls.
 * Holds the proxy content either strongly or weakly.
 */
public class Proxy {

    private Map<String, Object> mMap;
    private WeakReference<Map<String, Object>> mWeakMap;

    /**
     * Constructs a new Proxy.
     *
     * @param proxy
     *            The proxy to hold
     * @param weak
     *            If the proxy is weakly connected (must be referenced
     *            elsewhere!) or strongly connected
     */
    protected Proxy(Map<String, Object> proxy, boolean weak) {
        // With a weak hold, the caller must keep the map reachable elsewhere; otherwise call()
        // later throws.
        if (weak) {
            mWeakMap = new WeakReference<Map<String, Object>>(proxy);
        } else {
            mMap = proxy;
        }
    }

    /**
     * Makes a call to framework.
     *
     * @param name
     *            The name/method of framework call
     * @param arg
     *            The argument if any
     * @return the result from framework; variable.
     */
    protected Object call(String name, Object arg) {
        // A strong map takes precedence. Only one of the two fields is ever set, by the
        // constructor.
        Map<String, Object> map = mMap != null ? mMap : mWeakMap.get();
        if (map == null) {
            throw new RuntimeException("No proxy connection exists.");
        }
        // A call is encoded as put(name, arg), and whatever put returns is passed back as the
        // call's result.
        return map.put(name, arg);
    }
}
