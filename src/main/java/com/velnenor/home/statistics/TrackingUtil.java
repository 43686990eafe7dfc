package com.velnenor.home.statistics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPresenter;

/**
 * Helper class for setting the global tracker.
 */
public class TrackingUtil {

    private final static String LOG_TAG = TrackingUtil.class.getSimpleName();
    /**
     * All static state is accessed through synchronized static methods, so the class lock guards
     * it. Tracking stays off until a subscriber enables it.
     */
    private static boolean sTrackingEnabled;
    /**
     * Last screen pushed, used to suppress consecutive duplicate screen views.
     */
    private static String sScreen = null;
    /**
     * Set at class load, so no forced refresh happens in the first ten minutes after load.
     */
    private static long sLastRefreshRequestTime = System.currentTimeMillis();

    /**
     * Create a {@link com.velnenor.gagtmhelper.GaGtmSubscriber} and listen to the tracking status.
     * @param context The context.
     * @return The subscriber will automatically change the status on the TrackingUtil.
     */
    public static GaGtmSubscriber createGaGtmSubscriber(Context context) {
        return new HomeGaGtmSubscriber(context);
    }

    /**
     * Get the screen name for GA,
     * @param state The desktop state.
     * @return GA screen name.
     */
    public static String getDesktopScreen(DesktopPresenter.DesktopState state) {
        // Any state not listed maps to "Desktop".
        switch (state) {
            case EDIT:
                return "CuiOptions";
            case CUI_MAIN_MENU:
                return "CuiMainMenu";
            case CUI_SUB_MENU:
                return "CuiSubMenu";
            default:
                return "Desktop";
        }
    }

    /**
     * Get the GTM category representation of the id.
     * @param id The id.
     * @return Tracking category.
     */
    public static String getTrackingCategory(String id) {
        // Unknown ids throw IllegalArgumentException; a null id throws NullPointerException from
        // the string switch.
        switch (id) {
            case "apptray":
                return "Apptray";
            case "stage":
                return "ClassicMode_Stage";
            case "desktop":
                return "ClassicMode_Desktop";
            case "stage_dynamic":
                return "ModernMode_Stage";
            case "desktop_automatic":
                return "ModernMode_Desktop";
            case "search_suggestions":
                return "Search";

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Get the string representation of the item suitable for GTM.
     * @param item The item.
     * @return Tracking name.
     */
    public static String getTrackingName(Item item) {
        String label;

        // A null item or one without a package name gives an empty label.
        if (item == null || item.getPackageName() == null) {
            label = "";
        } else {
            // Folders are labelled by folder name instead of package.
            if (item instanceof FolderItem) {
                label = "Folder: " + ((FolderItem) item).getName();
            } else {
                StringBuilder sb = new StringBuilder(item.getPackageName());

                // The intent's component class comes first, then the widget class name. Otherwise
                // the label is the package name alone.
                if (item.getIntent() != null && item.getIntent().getComponent() != null) {
                    sb.append('/');
                    sb.append(item.getIntent().getComponent().getShortClassName());
                } else if (item instanceof WidgetItem) {
                    sb.append('/');
                    sb.append(((WidgetItem) item).getClassName());
                } else if (item instanceof AdvWidgetItem) {
                    sb.append('/');
                    sb.append(((AdvWidgetItem) item).getClassName());
                }

                label = sb.toString();
            }
        }

        return label;
    }

    /**
     * @return True if tracking is enabled.
     */
    public static synchronized boolean isTrackingEnabled() {
        return sTrackingEnabled;
    }

    /**
     * This method should be called by clients after explicit calls to GaGtmUtils.getInstance().getContainerHolder().refresh()
     */
    public static synchronized void notifyContainerRefreshStarted() {
        sLastRefreshRequestTime = System.currentTimeMillis();
    }

    /**
     * Send deep exception messages to GTM.
     * @param exception The string that gets parsed into a GTM exception.
     */
    public static synchronized void pushDeepException(String exception) {
        if (sTrackingEnabled) {
            GaGtmUtils.getInstance().pushException(exception);
        }
    }

    /**
     * Synchronously forces a container refresh if the last refresh request was more than ten minutes ago
     * and the last refresh for the container has been executed more than 20 hours ago.
     */
    private static synchronized void refreshContainerIfNeeded() {
        long now = System.currentTimeMillis();

        // Both limits must pass: 1000 * 60 * 10 = 600,000 ms (10 minutes) since the last request,
        // and 1000 * 60 * 60 * 20 = 72,000,000 ms (20 hours) since the container's last refresh.
        if (sTrackingEnabled && now - sLastRefreshRequestTime > 1000 * 60 * 10) {
            ContainerHolder holder = GaGtmUtils.getInstance().getContainerHolder();
            if (holder != null) {
                Container container = holder.getContainer();
                if (container != null
                        && System.currentTimeMillis() - container.getLastRefreshTime() > 1000 * 60 * 60 * 20) {
                    Log.d(LOG_TAG, "Forcing GTM container refresh!");
                    // The timestamp is updated before refreshing, so events within the next ten
                    // minutes do not force another refresh.
                    notifyContainerRefreshStarted();
                    holder.refresh();
                }
            }
        }
    }

    /**
     * Send an event.
     *
     * @param category The category.
     * @param action The action.
     * @param label The label.
     * @param value The value.
     */
    public static synchronized void sendEvent(String category, String action, String label, long value) {
        if (sTrackingEnabled) {
            // The refresh check runs synchronously on each event, and only while tracking is
            // enabled.
            refreshContainerIfNeeded();

            GaGtmUtils.getInstance().pushEvent(category, action, label, value);
        }
    }

    /**
     * Call this method every time the screen changes.
     * @param screen The new screen name. Use {@link #getDesktopScreen(com.velnenor.home.desktop.DesktopPresenter.DesktopState)} for the desktop states.
     */
    public static synchronized void setScreen(String screen) {
        if (sTrackingEnabled) {
            // Make sure we don't send duplicates since we don't want them in analytics.
            if (!screen.equals(sScreen)) {
                GaGtmUtils.getInstance().pushAppView(screen);
                sScreen = screen;
            }
        }
    }

    /**
     * Set if tracking is enabled.
     * @param tracking True if tracking is enabled, false otherwise.
     */
    public static synchronized void setTrackingEnabled(boolean tracking) {
        sTrackingEnabled = tracking;
    }

    /**
     * Log exception if tracking is enabled.
     *
     * @param thread The thread.
     * @param t The throwable.
     */
    public static synchronized void trackException(Thread thread, Throwable t) {
        if (sTrackingEnabled) {
            // Reports against the given thread; the overload below uses the calling thread.
            GaGtmExceptionParser.generateCrash(thread, t);
        }
    }

    /**
     * Log exception if tracking is enabled.
     *
     * @param t The throwable.
     */
    public static synchronized void trackException(Throwable t) {
        if (sTrackingEnabled) {
            GaGtmExceptionParser.generateCrash(Thread.currentThread(), t);
        }
    }

    private static class HomeGaGtmSubscriber extends GaGtmSubscriber {
        private final Context mContext;

        public HomeGaGtmSubscriber(Context context) throws IllegalArgumentException {
            super(context);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Re-reads the system setting whenever it changes.
            setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(mContext));
        }

        @Override
        public void subscribeGaSettingChanges() {
            super.subscribeGaSettingChanges();

            // Reads the initial setting value as soon as subscription starts.
            setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(mContext));
        }
    }
}
