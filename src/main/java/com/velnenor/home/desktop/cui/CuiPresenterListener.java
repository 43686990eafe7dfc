package com.velnenor.home.desktop.cui;

/**
 * A listener interface to notify when an item has been long pressed.
 */
public interface CuiPresenterListener {

    /**
     * The notification method.
     */
    void onLongPressItem();
}
