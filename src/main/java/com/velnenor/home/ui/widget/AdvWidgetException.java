package com.velnenor.home.ui.widget;

/**
 * Offer possibility to throw an exception to handle for an Advanced Widget.
 */
public class AdvWidgetException extends RuntimeException {

    /**
     * Create an exception to use for an Advanced Widget.
     */
    public AdvWidgetException() {
    }

    /**
     * Create an exception to use for an Advanced Widget with an explained reason for the
     * exception.
     * @param msg The explained reason for the exception.
     */
    public AdvWidgetException(String msg) {
        // Unchecked type; AdvWidgetExceptionHandler.uncaughtException passes it straight to the
        // default handler, skipping observers and tracking.
        super(msg);
    }
}
