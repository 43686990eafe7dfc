package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;

/**
 * A listener to detect actions on the button.
 */
public interface AccessibleButtonListener extends ButtonListener {

    /**
     * Called when a keyboard focus event reaches the button.
     *
     * @param button The button that generated the event
     * @param manager The KeyboardFocusManager that triggered the event
     * @param event The keyboard focus event
     * @param direction If event is triggered by a navigation action, specifies the direction.
     * @return True if the event was handled
     */
    public boolean onKeyboardFocusEvent(AccessibleButton button,
            KeyboardFocusManager manager, int event, int direction);
}
