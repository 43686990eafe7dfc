package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/**
 * Implemented by components that host an Android View through a {@link ViewWrapper}. Keyboard
 * focus given to such a component is handed on to the wrapped View.
 */
public interface HasViewWrapper {

    /**
     * @return the wrapper of the hosted View, or null if there is none.
     */
    ViewWrapper getViewWrapper();
}
