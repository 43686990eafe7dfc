/*
 * Forwards each touch to the base ViewWrapper, then notifies a listener when the touch was
 * consumed inside the bounds and the wrapped view is a widget host view that reports itself as
 * scrollable. The result of the base handling is returned unchanged, so the notification does not
 * alter touch dispatch.
 */
package com.velnenor.home.presenter.view;

import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;

/**
 * A ViewWrapper that reports touches inside the bounds consumed by a scrollable widget host
 * view.
 */
public class TouchListeningViewWrapper extends ViewWrapper {

    /**
     * A single listener; when it is null, touches are still handled but nobody is notified.
     */
    private TouchOnScrollableConsumedListener mListener;

    public TouchListeningViewWrapper(Scene scene, View view, float width, float height,
            ViewWrapperContainer container) {
        super(scene, view, width, height, container);
    }

    public TouchListeningViewWrapper(Scene scene, View view, int width, int height,
            ViewWrapperContainer container) {
        super(scene, view, width, height, container);
    }

    @Override
    public boolean onTouch(int touchEvent, boolean insideBounds, float localX, float localY,
            MotionEvent event) {
        // The base handler runs first because its result decides whether the listener fires.
        boolean consumed = super.onTouch(touchEvent, insideBounds, localX, localY, event);

        // The listener fires only for touches inside the bounds the wrapped view consumed, and
        // only when that view can scroll.
        if (mListener != null && consumed && insideBounds && isScrollable()) {
            mListener.onTouchOnScrollableConsumed(this);
        }
        return consumed;
    }

    public void setTouchOnScrollableConsumedListener(TouchOnScrollableConsumedListener listener) {
        mListener = listener;
    }

    /**
     * Only the two widget host view types can report scrolling; any other wrapped view counts as
     * not scrollable.
     */
    private boolean isScrollable() {
        boolean scrollable = false;
        View view = mView;

        if (view instanceof HomeAppWidgetHostView) {
            scrollable = ((HomeAppWidgetHostView) view).isScrollable();

        } else if (view instanceof AdvWidgetHostView) {
            scrollable = ((AdvWidgetHostView) view).isScrollable();
        }
        return scrollable;
    }

    public interface TouchOnScrollableConsumedListener {

        void onTouchOnScrollableConsumed(Component scrollable);
    }
}
