package com.velnenor.home.ui.widget;

import java.util.UUID;

/**
 * An observable implementation for registering and announcing handled exceptions from
 * Advanced Widgets.
 * <p>
 * This can also be used to notify each instantiated advanced widget
 * about the fact that whether any one of them caused any exception.
 * </p>
 */
public interface AdvWidgetExceptionObserver {

    /**
     * Handle any exception that has occurred.
     * @param exception The occurred exception that has been thrown.
     * @param uuid Identifier of the advanced widget.
     */
    public void onCaughtException(Exception exception, UUID uuid);

    /**
     * Handle any uncaught exception that has occurred.
     * @param exception The uncaught exception that has been thrown.
     */
    public void onUncaughtException(Exception exception);

    /**
     * Announce state update and handle what information to retrieve in the advanced widget
     * maintaining stability for other widgets.
     * @param uuid Identifier of the advanced widget.
     */
    public void onExceptionUpdateState(UUID uuid);
}
