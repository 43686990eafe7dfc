/*
 * Shows a home-screen app widget inside a page item, either as the live AppWidgetHostView wrapped
 * in a TouchListeningViewWrapper or as a WidgetPlaceholderView with a text label. setAppWidget
 * chooses between the two and stores the HomeAppWidgetManager that the resize, remove and layout
 * methods later rely on. When no host view can be created, it schedules up to four delayed retries
 * whose outcome is only logged and tracked. onLayout and onResizeLayout pass the item's grid span
 * to the widget as a min/max size in dp, and onRelease drops both child views and the manager.
 * Load errors, failures and late successes are reported as TrackingUtil events.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetHostFactory;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;
import com.xmarshmallow.home.R;

/**
 * A presenter item view class for app widgets. Hosts a ViewWrapper with
 * Android view AppWidgetHostView but can
 * also fallback to a placeholder view {@link WidgetPlaceholderView}
 */
public class AppWidgetItemView extends PageItemView implements HasViewWrapper {
    static final String TAG = AppWidgetItemView.class.getSimpleName();

    /**
     * Non-null only while a live host view is shown; the focus, resize and touch-listener methods
     * check it before touching the widget.
     */
    private TouchListeningViewWrapper mAppWidgetView;

    /**
     * Created lazily on first show and afterwards only toggled visible or hidden, so it keeps the
     * label it was built with.
     */
    private WidgetPlaceholderView mWidgetPlaceHolderView;

    /**
     * Set only by setAppWidget when both a widget and a manager are given; while null,
     * getResizeInfo returns null, isResizable returns false, and onRemove and onResizeLayout do
     * nothing.
     */
    private HomeAppWidgetManager mHomeAppWidgetManager = null;

    /**
     * Last span passed to the widget, compared in onResizeLayout to skip unchanged sizes; both
     * start at 0, so the first real span always gets sent.
     */
    private int mColSpan;

    private int mRowSpan;

    /**
     * Used as the item name and button description once the live view is shown, and as the
     * placeholder label when the provider has none.
     */
    private String mContentDescription = "";

