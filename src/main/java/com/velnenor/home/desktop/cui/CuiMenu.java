package com.velnenor.home.desktop.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridView;

/**
 * Menu class which stores references to the special menu components.
 */
public class CuiMenu {

    public final CuiGridView view;

    public final CuiGridModel model;

    /**
     * Unlike view and model, this is mutable and stays null until a caller assigns it.
     */
    public Component mFocusedItem;

    public CuiMenu(CuiGridView view, CuiGridModel model) {
        this.view = view;
        this.model = model;
    }
}
