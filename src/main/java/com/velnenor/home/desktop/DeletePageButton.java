package com.velnenor.home.desktop;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.xmarshmallow.home.R;

/**
 * Button for deleting a desktop page, shown at the top right corner of the page's backplate in
 * edit mode. It is found on its page by the id delete_page_button.
 */
public class DeletePageButton extends AccessibleImageButton {

    private ButtonListener mListener;

    public DeletePageButton(Scene scene) {
        super(scene);

        setBitmap(R.drawable.desktop_delete_page);
        setId(R.id.delete_page_button);
        setName("DeletePage");
        setDescription(scene.getContext().getResources().getString(R.string.gui_delete_txt));
    }

    /**
     * Replaces the listener added by an earlier call, so at most one listener from this method
     * stays registered.
     */
    public void setListener(ButtonListener listener) {
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);
        mListener = listener;
    }
}
