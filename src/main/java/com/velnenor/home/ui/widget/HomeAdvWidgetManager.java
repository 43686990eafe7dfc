/*
 * Keeps a registry of advanced widgets keyed by UUID and loads them either synchronously or
 * through a Worker task. In the async path, onExecute reads provider info from the package manager
 * and builds the widget. onFinish then creates the proxy and runs init, create and configure, and
 * depending on the result it registers the widget, reports failure, or parks the widget in a
 * pending map. A parked widget waits until its host's onConfigured callback reaches
 * configuredWidget. Listener callbacks are posted to the Handler the caller supplies, and both
 * maps are concurrent because worker tasks and callers touch them. Loading reads mActivity's
 * package manager, so setActivity has to be called before any load.
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.data.AdvWidgetItem;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HomeAdvWidgetManager {

    /**
     * Holds fully loaded widgets, one instance per UUID, because every insert uses putIfAbsent and
     * keeps the first instance stored; entries leave through destroyWidget, removeWidget or
     * onDestroy.
     */
    private final ConcurrentMap<UUID, HomeAdvWidget> mRegisteredWidgets = new ConcurrentHashMap<
            UUID, HomeAdvWidget>();

    /**
     * Widgets whose onConfigure returned 0, kept with their listener and handler until
     * configuredWidget removes them or onDestroy clears the map.
     */
    private final ConcurrentMap<UUID, PendingAdvWidget> mPendingWidgets = new ConcurrentHashMap<
            UUID, PendingAdvWidget>();

    private final Context mContext;

    /**
     * Async loads are posted here as a task whose onExecute builds the widget and whose onFinish
     * runs its lifecycle.
     */
    protected final Worker mWorker;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * Set through setActivity and handed to each new widget as its host activity;
     * loadAdvWidgetProviderInfo calls its getPackageManager, so it must be non-null before any
     * load.
     */
    protected Activity mActivity;

    /**
     * Callbacks for the three outcomes of loadWidgetAsync, always delivered through the Handler
     * given to that call. The silent variant is used when onConfigure returns -1, and the plain
     * one when info, widget or proxy is missing or onFinish throws.
     */
    public interface OnLoadListener {
        void onAdvWidgetLoaded(HomeAdvWidget widget);
        void onAdvWidgetLoadingFailed(String packageName, String className, UUID uuid);
        void onAdvWidgetLoadingFailedSilent(String packageName, String className, UUID uuid);
    }

    public HomeAdvWidgetManager(Context context, AdvWidgetProviderHelper advHelper, Worker worker,
            AdvWidgetExceptionHandler exceptionHandler) {
        mContext = context;
        mWorker = worker;
        mAdvWidgetProviderHelper = advHelper;
        mAdvWidgetExceptionHandler = exceptionHandler;
    }

    /**
     * Builds one warning line from tag, postfix, package and class, for example "AdvWidget:Loading
     * advanced widget failed for " followed by "pkg / cls".
     */
    private void logAdvWidgetLoadingFailed(String logTag, String packageName,
            String className, String postFix) {
        Logx.Short.w(logTag + ":" + postFix + packageName + " / " + className);
    }

    /**
     * Posting makes the listener run on the handler's thread rather than wherever onFinish or
     * configuredWidget happens to be running.
     */
    private void notifyAdvWidgetLoaded(Handler handler,
            final OnLoadListener listener, final HomeAdvWidget advWidget) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onAdvWidgetLoaded(advWidget);
            }
        });
    }

    /**
     * The silent flag is captured when the runnable is built and only selects which of the two
     * failure callbacks runs.
     */
    private void notifyAdvWidgetLoadingFailed(Handler handler, final OnLoadListener listener,
            final String packageName, final String className, final UUID uuid,
            final boolean silent) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (silent) {
                    listener.onAdvWidgetLoadingFailedSilent(packageName, className, uuid);
                } else {
                    listener.onAdvWidgetLoadingFailed(packageName, className, uuid);
                }
            }
        });
    }

    /**
     * A fresh host is given to each widget instance; the full-screen effect hooks do nothing, and
     * onConfigured forwards its own id and status to configuredWidget, which completes loads left
     * pending.
     */
    class HomeAdvWidgetHost extends AdvWidgetHost {

        @Override
        public void addFullScreenEffect(View view) {
        }

        @Override
        public void onConfigured(int status) {
            HomeAdvWidgetManager.this.configuredWidget(getId(), status);
        }

        @Override
        public void removeFullScreenEffect(View view) {
        }
    }

    /**
     * Finishes a load left pending when onConfigure returned 0. Removing the entry first means it
     * runs at most once per entry, and an unknown or already handled uuid is ignored. On success
     * the widget is registered and the listener gets it. On failure the listener is not called.
     */
    protected void configuredWidget(UUID uuid, int status) {
        PendingAdvWidget pendingAdvWidget = mPendingWidgets.remove(uuid);
        if (pendingAdvWidget == null) {
            return;
        }
        HomeAdvWidget advWidget = pendingAdvWidget.mAdvWidget;
        Handler handler = pendingAdvWidget.mHandler;
        OnLoadListener onLoadListener = pendingAdvWidget.mListener;
        // Status 1 means the configuration succeeded
        if (status == 1) {
            advWidget.onConfigurationSuccess();
            advWidget.createHostView();
            // putIfAbsent leaves any instance already registered under this uuid in place.
            mRegisteredWidgets.putIfAbsent(uuid, advWidget);
            notifyAdvWidgetLoaded(handler, onLoadListener, advWidget);
        } else {
            // A failed deferred configuration removes the widget, and no listener callback is
            // posted, unlike the immediate -1 case in loadWidgetAsync.
            advWidget.onConfigurationFail();
            advWidget.onRemove();
        }
    }

    /**
     * Works only on a registered widget, otherwise it throws IllegalStateException. It first
     * re-runs initializeWidget to fill in any missing lifecycle step, ignores that result, and
     * then passes extras to onCustomize.
     */
    public void customizeAdvWidget(AdvWidgetItem item, Bundle extras) {
        UUID uuid = item.getId();
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        if (advWidget == null) {
            throw new IllegalStateException("HomeAdvWidget was not loaded before trying to " +
                    "customize");
        }
        initializeWidget(advWidget);
        advWidget.onCustomize(extras);
    }

    /**
     * Destroy widget. Unlike onDestroy() this only destroys the single registered widget
     * with the given id.
     *
     * @param uuid of the widget to destroy
     */
    public void destroyWidget(UUID uuid) {
        // Removing before calling onDestroy means two callers with the same uuid destroy the
        // widget at most once, and an unknown uuid is a no-op.
        HomeAdvWidget advWidget = mRegisteredWidgets.remove(uuid);
        if (advWidget != null) {
            advWidget.onDestroy();
        }
    }

    /**
     * Returns a random UUID, which callers pass as the widget id to the load methods.
     */
    public UUID generateId() {
        return UUID.randomUUID();
    }

    public AdvWidgetExceptionHandler getAdvWidgetExceptionHandler() {
        return mAdvWidgetExceptionHandler;
    }

    /**
     * Returns null when the uuid is not registered, and also when loadAdvWidgetProviderInfo found
     * no label.
     */
    public String getLabel(UUID uuid) {
        String label = null;
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        if (advWidget != null) {
            label = advWidget.getAppWidgetInfo().label;
        }
        return label;
    }

    /**
     * Initializes a widget
     *
     * @param widget to initialize
     * @return true if the proxy, the init and create lifecycle steps and the host view
     * are all in place
     */
    public boolean initializeWidget(HomeAdvWidget widget) {
        // Each step runs only if its result is missing, and the chain stops at the first step that
        // returns false. For example, with a proxy present and a lifecycle state of at least
        // INITIALIZED but below CONFIGURED, only onCreate runs, followed by createHostView if
        // there is no host view.
        boolean initialized = true;
        if (widget.getProxy() == null) {
            initialized = widget.createProxy();
        }
        if (initialized
                && widget.getLifeCycleState() < HomeAdvWidget.LIFE_CYCLE_STATE_INITIALIZED) {
            initialized = widget.onInit();
        }
        if (initialized
                && widget.getLifeCycleState() < HomeAdvWidget.LIFE_CYCLE_STATE_CONFIGURED) {
            initialized = widget.onCreate();
        }
        if (initialized && widget.getHostView() == null) {
            initialized = widget.createHostView();
        }
        if (!initialized) {
            Logx.Short.e("initializeWidget failed: " + widget);
        }
        return initialized;
    }

    /**
     * Returns null when the framework version is unsupported or the component or its application
     * cannot be found. Otherwise it returns the info with label, minimum spans, resize data,
     * hardware-layer flag and scroll flag filled in from the helper.
     */
    public AdvWidgetProviderInfo loadAdvWidgetProviderInfo(String packageName, String className) {
        AdvWidgetProviderInfo advWidgetProviderInfo = new AdvWidgetProviderInfo();
        advWidgetProviderInfo.provider = new ComponentName(packageName, className);
        advWidgetProviderInfo.resizeMode = 0;
        // The local info object is still used in the log messages, so failures only null out
        // result.
        AdvWidgetProviderInfo result = advWidgetProviderInfo;
        try {
            PackageManager pm = mActivity.getPackageManager();
            // GET_META_DATA makes the returned ActivityInfo carry its metaData bundle, which is
            // passed on to the helper readers below.
            ActivityInfo activityInfo = pm.getActivityInfo(advWidgetProviderInfo.provider,
                    PackageManager.GET_META_DATA);
            float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
            if (!AdvWidgetProviderHelper.isVersionSupported(version)) {
                Logx.Short.w("AdvWidgetFrwk Version not supported " + advWidgetProviderInfo.
                        provider);
                // Widget not supported by framework version.
                result = null;
            } else {
                CharSequence label = activityInfo.loadLabel(pm);
                advWidgetProviderInfo.label = label != null ? label.toString() : null;
                final ApplicationInfo info = activityInfo.applicationInfo;
                // getResourcesForApplication can also throw NameNotFoundException, which lands in
                // the same catch and yields null.
                final Resources res = pm.getResourcesForApplication(info);
                advWidgetProviderInfo.minWidth = mAdvWidgetProviderHelper.getMinWidgetSpanX(
                        activityInfo, res);
                advWidgetProviderInfo.minHeight = mAdvWidgetProviderHelper.getMinWidgetSpanY(
                        activityInfo, res);
                advWidgetProviderInfo.resizeMode = mAdvWidgetProviderHelper.getResizeMode(
                        activityInfo, res);
                // The minimum resize spans are read only for a non-zero resize mode; otherwise
                // they keep their default values.
                if (advWidgetProviderInfo.resizeMode != 0) {
                    advWidgetProviderInfo.minResizeWidth = mAdvWidgetProviderHelper
                            .getMinResizeWidgetSpanX(activityInfo, res);
                    advWidgetProviderInfo.minResizeHeight = mAdvWidgetProviderHelper.
                            getMinResizeWidgetSpanY(activityInfo, res);
                }
                advWidgetProviderInfo.hardwareLayer = mAdvWidgetProviderHelper
                        .getUseHardwareLayer(activityInfo, res);
                advWidgetProviderInfo.isScrollable = mAdvWidgetProviderHelper.getIsScrollable(
                        activityInfo, res);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logx.Short.w("Failed fetching widget activity info for "
                    + advWidgetProviderInfo.provider);
            result = null;
        }
        return result;
    }

    /**
     * The arguments are checked on the caller's thread, so a null argument throws before any work
     * is posted to the worker.
     */
    public void loadWidgetAsync(final String packageName, final String className,
            final UUID widgetId, final OnLoadListener listener, final Handler handler)
            throws IllegalArgumentException {

        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (widgetId == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }
        mWorker.post(new Worker.Task() {

            // Carries the built widget from onExecute to onFinish. It stays null if provider info
            // is missing or onExecute throws, which sends onFinish into the non-silent failure
            // branch.
            private HomeAdvWidget mWidget;

            @Override
            public void onExecute() {
                try {
                    AdvWidgetProviderInfo info = loadAdvWidgetProviderInfo(packageName, className);
                    if (info != null) {
                        HomeAdvWidget newWidget = HomeAdvWidgetFactory.createInstance(mContext,
                                mAdvWidgetExceptionHandler, info);
                        newWidget.setId(widgetId);
                        newWidget.setHostActivity(mActivity);
                        newWidget.setHost(new HomeAdvWidgetHost());
                        newWidget.createClazz();
                        mWidget = newWidget;
                    }
                } catch (RuntimeException e) {
                    // The exception is only logged here; the listener learns of the failure in
                    // onFinish, because mWidget is still null.
                    logTrackAndPushExceptionToGA(e, packageName, className,
                            "Loading advanced widget async failed in onExecute due to ");
                }
            }

            @Override
            public void onFinish() {
                try {
                    // A failed createProxy also falls into the failure branch. The results of
                    // onInit and onCreate are not checked here, unlike in initializeWidget.
                    if (mWidget != null && mWidget.createProxy()) {
                        mWidget.onInit();
                        mWidget.onCreate();
                        int configureResult = mWidget.onConfigure();
                        // Any result other than 1, -1 or 0 leaves the widget unregistered,
                        // unstored and the listener uncalled.
                        switch (configureResult) {
                            case 1: // configured
                                mWidget.onConfigurationSuccess();
                                mWidget.createHostView();
                                // If another load has already registered this id, the earlier
                                // instance is kept and is the one handed to the listener, so
                                // callers and the map hold the same object.
                                HomeAdvWidget previousWidget =
                                    mRegisteredWidgets.putIfAbsent(widgetId, mWidget);
                                if (previousWidget != null) {
                                    mWidget = previousWidget;
                                    // There is a race condition here when the same widget is
                                    // being loaded twice, since widget.onInit() and widget.onCreate
                                    // will be invoked twice (on two different instances).
                                }
                                notifyAdvWidgetLoaded(handler, listener, mWidget);
                                break;
                            case -1: // configuration failed
                                mWidget.onConfigurationFail();
                                mWidget.onRemove();
                                notifyAdvWidgetLoadingFailed(handler, listener, packageName,
                                        className, widgetId, true);
                                break;
                            case 0: // configuration pending, finished in configuredWidget()
                                // The listener and handler are stored with the widget so
                                // configuredWidget can notify later. putIfAbsent keeps an earlier
                                // pending entry for the same id.
                                PendingAdvWidget pendingWidget = new PendingAdvWidget(mWidget,
                                        listener, handler);
                                mPendingWidgets.putIfAbsent(widgetId, pendingWidget);
                                break;
                            default:
                                break;
                        }
                    } else {
                        notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                                widgetId, false);

                        logAdvWidgetLoadingFailed("AdvWidget", packageName, className,
                                "Loading advanced widget failed for ");
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException anywhere in the lifecycle calls gives a non-silent
                    // failure callback and is then logged and tracked.
                    notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                            widgetId, false);
                    logTrackAndPushExceptionToGA(e, packageName, className,
                            "Loading advanced widget async failed in onFinish due to ");
                }
            }
        });
    }

    /**
     * Ties a pending widget to the listener and handler of the load that started it; mListener is
     * left non-final so onDestroy can drop it.
     */
    private static class PendingAdvWidget {

        final HomeAdvWidget mAdvWidget;

        OnLoadListener mListener;

        final Handler mHandler;

        public PendingAdvWidget(HomeAdvWidget widget, OnLoadListener listener,
                Handler handler) {
            mAdvWidget = widget;
            mListener = listener;
            mHandler = handler;
        }
    }

    /**
     * Returns an already registered widget as is; otherwise it builds one just as onExecute does
     * and registers it right after createClazz. It skips proxy, init, create and configure, and
     * returns null when provider info cannot be loaded. The package-manager lookups run on the
     * calling thread.
     */
    public HomeAdvWidget loadWidgetSync(String packageName, String className, UUID uuid)
            throws IllegalArgumentException {

        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        if (advWidget == null) {
            AdvWidgetProviderInfo info = loadAdvWidgetProviderInfo(packageName, className);
            if (info == null) {
                advWidget = null;
            } else {
                advWidget = HomeAdvWidgetFactory.createInstance(mContext,
                        mAdvWidgetExceptionHandler, info);
                advWidget.setId(uuid);
                advWidget.setHostActivity(mActivity);
                advWidget.setHost(new HomeAdvWidgetHost());
                advWidget.createClazz();
                HomeAdvWidget prevWidget = mRegisteredWidgets.putIfAbsent(uuid, advWidget);
                // Also happens when the id was registered earlier by the async path, since both
                // paths share the same map.
                if (prevWidget != null) {
                    // Someone concurrently loaded widget with same id
                    // Use previous, let the new instance be garbage collected
                    advWidget = prevWidget;
                }
            }
        }
        return advWidget;
    }

    /**
     * Passes on to the static handler with the fixed tag "AdvWidget" and this manager's context.
     */
    protected void logTrackAndPushExceptionToGA(Exception e, final String packageName,
            final String className, final String message) {
        AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext,
                packageName, className, message, e);
    }

    public void onDestroy() {
        /* Destroy all registered and pending widgets and forget them */
        for (Map.Entry<UUID, HomeAdvWidget> entry : mRegisteredWidgets.entrySet()) {
            HomeAdvWidget advWidget = entry.getValue();
            advWidget.onDestroy();
        }
        mRegisteredWidgets.clear();
        for (Map.Entry<UUID, PendingAdvWidget> entry : mPendingWidgets.entrySet()) {
            PendingAdvWidget pendingWidget = entry.getValue();
            HomeAdvWidget advWidget = pendingWidget.mAdvWidget;
            advWidget.onDestroy();
            // Dropping the listener releases the reference held by the pending entry.
            pendingWidget.mListener = null;
        }
        mPendingWidgets.clear();
        // The exception handler is shut down last, after every widget has been destroyed.
        mAdvWidgetExceptionHandler.onDestroy();
    }

    /**
     * Forwards the trim level only to registered widgets; pending widgets are not told.
     */
    public void onTrimMemory(int level) {
        Collection<HomeAdvWidget> widgets = mRegisteredWidgets.values();
        for (HomeAdvWidget w : widgets) {
            w.onTrimMemory(level);
        }
    }

    /**
     * Remove a widget. Unlike onDestroy() this only removes the single registered widget
     * with the given id.
     *
     * @param uuid of the widget to remove
     */
    public void removeWidget(UUID uuid) {
        // Same removal order as destroyWidget, but the widget gets onRemove instead of onDestroy.
        HomeAdvWidget advWidget = mRegisteredWidgets.remove(uuid);
        if (advWidget != null) {
            advWidget.onRemove();
        }
    }

    /**
     * Updates the activity for later loads and pushes it to registered widgets; widgets still
     * pending keep the activity they were built with.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        for (HomeAdvWidget advWidget : mRegisteredWidgets.values()) {
            advWidget.setHostActivity(activity);
        }
    }
}
