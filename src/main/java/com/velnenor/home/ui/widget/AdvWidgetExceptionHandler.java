package com.velnenor.home.ui.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.velnenor.flix.debug.Logx;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handles exceptions in an advanced widget and passes uncaught exceptions on to the default
 * exception handler.
 */
public class AdvWidgetExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The context text is used unchanged and forms the first, key-less section of the description.
     */
    private static String buildContextPattern(String context) {
        return context;
    }

    /**
     * For example ("class", "Clock", ":") gives "class:Clock".
     */
    private static String buildElementPattern(String key, String value, String divider) {
        return key + divider + value;
    }

    /**
     * Builds an exception description that will contain all the given exception context information
     * as a string. The description uses a standard pattern:
     * <ul>
     * <li>keySection1:keyValue1</li>
     * <li>keySection2:KeyValue2</li>
     * <li>etc.</li>
     * </ul>
     * @param context Information about Advanced Widget.
     * @param packageContext The {@link Context} associated with the Advanced Widget.
     * @param className The name of the class from which the exception is thrown.
     * @param packageName The name of the package from which the exception is thrown.
     * @param e The thrown exception.
     * @return The given context details as a communicable string exception description.
     */
    public static String buildExceptionDescription(String context, Context packageContext,
            String packageName, String className, Throwable e) {
        // Sections are joined with commas in a fixed order. For example, context "clock", version
        // "2.0", class "C" and package "p.q" give "clock,Version:2.0,class:C,package:p.q,"
        // followed by the stack trace.
        return buildContextPattern(context) + ","
                + buildVersionPattern(packageContext, packageName, ":") + ","
                + buildElementPattern("class", className, ":") + ","
                + buildElementPattern("package", packageName, ":") + ","
                + HomeDebug.getStackTrace(e);
    }

    /**
     * Falls back to "Version_unknown" only when the package is not installed. A null versionName
     * is returned as is and prints as "Version:null".
     */
    private static String buildVersion(Context packageContext, String packageName) {
        String version = "Version_unknown";
        try {
            PackageInfo packageInfo = packageContext.getPackageManager()
                    .getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // do nothing
        }
        return version;
    }

    private static String buildVersionPattern(Context packageContext, String packageName,
            String divider) {
        return "Version" + divider + buildVersion(packageContext, packageName);
    }

    /**
     * Checks the thread for the source of the exception.
     * <p>
     * The stack trace of the exception is inspected for classes in the
     * "com.velnenor.advancedwidget" or "com.sonyericsson.advancedwidget" packages and if any
     * exists the exception will be considered to come from the AdvWidget library.</p>
     * @param thread The thread that holds the advanced widget.
     * @param e The exception triggered.
     * @return An identifier for the source. Current identifiers: "unknown_source", "AdvWidget".
     */
    public static String getExceptionSource(Thread thread, Throwable e) {
        // Only the frames of e itself are checked, not those of its causes. The first matching
        // frame ends the scan.
        String result = "unknown_source";
        StackTraceElement[] elements = e.getStackTrace();
        for (StackTraceElement element : elements) {
            String className = element.getClassName();
            // Class name prefixes are matched exactly as written, so both package families count
            // as the library.
            if (className != null && (className.startsWith("com.velnenor.advancedwidget")
                    || className.startsWith("com.sonyericsson.advancedwidget"))) {
                result = "AdvWidget";
                break;
            }
        }
        return result;
    }

    /**
     * Builds meaningful contextual details around exception then logs and tracks it to GA.
     * @param context Information about Advanced Widget.
     * @param packageContext The {@link Context} associated with the Advanced Widget.
     * @param className The name of the class from which the exception is thrown.
     * @param packageName The name of the package from which the exception is thrown.
     * @param exceptionTrigger Information about the process that triggered the exception.
     * @param e The thrown exception.
     */
    public static void logTrackAndPushExceptionToGA(String context, Context packageContext,
            String packageName, String className, String exceptionTrigger, Throwable e) {
        // exceptionTrigger is prepended with no separator, so any spacing must be part of it.
        String message = AdvWidgetExceptionHandler
                .buildExceptionDescription(context, packageContext, packageName, className, e);
        Logx.Short.w(exceptionTrigger + message);
        TrackingUtil.pushDeepException(message);
    }

    /**
     * Each notify method iterates over a copy, so an observer may add or remove observers from its
     * callback without a ConcurrentModificationException.
     */
    private final List<AdvWidgetExceptionObserver> mAdvWidgetExceptionObservers = new ArrayList<
            AdvWidgetExceptionObserver>();

    private final Handler mHandler;

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * Create an exception handler to use for Advanced Widgets.
     * @param handler The Handler to be used.
     *
     * @see #setDefaultUncaughtExceptionHandler()
     */
    public AdvWidgetExceptionHandler(Handler handler) {
        mHandler = handler;
    }

    private void notifyCaughtException(Exception exception, final UUID uuid) {
        List<AdvWidgetExceptionObserver> observers =
                new ArrayList<AdvWidgetExceptionObserver>(mAdvWidgetExceptionObservers);
        for (AdvWidgetExceptionObserver exceptionObserver : observers) {
            exceptionObserver.onCaughtException(exception, uuid);
        }
    }

    private void notifyUncaughtException(Exception exception) {
        List<AdvWidgetExceptionObserver> observers =
                new ArrayList<AdvWidgetExceptionObserver>(mAdvWidgetExceptionObservers);
        for (AdvWidgetExceptionObserver exceptionObserver : observers) {
            exceptionObserver.onUncaughtException(exception);
        }
    }

    private void notifyUpdateState(final UUID uuid) {
        List<AdvWidgetExceptionObserver> observers =
                new ArrayList<AdvWidgetExceptionObserver>(mAdvWidgetExceptionObservers);
        for (AdvWidgetExceptionObserver exceptionObserver : observers) {
            exceptionObserver.onExceptionUpdateState(uuid);
        }
    }

    /**
     * Stores and adds an exception observer.
     * @param exceptionObserver Observer to be added.
     */
    public void addAdvWidgetExceptionObserver(AdvWidgetExceptionObserver exceptionObserver) {
        mAdvWidgetExceptionObservers.add(exceptionObserver);
    }

    /**
     * Handles specific exception with the defined context.
     * @param exception The specific exception that needs to be handled.
     * @param uuid The uuid of the widget related to the handled exception.
     */
    public void handleException(final Exception exception, final UUID uuid) {
        // The update state is sent synchronously, so the failing view enters its exception state
        // before it dispatches again. The caught-exception callback is deferred to the handler's
        // thread.
        notifyUpdateState(uuid);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyCaughtException(exception, uuid);
            }
        });
    }

    /**
     * Cleans up the ExceptionHandler as a whole.
     * <p>
     * Removes registered widgets and restores back to the default uncaught exception handler.
     */
    public void onDestroy() {
        mAdvWidgetExceptionObservers.clear();
        // If setDefaultUncaughtExceptionHandler was never called, this stores null as the process
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler);
    }

    /**
     * Removes an exception observer from the list of exception observers.
     * @param exceptionObserver Observer to be removed.
     */
    public void removeAdvWidgetExceptionObserver(AdvWidgetExceptionObserver exceptionObserver) {
        mAdvWidgetExceptionObservers.remove(exceptionObserver);
    }

    /**
     * Makes the AdvWidget exception handler the default uncaught exception handler.
     * <p>
     * Saves the current default handler the first time this is called and then sets this
     * handler as the default.</p>
     */
    @SuppressWarnings("hiding")
    public void setDefaultUncaughtExceptionHandler() {
        // The previous default is captured only once, so a repeated call cannot save this handler
        // as its own fallback and loop.
        if (mDefaultUncaughtExceptionHandler == null) {
            mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // An AdvWidgetException goes to the default handler first, whatever its source; the source
        // only decides between the other two paths.
        final String source = getExceptionSource(thread, ex);
        final boolean belongsToWidget = source.equals("AdvWidget");
        if (ex instanceof AdvWidgetException) {
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        } else if (belongsToWidget) {
            // For widget exceptions the crashing thread returns at once. The observers and then
            // the default handler run later, on the Handler's thread, in that order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Observers only take exceptions, errors go straight to the default handler
                    if (ex instanceof Exception) {
                        notifyUncaughtException((Exception) ex);
                    }
                    mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
            });
        } else {
            /*
             * Track exceptions that are related to home and not the widget.
             */
            TrackingUtil.trackException(thread, ex);
            // Home exceptions are tracked before the default handler runs, because that handler
            // may end the process.
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
