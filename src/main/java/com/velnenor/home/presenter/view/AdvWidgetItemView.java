/*
 * Hosts an advanced home widget inside a page item. setAdvancedWidget wraps the widget's host view
 * in an AdvWidgetComponent placed right after the blocking area. When the widget is null, fails to
 * initialize, has no host view or the device is in safe mode, it shows a WidgetPlaceholderView
 * with the widget label or an error label instead. Lifecycle callbacks and size changes are
 * forwarded to whichever children exist, while resize support and limits are read from the wrapped
 * widget's provider info. Load failures are logged and reported to exception tracking, and
 * onRelease drops both children.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;
import com.xmarshmallow.home.R;

/**
 * A {@code PageItemView} used to display "advanced" home widgets.
 */
public class AdvWidgetItemView extends PageItemView implements HasViewWrapper {

    /**
     * Tag for the error log written when a widget fails to load.
     */
    private static final String TAG = AdvWidgetItemView.class.getSimpleName();

    /**
     * Null while no widget is loaded, so every forwarding method checks it first.
     */
    private AdvWidgetComponent mAdvWidgetComponent;
    /**
     * Created on first need and then reused by toggling its visibility rather than being
     * recreated.
     */
    private WidgetPlaceholderView mWidgetPlaceholderView;
    /**
     * Taken from the provider info on a successful load and used to switch cached drawing on
     * outside the focused state and off while focused.
     */
    private boolean mHardwareLayer;

    /**
     * Creates an {@code AdvWidgetItemView}. An AdvWidgetItemView is used to display "advanced" app
     * widgets.
     *
     * @param scene the scene this view will be placed in.
     * @param item the item this view will represent.
     * @param pageItemViewListener listener for item view events.
     */
    public AdvWidgetItemView(Scene scene, Item item, PageItemViewListener pageItemViewListener) {
        super(scene, item, pageItemViewListener);
        setAnimateClick(false);
        setClickSound(false);
        setName(item.getPackageName());
    }

