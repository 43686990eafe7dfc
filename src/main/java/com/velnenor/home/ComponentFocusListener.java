package com.velnenor.home;

import com.velnenor.flix.components.Component;

/**
 * Implemented by containers that want to know when one of their descendants gets keyboard focus,
 * for example to scroll it into view. Only the nearest such ancestor of the focused component is
 * told.
 */
public interface ComponentFocusListener {

    /**
     * Called when a descendant has received keyboard focus.
     *
     * @param component the component that got focus
     */
    void onComponentFocused(Component component);
}
