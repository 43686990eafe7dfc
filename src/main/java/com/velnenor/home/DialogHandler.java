package com.velnenor.home;

/**
 * Lets presenters listen for the results of the dialogs they show. Dialog results are delivered
 * per dialog action code.
 */
public interface DialogHandler {

    /**
     * Adds a listener for the results of dialogs with the given action code. Each action code holds
     * one listener, and adding again replaces the previous one.
     *
     * @param actionCode the dialog action code to listen for
     * @param listener the listener to deliver the dialog result to
     */
    void addDialogActionListener(int actionCode,
            DialogActionResultHandler.DialogActionListener listener);

    /**
     * Removes the listener for the given dialog action code.
     *
     * @param actionCode the dialog action code to remove the listener for
     */
    void removeDialogActionListener(int actionCode);
}
