package com.velnenor.flix.components.accessibility;

import android.graphics.BitmapFactory;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;

/**
 * A button with support for accessibility in the form of additional actions and
 * descriptions.
 *
 * @see ImageButton for more description of the image button.
 */
public class AccessibleImageButton
        extends ImageButton
        implements AccessibleButtonListener {

    public AccessibleImageButton(final Scene scene) {
        super(scene, null, null);
    }

    public AccessibleImageButton(
            final Scene scene,
            final int resourceId,
            final BitmapFactory.Options options) {
        super(scene, resourceId, 0, options);
    }

    @Override
    protected Button createInternalButton(final Scene scene) {
        // setDescription() casts mButton to AccessibleButton, so this override must keep returning
        // one.
        return new AccessibleButton(scene);
    }

    /**
     * Always returns false, so the button's own focus handling always runs as well.
     */
    @Override
    public boolean onKeyboardFocusEvent(final AccessibleButton button,
            final KeyboardFocusManager manager, final int event,
            final int direction) {
        // Events are not handled here
        return false;
    }

    /**
     * Throws ClassCastException if createInternalButton() returns something other than an
     * AccessibleButton.
     */
    public void setDescription(final String description) {
        ((AccessibleButton) mButton).setDescription(description);
    }
}
