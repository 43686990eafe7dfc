/*
 * Shows one shortcut as an icon with a label and launches it when clicked. On a click it reads the
 * item's intent, builds a launch animation from the view's on-screen bounds, sets those bounds on
 * the intent and hands both to ShortcutUtils. If anything throws, it uses the inherited
 * activity-not-found handling instead.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Container for individual shortcuts on a page/screen.
 */
public class ShortcutItemView extends IconLabelView {

    /**
     * Construct ShortcutItemView.
     *
     * @param scene The current scene.
     * @param item The item.
     * @param includeLabels true to include the label; false otherwise.
     * @param listener The listener.
     */
    public ShortcutItemView(Scene scene, Item item, boolean includeLabels, PageItemViewListener listener) {
        super(scene, item, includeLabels, listener);
    }

    /**
     * @see com.velnenor.home.presenter.view.IconLabelView#doHandleClick(android.content.Context)
     */
    @Override
    protected boolean doHandleClick(Context context) {
        boolean handledClick = true;
        Item item = getItem();
        Intent intent = item.getIntent();
        // An item with no intent reports the click as unhandled and does not try to launch.
        if (intent != null) {
            try {
                Rect sourceBounds = getSourceBounds();
                Bundle bundle = HomeAnimationUtils.makeLaunchAnimation(getScene(), sourceBounds);
                intent.setSourceBounds(sourceBounds);
                ShortcutUtils.launchShortcut(intent, bundle, context);
                // The view stays pressed only after the launch call returns without throwing.
                setStayPressed(true);
            } catch (Exception e) {
                handleActivityNotFoundOnItemClick(context, item);
                handledClick = false;
            }
        } else {
            handledClick = false;
        }
        return handledClick;
    }
}
