package com.velnenor.home.presenter.view;

import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;

/**
 * A ViewWrapper that reports down events consumed by a scrollable widget host view.
 */
public class TouchListeningViewWrapper extends ViewWrapper {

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
    public boolean onTouch(int identifier, boolean isDown, float localX, float localY,
            MotionEvent event) {
        boolean consumed = super.onTouch(identifier, isDown, localX, localY, event);

        // The listener fires only for down events the wrapped view consumed, and only when that
        // view can scroll.
        if (mListener != null && consumed && isDown && isScrollable()) {
            mListener.onTouchOnScrollableConsumed(this);
        }
        return consumed;
    }

    public void setTouchOnScrollableConsumedListener(TouchOnScrollableConsumedListener listener) {
        mListener = listener;
    }

    private boolean isScrollable() {
        boolean scrollable = false;
        View view = mView;

        // Only these two host view types can report scrolling. Any other view counts as not
        // scrollable.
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