    @Override
    protected void doLongPress(float localX, float localY) {
        super.doLongPress(localX, localY);
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    /**
     * Null when no component is loaded, which makes isResizable false and getResizeInfo return
     * null.
     */
    private AppWidgetProviderInfo getAppWidgetInfo() {
        return mAdvWidgetComponent != null ? mAdvWidgetComponent.getHomeAdvWidget()
                .getAppWidgetInfo() : null;
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAdvWidgetComponent;
    }

    @Override
    public boolean isResizable() {
        AppWidgetProviderInfo appWidgetInfo = getAppWidgetInfo();
        // Only a loaded widget whose resize mode is not RESIZE_NONE counts as resizable, while
        // supportResizing answers true regardless.
        return appWidgetInfo != null
                && appWidgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
    }

    @Override
    public void onCreate() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onCreate();
        }
    }

    @Override
    public void onDefocus() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDefocus();
            // Cached drawing goes back on once the widget loses focus, which is the reverse of
            // onFocus.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDestroy();
        }
    }

    @Override
    public void onFocus() {
        if (mAdvWidgetComponent != null) {
            // Cached drawing is switched off before the widget gets focus, so a focused
            // hardware-layer widget draws live.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(false);
            }
            mAdvWidgetComponent.onFocus();
        }
    }

    @Override
    public void onLayout(int availableWidth, int availableHeight) {
        // Takes the whole available area, and setSize passes the same size on to the children.
        setSize(availableWidth, availableHeight);
    }

    @Override
    public void onPause() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onPause();
        }
    }

    @Override
    public void onRelease() {
        if (mAdvWidgetComponent != null) {
            // Both children are detached and their references cleared, so a later
            // setAdvancedWidget builds fresh ones.
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
        }
        if (mWidgetPlaceholderView != null) {
            removeChild(mWidgetPlaceholderView);
            mWidgetPlaceholderView = null;
        }
    }

    @Override
    public void onResume() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onResume();
        }
    }

    @Override
    public void onStart() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStart();
        }
    }

    @Override
    public void onStop() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStop();
        }
    }

    @Override
    public ResizeInfo getResizeInfo() {
        ResizeInfo resizeInfo = null;
        AppWidgetProviderInfo appWidgetInfo = getAppWidgetInfo();
        if (appWidgetInfo != null) {
            if (appWidgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
                resizeInfo = new ResizeInfo();
                resizeInfo.mode = appWidgetInfo.resizeMode;
                // Each minimum span is the smaller of the minimum resize size and the minimum
                // size. For example, minResizeWidth 40 and minWidth 110 give minSpanX 40. The
                // values are copied as given, without conversion.
                resizeInfo.minSpanX = Math.min(appWidgetInfo.minResizeWidth,
                        appWidgetInfo.minWidth);
                resizeInfo.minSpanY = Math.min(appWidgetInfo.minResizeHeight,
                        appWidgetInfo.minHeight);
            }
        }
        return resizeInfo;
    }

    /**
     * Gets {@code HomeAdvWidget} error label from resources.
     * @param widget Widget that should be presented.
     * @return Widget error label.
     */
    private String createErrorLabel(HomeAdvWidget widget) {
        Resources resources = getScene().getContext().getResources();
        // With a widget, a newline and the widget class name follow the error text; with null,
        // only the error text is returned.
        StringBuilder labelBuilder = new StringBuilder(
                resources.getString(R.string.home_error_loading_widget));
        if (widget != null) {
            labelBuilder.append('\n');
            labelBuilder.append(widget.getClassName());
        }
        return labelBuilder.toString();
    }

    /**
     * Prefers the provider label. Without provider info it falls back to the error label with the
     * class name, and with a null widget or a null provider label it falls back to the bare error
     * label.
     */
    private String createPlaceHolderLabel(HomeAdvWidget widget) {
        String label = null;
        if (widget != null) {
            AdvWidgetProviderInfo widgetInfo = widget.getAppWidgetInfo();
            if (widgetInfo != null) {
                label = widgetInfo.label;
            } else {
                label = createErrorLabel(widget);
            }
        }
        if (label == null) {
            label = createErrorLabel(null);
        }
        return label;
    }

    @Override
    public void setSize(float width, float height) {
        // The component and the placeholder are always sized exactly like this view.
        super.setSize(width, height);
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setSize(width, height);
        }
        if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setSize(width, height);
        }
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    /**
     * Reset the AdvWidget Component.
     *
     * @param advWidget the advanced home widget.
     * @param advWidgetManager the {@code HomeAdvWidgetManager} used to initialize widgets.
     * @param defaultWidget Flag indicating if this is a default widget.
     * @param isSafeMode flag indicating if device is in safe mode
     */
    public void setAdvancedWidget(HomeAdvWidget advWidget,
            HomeAdvWidgetManager advWidgetManager, boolean defaultWidget, boolean isSafeMode) {

        // The same host view as the current one returns at once and keeps the present state. Any
        // other widget, or null, first removes the current component.
        if (mAdvWidgetComponent != null) {
            if (advWidget == null) {
                removeCurrentAdvWidgetView();
            } else if (mAdvWidgetComponent.getHomeAdvWidget() != null
                    && advWidget.getHostView() != null
                    && advWidget.getHostView()
                    == mAdvWidgetComponent.getHomeAdvWidget().getHostView()) {
                return;
            } else {
                removeCurrentAdvWidgetView();
            }
        }
        // Any placeholder is hidden before deciding what to show, so a successful load leaves only
        // the widget visible.
        showWidgetPlaceHolderView(false, advWidget);

        if (advWidget != null) {
            // In safe mode the widget is never initialized, and a placeholder appears only for
            // non-default widgets, with no error tracked.
            if (isSafeMode) {
                showWidgetPlaceHolderView(!defaultWidget, advWidget);
            } else {
                boolean initialized = advWidgetManager.initializeWidget(advWidget);
                if (initialized && advWidget.getHostView() != null) {
                    AdvWidgetHostView advWidgetHostView = advWidget.getHostView();
                    // A host view still attached to an earlier container is detached first,
                    // because an Android view can have only one parent.
                    if (advWidgetHostView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                        ((ViewGroup) advWidgetHostView.getParent()).removeView(advWidgetHostView);
                    }
                    // The component goes directly after the blocking area in child order and is
                    // marked not focusable for keyboard focus. The name and button description
                    // take the provider label.
                    mAdvWidgetComponent = new AdvWidgetComponent(getScene(), advWidget,
                            new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
                    mAdvWidgetComponent.setProperty("KeyboardFocusManager.NotFocusable");
                    addChildAfter(getBlockingArea(), mAdvWidgetComponent);
                    setName(advWidget.getAppWidgetInfo().label);
                    getButton().setDescription(advWidget.getAppWidgetInfo().label);
                    // The lifecycle state is refreshed before it is read. Cached drawing starts on
                    // for hardware-layer widgets except in the focused state, matching onDefocus.
                    updateLifecycleState();
                    mHardwareLayer = advWidget.getAppWidgetInfo().hardwareLayer;
                    // The lifecycle state is read after updateLifecycleState, so cached drawing is
                    // left off only when this view is focused right now.
                    if (mHardwareLayer && getLifeCycleState() != LIFECYCLE_FOCUSED) {
                        mAdvWidgetComponent.setCachedDrawingEnabled(true);
                    }
                } else {
                    // A failed default widget shows no placeholder and reports nothing, while a
                    // non-default one shows a blocking placeholder.
                    boolean blocking = !defaultWidget;
                    // Tracking happens only when the placeholder is newly created or turned
                    // visible, so repeated updates of a widget that keeps failing report once. The
                    // reasons come first, then the short component name, for example
                    // "initialization failed, " followed by the component.
                    if (showWidgetPlaceHolderView(blocking, advWidget)) {
                        String eventLabel = "";
                        if (!initialized) {
                            eventLabel = eventLabel + "initialization failed, ";
                        }
                        if (advWidget.getHostView() == null) {
                            eventLabel = eventLabel + "host view is null, ";
                        }
                        eventLabel = eventLabel
                                + getComponentName(advWidget.getPackageName(),
                                advWidget.getClassName());
                        if (!defaultWidget) {
                            trackErrorLoadingWidget(eventLabel);
                        }
                    }
                }

            }
        } else {
            // A null widget gets a placeholder only when not default, and an error is tracked only
            // when that placeholder newly appears outside safe mode.
            if (showWidgetPlaceHolderView(!defaultWidget, null) && !isSafeMode) {
                trackErrorLoadingWidget("HomeAdvWidget is null");
            }
        }
    }

    private static String getComponentName(String packageName, String className) {
        // Uses the short form, so a class inside the package appears as the package, a slash and
        // the relative class name.
        return new ComponentName(packageName, className).flattenToShortString();
    }

    private void removeCurrentAdvWidgetView() {
        // Reverses the setup: the not-focusable property is removed, the child is detached, and
        // the name and description are cleared.
        mAdvWidgetComponent.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAdvWidgetComponent);
        mAdvWidgetComponent = null;
        setName("");
        getButton().setDescription("");
    }

    /**
     * Returns true only when the placeholder goes from absent or hidden to visible, and callers
     * use this to decide whether to track an error. With show false it only hides the placeholder
     * and returns false.
     */
    private boolean showWidgetPlaceHolderView(boolean show, HomeAdvWidget advWidget) {
        boolean tracking = false;
        if (show) {
            if (mWidgetPlaceholderView == null) {
                String label = createPlaceHolderLabel(advWidget);
                mWidgetPlaceholderView = new WidgetPlaceholderView(getScene(), label);
                addChildAfter(getBlockingArea(), mWidgetPlaceholderView);
                tracking = true;
            } else if (!mWidgetPlaceholderView.isSetToVisible()) {
                tracking = true;
            }
            mWidgetPlaceholderView.setVisible(true);
        } else if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setVisible(false);
        }
        return tracking;
    }

    private static void trackErrorLoadingWidget(String reason) {
        // The exception is created but not thrown, serving only to carry a message and stack trace
        // for the log and the tracker.
        AdvWidgetException exception = new AdvWidgetException("ErrorLoadingWidget:" + reason);
        Log.e(TAG, "ErrorLoadingWidget", exception);
        TrackingUtil.trackException(Thread.currentThread(), exception);
    }

    /**
     * Used to set a callback for when a stray taps that is consumed by a scrollable inside the
     * widget (thus causing the scrollable to lose focus) occurs.
     * @param listener Callback
     */
    public void setTouchOnScrollableConsumedListener(
            TouchListeningViewWrapper.TouchOnScrollableConsumedListener listener) {
        // The listener reaches only the component that exists now, so a component created later
        // does not receive it.
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setTouchOnScrollableConsumedListener(listener);
        }
    }
}
