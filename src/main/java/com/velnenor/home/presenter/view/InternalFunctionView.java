package com.velnenor.home.presenter.view;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * The internal function view.
 */
public class InternalFunctionView extends IconLabelView {

    /**
     * Construct InternalFunctionView.
     *
     * @param scene The current scene.
     * @param item The item.
     * @param includeLabels true to include the label; false otherwise.
     * @param listener The listener.
     */
    public InternalFunctionView(Scene scene, InternalFunctionItem item,
            boolean includeLabels, PageItemViewListener listener) {
        super(scene, item, includeLabels, listener);
    }

    /**
     * @see com.velnenor.home.presenter.view.IconLabelView#doHandleClick(android.content.Context)
     */
    @Override
    protected boolean doHandleClick(Context context) {
        // The constructor only accepts an InternalFunctionItem, so getItem() is expected to return
        // one here.
        InternalFunctionItem functionItem = (InternalFunctionItem) getItem();
        functionItem.doAction();
        // Always reports the click as handled, whatever doAction does.
        return true;
    }
}
