/*
 * Image button with the add-page bitmap and a spoken description; setListener removes the listener
 * it attached last before adding the new one, so each call replaces the previous one.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.xmarshmallow.home.R;

/**
 * The "+" button in the middle of an expand bounds page; a click adds a page.
 */
public class AddPageButton extends AccessibleImageButton {

    /**
     * The listener added by the last setListener call, kept so that the next call can remove it.
     */
    private ButtonListener mListener;

    public AddPageButton(Scene scene) {
        super(scene);

        setBitmap(R.drawable.desktop_add_page);
        setName("AddPage");
        setDescription(scene.getContext().getResources().getString(
                R.string.home_accessibility_desktop_new_pane_add_button_txt));
    }

    public void setListener(ButtonListener listener) {
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);
        mListener = listener;
    }
}
