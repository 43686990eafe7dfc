/*
 * A page view that shows a stretchable backplate with an add-page button centred on it, and
 * reports this view's page index to a selection listener when the user taps the button, taps the
 * view or long-presses it. The touch area forwards input to this view only while a non-null
 * listener is set. Removing the listener, destroying the view or removing it from its parent stops
 * that forwarding. setSize keeps the touch area the same size as the view.
 */
package com.velnenor.home.desktop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.xmarshmallow.home.R;

public class ExpandBoundsPageView extends BackplatePageView implements PageViewTouchAreaListener {

    private final PageViewTouchArea mTouchArea;
    /**
     * Null until a listener is set; each input path checks it first, so with no listener, clicks
     * and long presses report nothing.
     */
    private PageViewSelectionListener mSelectionListener;

    public ExpandBoundsPageView(Scene scene, int pageIndex, float width, float height,
            float currentPageHeight) {
        super(scene, pageIndex, new NinePatchImage(scene, R.drawable.desktop_add_pane));

        mTouchArea = new PageViewTouchArea(getScene());
        mTouchArea.setName("DesktopPageView touch area");
        // The touch area sits in the content from the start but receives no touch listener until
        // setPageViewSelectionListener gets a non-null listener.
        getContent().addChild(mTouchArea);

        NinePatchImage backplate = getBackplate();
        backplate.setName("Expand bounds page view");
        backplate.setContentSize(width, height);
        // Shifts the backplate vertically by the height of the current page.
        backplate.move(0, currentPageHeight);

        AddPageButton addPageButton = new AddPageButton(getScene());
        getContent().addChild(addPageButton);
        // A button click reports the same page index as a tap on the touch area, but without the
        // accessibility click action.
        addPageButton.setListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (mSelectionListener != null) {
                    mSelectionListener.onPageViewSelected(getPageIndex());
                }
            }
        });
        Layouter.place(addPageButton, 0.5f, 0.5f, backplate, 0.5f, 0.5f);
    }

    @Override
    public void onClick(float x, float y, float globalX, float globalY) {
        if (mSelectionListener != null) {
            // The accessibility click action runs before the listener is told, and only when a
            // listener exists.
            mScene.getAccessibility().performAction(
                    AccessibilityNodeInfo.ACTION_CLICK);
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removePageViewSelectionListener();
    }

    @Override
    public boolean onLongPress(float x, float y, float globalX, float globalY) {
        if (mSelectionListener != null) {
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
        // Returns true even with no listener, so the long press counts as handled either way.
        return true;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        removePageViewSelectionListener();
    }

    @Override
    public void onSecondaryClick(float x, float y, float globalX, float globalY) {
        /* do nothing */
    }

    @Override
    public void release(PageViewAdapter pageViewAdapter) {
        super.release(pageViewAdapter);
        mTouchArea.setTouchListener(null);
        getContent().removeChild(mTouchArea);
    }

    /**
     * Removes the listener for selection of the page.
     */
    public void removePageViewSelectionListener() {
        mSelectionListener = null;
        // Detaching the touch listener stops the touch area from calling onClick and onLongPress
        // on this view.
        mTouchArea.setTouchListener(null);
    }

    /**
     * Sets the specified {@link PageViewSelectionListener} to be notified when the page is selected
     * by the user.
     *
     * @param listener the listener to add
     */
    public void setPageViewSelectionListener(PageViewSelectionListener listener) {
        mSelectionListener = listener;
        // Passing null only clears the field and leaves any touch listener already on the touch
        // area; removePageViewSelectionListener clears both.
        if (mSelectionListener != null) {
            mTouchArea.setTouchListener(this);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        // Keeps the touch area covering the view's full new size.
        mTouchArea.setSize(width, height);
    }
}