    /**
     * The name starts as the package name and is replaced by the content description when a live
     * view is attached, or cleared when one is removed.
     */
    public AppWidgetItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener);
        setAnimateClick(false);
        setClickSound(false);
        setName(item.getPackageName());
    }

    @Override
    protected void doLongPress(float x, float y) {
        super.doLongPress(x, y);
    }

    /**
     * Divides by the display density and rounds, e.g. 330 px at density 2.75 gives 120 dp.
     */
    private int convertPxToDp(int px) {
        float density = getScene().getContext().getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * Appends a newline and the widget's class name only for a non-null widget; the one caller
     * here passes null, so it yields just the resource string.
     */
    private String createErrorLabel(AppWidget appWidget) {
        Resources res = getScene().getContext().getResources();
        StringBuilder sb = new StringBuilder(res.getString(R.string.home_error_loading_widget));
        if (appWidget != null) {
            sb.append('\n');
            sb.append(appWidget.getClassName());
        }
        return sb.toString();
    }

    /**
     * Label precedence: the provider label the system reports for the widget id, then a non-empty
     * content description, then the generic error text.
     */
    private String createPlaceHolderLabel(AppWidget appWidget) {
        String name = null;
        if (appWidget != null) {
            Context context = getScene().getContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidget.getAppWidgetId());
            if (info != null) {
                name = info.loadLabel(context.getPackageManager());
            }
        }

        if (name == null) {
            if (!TextUtils.isEmpty(mContentDescription)) {
                name = mContentDescription;
            } else {
                name = createErrorLabel(null);
            }
        }

        return name;
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    /**
     * Returns null when there is no item, no manager, a RESIZE_NONE mode, or when the manager
     * rejects the id with IllegalArgumentException. Otherwise it returns the mode with minimum
     * spans taken from index 0 (x) and index 1 (y). The item is cast to WidgetItem without a
     * check.
     */
    @Override
    public ResizeInfo getResizeInfo() {
        final Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            final int appWidgetId = ((WidgetItem) item).getAppWidgetId();
            final int resizeMode = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            if (resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
                try {
                    final int[] minSpanXY = mHomeAppWidgetManager.getMinimumSpanXY(appWidgetId);
                    final ResizeInfo resizeInfo = new ResizeInfo();
                    resizeInfo.mode = resizeMode;
                    resizeInfo.minSpanX = minSpanXY[0];
                    resizeInfo.minSpanY = minSpanXY[1];
                    return resizeInfo;
                } catch (IllegalArgumentException e) {
                    Logx.e("Illegal appWidgetId " + appWidgetId + " " + e.toString());
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAppWidgetView;
    }

    /**
     * Uses the same resize-mode test as getResizeInfo without reading the minimum spans;
     * supportResizing answers true independently of this.
     */
    @Override
    public boolean isResizable() {
        final Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            final int appWidgetId = ((WidgetItem) item).getAppWidgetId();
            int resizeMode = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            return resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
        }
        return false;
    }

    /**
     * Cached drawing is turned back on when focus leaves and off again in onFocus; setAppWidget
     * gives a new view the same on state unless the item is focused.
     */
    @Override
    public void onDefocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(true);
        }
    }

    @Override
    public void onFocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(false);
        }
    }

    /**
     * Ignores the pixel size and sends the item's grid span instead; unlike the other methods, it
     * does not null-check getItem().
     */
    @Override
    public void onLayout(int width, int height) {
        ItemLocation location = getItem().getLocation();
        onResizeLayout(location.grid.colSpan, location.grid.rowSpan);
    }

    /**
     * Detaching both children and dropping the manager turns later resize and remove calls into
     * no-ops until setAppWidget runs again.
     */
    @Override
    public void onRelease() {
        if (mAppWidgetView != null) {
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
        }
        if (mWidgetPlaceHolderView != null) {
            removeChild(mWidgetPlaceHolderView);
            mWidgetPlaceHolderView = null;
        }
        mHomeAppWidgetManager = null;
    }

    /**
     * Frees the widget id through the manager; it does nothing after onRelease because the manager
     * is then null.
     */
    @Override
    public void onRemove() {
        final Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            final int appWidgetId = ((WidgetItem) item).getAppWidgetId();
            mHomeAppWidgetManager.removeAppWidget(appWidgetId);
        }
    }

    /**
     * The span is stored only after this guard passes, so a call made before a live view exists
     * does not block the later real update.
     */
    @Override
    public void onResizeLayout(int colSpan, int rowSpan) {
        if (mHomeAppWidgetManager == null || mAppWidgetView == null ||
                (colSpan == mColSpan && rowSpan == mRowSpan)) {
            return;
        }

        // Widget size per span, adjusted by the provider's default padding
        // minus the cell padding on each side.
        this.mColSpan = colSpan;
        this.mRowSpan = rowSpan;
        final AppWidgetHostView view = (AppWidgetHostView) mAppWidgetView.getView();
        Rect defaultPadding = AppWidgetHostView.getDefaultPaddingForWidget(
                getScene().getContext(), view.getAppWidgetInfo().provider, null);
        Resources resources = getScene().getContext().getResources();
        int widgetPadding = resources.getDimensionPixelSize(R.dimen.widget_cell_padding);
        int horizontalSpacePadding = defaultPadding.left + defaultPadding.right
                - widgetPadding * 2;
        int verticalSpacePadding = defaultPadding.top + defaultPadding.bottom
                - widgetPadding * 2;
        // Example: min cell width 100 px, colSpan 2, default left+right padding 16 and cell
        // padding 4 give a horizontal padding of 16 - 8 = 8 and a minWidth of 208 px, which is 104
        // dp at density 2.
        int minWidth = mHomeAppWidgetManager.getMinCellWidth() * colSpan + horizontalSpacePadding;
        int minHeight = mHomeAppWidgetManager.getMinCellHeight() * rowSpan + verticalSpacePadding;
        int maxWidth = mHomeAppWidgetManager.getMaxCellWidth() * colSpan + horizontalSpacePadding;
        int maxHeight = mHomeAppWidgetManager.getMaxCellHeight() * rowSpan + verticalSpacePadding;
        // App widget size options are expressed in dp, hence the conversion; passing null options
        // lets the host view build them from these four values.
        view.updateAppWidgetSize(null,
                convertPxToDp(minWidth),
                convertPxToDp(minHeight),
                convertPxToDp(maxWidth),
                convertPxToDp(maxHeight));
    }

    /**
     * Clears the not-focusable property that setAppWidget set, detaches the wrapper and blanks the
     * name and description. The caller must ensure mAppWidgetView is non-null.
     */
    private void removeCurrentWidgetView() {
        mAppWidgetView.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAppWidgetView);
        mAppWidgetView = null;
        setName("");
        getButton().setDescription("");
    }

    /**
     * Each attempt runs 1000 ms after it is scheduled. Attempt numbers run from 0 to 3, so there
     * are at most four tries. A try reuses a host view the widget has gained in the meantime;
     * otherwise it builds a fresh host and creates a view only if the system still has provider
     * info for the id.
     */
    private static void scheduleRetryInitAppWidgetHostView(final Context context,
            final AppWidget appWidget, final int attemptNbr) {
        // A Handler created without a looper binds to the calling thread's looper, so the retries
        // run on that thread.
        final Handler handler = new Handler();

        Runnable retry = new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Retry #" + attemptNbr
                        + " loading app widget host for " + appWidget);
                AppWidgetHostView appWidgetHostView = appWidget.getAppWidgetHostView();
                if (appWidgetHostView == null) {
                    try {
                        int appWidgetId = appWidget.getAppWidgetId();
                        AppWidgetHost host = HomeAppWidgetHostFactory.createInstance(context);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        AppWidgetProviderInfo widgetProviderInfo = appWidgetManager
                                .getAppWidgetInfo(appWidgetId);
                        if (widgetProviderInfo != null) {
                            appWidgetHostView = host.createView(context, appWidgetId,
                                    widgetProviderInfo);
                        }
                    } catch (Exception e) {
                        // Any exception counts as a failed attempt and falls through to the
                        // reschedule check.
                        Log.d(TAG, "Retry #" + attemptNbr + " exception", e);
                    }
                }

                if (appWidgetHostView != null) {
                    Log.d(TAG, "Retry #" + attemptNbr + " succeeded.");
                    // Success on attempt 0 is only logged, because trackWidgetLoadSuccess sends an
                    // event only for attempt numbers above 0.
                    trackWidgetLoadSuccess(appWidget, attemptNbr);
                } else if (attemptNbr < 3) {
                    Log.d(TAG, "Retry #" + attemptNbr + " failed, trying again.");
                    // The next attempt is scheduled from inside this one, so the tries stay one
                    // second apart and stop after attempt 3.
                    scheduleRetryInitAppWidgetHostView(context, appWidget, attemptNbr + 1);
                } else {
                    Log.d(TAG, "Retry #" + attemptNbr + " failed, giving up.");
                }

            }
        };

        handler.postDelayed(retry, 1000L);
    }

    /**
     * If the same host view is already shown, nothing changes. Otherwise the current view is
     * removed and either a placeholder or the new host view is shown. Default widgets get no
     * placeholder.
     */
    public void setAppWidget(AppWidget appWidget, HomeAppWidgetManager homeAppWidgetManager,
            boolean defaultWidget, boolean isSafeMode) {
        // Returns early when the wrapper already holds this widget's host view. A null widget or a
        // different view removes the current wrapper first.
        if (mAppWidgetView != null) {
            if (appWidget == null) {
                removeCurrentWidgetView();
            } else if (mAppWidgetView.getView() != null
                    && mAppWidgetView.getView() == appWidget.getAppWidgetHostView()) {
                return;
            } else {
                removeCurrentWidgetView();
            }
        }
        // Any placeholder is hidden first; the failure branches below show it again. Default
        // widgets pass false there, so it stays hidden for them.
        showWidgetPlaceHolderView(false, appWidget);

        if (appWidget == null || homeAppWidgetManager == null) {
            showWidgetPlaceHolderView(!defaultWidget, appWidget);
            // Errors are tracked only for non-default widgets, and not in safe mode.
            if (!isSafeMode && !defaultWidget) {
                trackWidgetLoadError(appWidget);
            }
        } else {
            // The manager is stored only in this branch; when the widget or the manager is null,
            // any earlier manager is kept.
            mHomeAppWidgetManager = homeAppWidgetManager;
            AppWidgetHostView appWidgetHostView = appWidget.getAppWidgetHostView();
            if (appWidgetHostView == null) {
                appWidgetHostView = homeAppWidgetManager.createAppWidgetHostView(
                        appWidget.getAppWidgetId());
                // Caching the created view on the AppWidget lets a later call with the same widget
                // hit the early return above.
                appWidget.setAppWidgetHostView(appWidgetHostView);
            }

            if (appWidgetHostView == null) {
                showWidgetPlaceHolderView(!defaultWidget, appWidget);
                if (!isSafeMode && !defaultWidget) {
                    Log.e(TAG, "ProviderInfo not found, failed to init " + appWidget);
                    trackWidgetLoadFailure(appWidget);
                    Context context = getScene().getContext().getApplicationContext();
                    // The retry receives the application context rather than the scene's, and it
                    // starts at attempt 0.
                    scheduleRetryInitAppWidgetHostView(context, appWidget, 0);
                }
            } else if (isSafeMode) {
                // In safe mode, the placeholder stands in for the live widget.
                showWidgetPlaceHolderView(!defaultWidget, appWidget);
            } else {

                // A host view taken from an earlier wrapper may still have a parent, and an
                // Android view can belong to only one parent.
                if (appWidgetHostView.getParent() != null) {
                    ((ViewGroup) appWidgetHostView.getParent()).removeView(appWidgetHostView);
                }

                // The wrapper is sized to the item's current size; setSize keeps it in step later.
                mAppWidgetView = new TouchListeningViewWrapper(getScene(), appWidgetHostView,
                        getWidth(), getHeight(),
                        new WidgetItemViewCreator.FindBlockingContainer(
                                getScene().getContext()));
                mAppWidgetView.setProperty("KeyboardFocusManager.NotFocusable");
                mAppWidgetView.setAutoUpdateViewBounds(true);
                // Inserted right after the blocking area, the same position the placeholder uses.
                addChildAfter(getBlockingArea(), mAppWidgetView);
                setName(mContentDescription);
                getButton().setDescription(mContentDescription);
                // The lifecycle state is refreshed before it is read below, so the cached-drawing
                // choice matches the current focus.
                updateLifecycleState();
                // Cached drawing is on unless the item is focused, the same default that
                // onDefocus sets.
                if (getLifeCycleState() != LIFECYCLE_FOCUSED) {
                    mAppWidgetView.setCachedDrawingEnabled(true);
                }
            }
        }
    }

    /**
     * The value is only stored; it takes effect on the next setAppWidget or on the first creation
     * of the placeholder.
     */
    public void setAppWidgetContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    /**
     * Forwards the size to whichever children exist so they track the item's bounds.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mAppWidgetView != null) {
            mAppWidgetView.setSize(width, height);
        }
        if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setSize(width, height);
        }
    }

    /**
     * Applies only to the current wrapper; the listener is not kept for a wrapper created later.
     */
    public void setTouchOnScrollableConsumedListener(
            TouchListeningViewWrapper.TouchOnScrollableConsumedListener listener) {
        if (mAppWidgetView != null) {
            mAppWidgetView.setTouchOnScrollableConsumedListener(listener);
        }
    }

    /**
     * The placeholder label comes from the widget passed on first creation; later calls only
     * change visibility. Hiding when no placeholder exists does nothing.
     */
    private void showWidgetPlaceHolderView(boolean show, AppWidget appWidget) {
        if (show) {
            if (mWidgetPlaceHolderView == null) {
                String text = createPlaceHolderLabel(appWidget);
                mWidgetPlaceHolderView = new WidgetPlaceholderView(getScene(), text);
                mWidgetPlaceHolderView.setSize(getWidth(), getHeight());
                addChildAfter(getBlockingArea(), mWidgetPlaceHolderView);
            }
            mWidgetPlaceHolderView.setVisible(true);
        } else if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setVisible(false);
        }
    }

    /**
     * Returns true even for widgets whose provider reports RESIZE_NONE.
     */
    @Override
    public boolean supportResizing() {
        return true;
    }

    /**
     * Covers the two early cases in setAppWidget: a null widget, or a widget without a manager. It
     * sends an ErrorLoadingWidget event with value 0 and logs the same text.
     */
    private static void trackWidgetLoadError(AppWidget appWidget) {
        String desc;
        if (appWidget == null) {
            desc = "appWidget is null, ";
        } else {
            desc = "appWidgetManager is null, " + appWidget.getPackageName() + "/"
                    + appWidget.getClassName();
        }
        TrackingUtil.sendEvent("General", "ErrorLoadingWidget", desc, 0L);
        Log.d(TAG, desc);
    }

    /**
     * Uses the same event action as trackWidgetLoadError, told apart by its description; the id is
     * written as "invalid" when it equals INVALID_APPWIDGET_ID.
     */
    private static void trackWidgetLoadFailure(AppWidget appWidget) {
        int appWidgetId = appWidget.getAppWidgetId();
        boolean validId = appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
        String desc = "appWidgetHostView is null, widget id "
                + (validId ? appWidgetId : "invalid") + ", " + appWidget.getPackageName() + "/"
                + appWidget.getClassName();
        TrackingUtil.sendEvent("General", "ErrorLoadingWidget", desc, 0L);
        Log.d(TAG, desc);
    }

    /**
     * Reports only recoveries on a retry numbered 1 or higher.
     */
    private static void trackWidgetLoadSuccess(AppWidget appWidget, int attemptNbr) {
        if (attemptNbr > 0) {
            String desc = "App widget host view loaded on retry # " + attemptNbr
                    + ". Widget id " + appWidget.getAppWidgetId() + " : " + appWidget.getPackageName()
                    + "/" + appWidget.getClassName();
            TrackingUtil.sendEvent("General", "LoadedWidgetAfterRetry", desc, 0L);
            Log.d(TAG, desc);
        }
    }

}
