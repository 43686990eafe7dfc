package com.velnenor.flix.test;

import com.velnenor.flix.components.Component;

/**
 * A "Mock" test proxy view that mirrors a {@link Component}.
 * Implemented by the views created by {@link ProxyViewRoot}.
 */
public interface TestProxy {

    /**
     * @return The component this proxy mirrors
     */
    Component getComponent();

    /**
     * Called when the proxy has been created for a component, before it is added to the
     * mock container view.
     *
     * @param addedForComponent The component the proxy was added for
     */
    void onAddedForComponent(Component addedForComponent);
}
