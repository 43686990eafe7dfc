package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * A {@code ViewWrapper} used to display {@link HomeAdvWidget}'s.
 */
public class AdvWidgetComponent extends TouchListeningViewWrapper {

    private HomeAdvWidget mHomeAdvWidget;

    /**
     * Creates a wrapper for an advanced home widget.
     *
     * @param scene the scene this component will live in.
     * @param advWidget the advanced home widget.
     * @param viewWrapperContainer the provider of a ViewGroup that the widget should be added to.
     */
    public AdvWidgetComponent(Scene scene, HomeAdvWidget advWidget,
            ViewWrapper.ViewWrapperContainer viewWrapperContainer) {
        // The widget's host view is the wrapped view, and its size is set by
        // AdvWidgetItemView.setSize rather than when it is added.
        super(scene, advWidget.getHostView(), -1, -1, viewWrapperContainer);
        mHomeAdvWidget = advWidget;
        setAutoUpdateViewBounds(true);
        setSizeOnAdd(false);
    }

    /**
     * Gets the advanced home widget this component wraps.
     * @return the advanced home widget this component wraps.
     */
    public HomeAdvWidget getHomeAdvWidget() {
        return mHomeAdvWidget;
    }

    /**
     * The lifecycle forwards do not null-check, so they must not be called after onRemovedFrom has
     * cleared the widget.
     */
    public void onCreate() {
        mHomeAdvWidget.onCreate();
    }

    public void onDefocus() {
        mHomeAdvWidget.onDefocus();
    }

    public void onDestroy() {
        mHomeAdvWidget.onDestroy();
    }

    public void onFocus() {
        mHomeAdvWidget.onFocus();
    }

    public void onPause() {
        mHomeAdvWidget.onPause();
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // getHomeAdvWidget returns null from here on, and AdvWidgetItemView.setAdvancedWidget
        // checks for that.
        mHomeAdvWidget = null;
    }

    public void onResume() {
        mHomeAdvWidget.onResume();
    }

    public void onStart() {
        mHomeAdvWidget.onStart();
    }

    public void onStop() {
        mHomeAdvWidget.onStop();
    }

}
