/*
 * Builds widget-picker entries from the package manager. loadWidget turns one provider component
 * into a leaf item with spans, a type and a label. setupAdvWidget scans a package's activities for
 * advanced widgets and either files each into a category group or appends it as a leaf item. Both
 * paths share the main user handle captured at construction, the advanced-widget helper used for
 * versions and minimum spans, and categorizeWidget, which groups any activity whose metadata
 * carries a category id. Preview bitmaps are delegated to CuiWidgetPreviewLoader.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Used for categorizing and loading widgets from the PackageManager.
 */
public class CuiWidgetLoadHelper {

    /**
     * Tag for logging.
     */
    private static final String TAG = "CuiWidgetLoadHelper";

    /**
     * The associated context.
     */
    private final Context mContext;

    /**
     * The associated PackageManager.
     */
    private final PackageManager mPackageManager;

    /**
     * User handle of the running process. Advanced widgets are always attributed to it in
     * loadWidget, and addAdvWidget categorizes activities under it.
     */
    private final UserHandle mMainUser;

    /**
     * Class that handles loading of advanced widgets.
     */
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    /**
     * Class that handles the resizing of widgets.
     */
    private final WidgetSizeCalculator mWidgetSizeCalculator;

    /**
     * Creates a new CuiWidgetLoadHelper.
     *
     * @param context The context to use for loading resources.
     * @param packageManager The package manager to use for loading resources.
     * @param widgetSizeCalculator The component that resizes widgets.
     */
    public CuiWidgetLoadHelper(Context context, PackageManager packageManager,
            WidgetSizeCalculator widgetSizeCalculator) {
        mContext = context;
        mPackageManager = packageManager;
        mWidgetSizeCalculator = widgetSizeCalculator;
        // One advanced-widget helper is built per loader from the application's resource manager
        // and reused for every version and span lookup.
        mAdvWidgetProviderHelper = new AdvWidgetProviderHelper(HomeApplication
                .getResourceManager(mContext));
        mMainUser = android.os.Process.myUserHandle();
    }

    /**
     * Add an advanced widget to the widget group or to the widget list.
     *
     * @param activityInfo
     *            The ActivityInfo for the widget
     */
    private void addAdvWidget(ActivityInfo activityInfo, Map<String,
            CuiGridWidgetGroupItem> categories, ArrayList<CuiGridWidgetBaseItem> widgets) {
        // Categorization takes priority: an activity with a category id goes into its group and is
        // not also added as a standalone leaf item.
        boolean isCategorized = categorizeWidget(activityInfo, categories, mMainUser);
        if (!isCategorized) {
            // Without a category the activity becomes a leaf item of type 2, the same type
            // loadWidget gives advanced widgets. Its provider info is synthesized from the
            // activity's icon, label and component.
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.previewImage = activityInfo.icon;
            CharSequence labelCs = activityInfo.loadLabel(mPackageManager);
            if (labelCs != null) {
                info.label = labelCs.toString();
            }
            info.provider = new ComponentName(activityInfo.packageName, activityInfo.name);
            CuiGridWidgetLeafItem baseItem = new CuiGridWidgetLeafItem(activityInfo.name, activityInfo.packageName,
                    info, 2);
            // Falls back to 1x1 when the application's resources cannot be loaded.
            int[] spans = getWidgetSpan(activityInfo);
            baseItem.setSpanX(spans[0]);
            baseItem.setSpanY(spans[1]);
            widgets.add(baseItem);
        }
    }

    /**
     * Static pass-through; the main user is forwarded so the loader can badge previews that belong
     * to other users.
     */
    public static Bitmap getWidgetPreviewBitmap(Context context,
            PackageManager packageManager, int iconCacheWidth, int iconCacheHeight,
            CuiGridWidgetBaseItem baseItem, UserHandle mainUser) {
        return CuiWidgetPreviewLoader.loadWidgetPreviewBitmap(context, packageManager, iconCacheWidth, iconCacheHeight,
                baseItem, mainUser);
    }

    /**
     * Returns the minimum span of an advanced widget.
     */
    private int[] getWidgetSpan(ActivityInfo activityInfo) {
        // These 1x1 defaults survive only when getResourcesForApplication throws; exceptions
        // raised inside the helper calls are not caught here.
        int x = 1;
        int y = 1;

        try {
            Resources resourceForApp = mPackageManager
                    .getResourcesForApplication(activityInfo.applicationInfo);
            x = mAdvWidgetProviderHelper.getMinWidgetSpanX(activityInfo, resourceForApp);
            y = mAdvWidgetProviderHelper.getMinWidgetSpanY(activityInfo, resourceForApp);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Resource not found for : " + activityInfo.name);
        }
        return new int[]{
            x, y
        };
    }

    /**
     * Checks if the widget is available or not by invoking the isAvailable method on the
     * widget config class.
     *
     * @return true if the widget is available.
     */
    private boolean isAvailable(ActivityInfo providerInfo) {
        // Availability defaults to true, so an activity with no metadata, or with no config-class
        // entry, counts as available.
        boolean isAvailable = true;
        Bundle localBundle = providerInfo.metaData;
        if (localBundle != null) {
            String className = localBundle.getString("com.sonyericsson.advwidget.configclass");
            if (null != className) {
                try {
                    // The widget's own code is loaded through a package context with
                    // CONTEXT_INCLUDE_CODE, instantiated through its no-argument constructor, and
                    // asked isAvailable(Context, ComponentName) by reflection.
                    Context packageContext = mContext.createPackageContext(
                            providerInfo.packageName,
                            Context.CONTEXT_INCLUDE_CODE);
                    Class<?> configClazz = packageContext.getClassLoader().loadClass(className);
                    Object configObj = configClazz.newInstance();

                    Method method = configClazz.getMethod("isAvailable",
                            Context.class, ComponentName.class);
                    Object retValue = null;
                    retValue = method.invoke(configObj, packageContext,
                            new ComponentName(providerInfo.packageName, providerInfo.name));
                    // A null return throws a NullPointerException here, and the catch below
                    // handles it.
                    isAvailable = ((Boolean) retValue).booleanValue();

                } catch (Exception e) {
                    // Any failure (missing class, no accessible constructor, missing method, an
                    // exception from the call, or a non-Boolean result) marks the widget
                    // unavailable instead of propagating.
                    Log.w(TAG, "Cannot load or call Config class" +
                            e.getMessage());
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Tries to load either an activity or receiver info.
     * @param name the component name of the activity to load.
     * @param asActivity true if the component is an activity, false if it is a receiver.
     */
    private ActivityInfo loadActivityInfo(ComponentName name, boolean asActivity) {
        // Stays null when the component is not found; loadWidget treats that as no widget.
        ActivityInfo activityInfo = null;
        try {
            // Advanced widgets are looked up as activities and ordinary widgets as broadcast
            // receivers. GET_META_DATA is needed because loadWidget reads the order key from this
            // metadata.
            if (asActivity) {
                activityInfo = mPackageManager.getActivityInfo(
                        name,
                        PackageManager.GET_META_DATA);
            } else {
                activityInfo = mPackageManager.getReceiverInfo(
                        name,
                        PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return activityInfo;
    }

    /**
     * Loads a new AppWidgetProviderInfo.
     * @param providerName the component name of the widget provider
     * @return a pair of whether the provider is an advanced widget and its
     *         AppWidgetProviderInfo, or null if none could be created.
     */
    private Pair<Boolean, AppWidgetProviderInfo> loadProviderInfo(
            ComponentName providerName, UserHandle user) {
        String packageName = providerName.getPackageName();
        AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
        AppWidgetProviderInfo widgetProviderInfo = null;
        boolean isAdvWidget = false;

        // Only providers in the home-screen category are considered, and the first whose provider
        // equals providerName is used.
        for (AppWidgetProviderInfo awInfo : awm.getInstalledProvidersForProfile(user)) {
            if (!HomeAppWidgetManager.isHomeScreenCategory(awInfo)) {
                continue;
            }
            if (providerName.equals(awInfo.provider)) {
                widgetProviderInfo = awInfo;
                break;
            }
        }
        try {
            // Fallback used only when no installed provider matched and the package carries one of
            // the two advanced-widget prefixes. The info is synthesized from the activity's icon
            // and label. If the activity lookup throws, widgetProviderInfo stays null and the
            // method returns null.
            if (widgetProviderInfo == null
                    && (packageName.startsWith("com.sonyericsson.advancedwidget.") || packageName
                    .startsWith("com.velnenor.advancedwidget."))) {
                ActivityInfo providerInfo = mPackageManager.getActivityInfo(
                        providerName, PackageManager.GET_META_DATA);
                widgetProviderInfo = new AppWidgetProviderInfo();
                widgetProviderInfo.previewImage = providerInfo.icon;
                widgetProviderInfo.provider = providerName;
                CharSequence label = providerInfo.loadLabel(mPackageManager);
                if (label != null) {
                    widgetProviderInfo.label = label.toString();
                }
                isAdvWidget = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // isAdvWidget is true only when the fallback built the info.
        if (widgetProviderInfo != null) {
            return new Pair<Boolean, AppWidgetProviderInfo>(isAdvWidget, widgetProviderInfo);
        }

        return null;
    }

    /**
     * Categorize an Activity to the correct category List.
     *
     * @param activityInfo The activity to categorize.
     * @return boolean success. If failed this is probably not a widget.
     */
    public boolean categorizeWidget(ActivityInfo activityInfo, final Map<String, CuiGridWidgetGroupItem> categories, UserHandle user) {
        // Returns true whenever the metadata holds a category id string, even when the label and
        // preview keys are absent.
        boolean retVal = false;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            String id = metaData.getString("com.sonyericsson.widget.category.id");
            if (id != null) {
                retVal = true;
                // Lower-casing with Locale.US makes ids such as "Clock" and "clock" share one
                // group, regardless of the device's default locale.
                id = id.toLowerCase(Locale.US);
                CuiGridWidgetGroupItem group = categories.get(id);
                if (group == null) {
                    group = new CuiGridWidgetGroupItem(id);
                    categories.put(id, group);
                }
                // The first activity in a group that supplies a label or a preview sets it, and
                // later activities never overwrite it. Bundle.getInt returns 0 for a missing key,
                // which is why 0 is skipped.
                if (group.getLabel() == null) {
                    int labelId = metaData.getInt("com.sonyericsson.widget.category.label");
                    if (labelId != 0) {
                        CharSequence label = mPackageManager.getText(
                                activityInfo.packageName, labelId, activityInfo.applicationInfo);
                        if (label != null) {
                            group.setLabel(label.toString());
                        }
                    }
                }
                if (group.getIconResourceId() == 0) {
                    int previewId = metaData.getInt("com.sonyericsson.widget.category.preview");
                    if (previewId != 0) {
                        group.setIconResourceId(previewId);
                        group.setIconPackageName(activityInfo.packageName);
                    }
                }
                // Each member adds a provider info whose class name is empty, so it names only the
                // package, carrying the activity's icon as preview and its label.
                AppWidgetProviderInfo providerInfo= new AppWidgetProviderInfo();
                providerInfo.provider = new ComponentName(activityInfo.packageName, "");
                providerInfo.previewImage = activityInfo.icon;
                CharSequence labelCs = activityInfo.loadLabel(mPackageManager);
                if (labelCs != null) {
                    providerInfo.label = labelCs.toString();
                }
                group.mProviders.add(providerInfo);
                UserComponentName cuiWidget = new UserComponentName(activityInfo.packageName,
                        activityInfo.name, user);
                group.addWidgetProvider(cuiWidget);
            }
        }
        return retVal;
    }

    /**
     * Load the AppWidgetProviderInfo for the provided provider.
     * @param providerName the provider to load.
     * @return the CuiGridWidgetLeafItem for the provider or null.
     */
    public CuiGridWidgetLeafItem loadWidget(ComponentName providerName, UserHandle user) {
        // A null result means no matching home-screen provider and no advanced-widget fallback.
        Pair<Boolean, AppWidgetProviderInfo> providerInfo = loadProviderInfo(providerName, user);
        if (providerInfo == null) {
            return null;
        }
        boolean isAdvWidget = providerInfo.first.booleanValue();
        AppWidgetProviderInfo appWidgetProviderInfo = providerInfo.second;

        // The flag selects an activity or a receiver lookup, because synthesized providers come
        // from activities.
        ActivityInfo activityInfo = loadActivityInfo(providerName, isAdvWidget);
        if (activityInfo == null) {
            return null;
        }

        int spanX;
        int spanY;
        int widgetType;
        if (isAdvWidget) {
            // Advanced widgets with an unsupported version are dropped. Supported ones use their
            // minimum spans and type 2.
            float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
            if (!AdvWidgetProviderHelper.isVersionSupported(version)) {
                return null;
            }

            int[] spans = getWidgetSpan(activityInfo);
            spanX = spans[0];
            spanY = spans[1];
            widgetType = 2;
        } else {
            // Ordinary widgets get type 1 and spans from the size calculator; a null result drops
            // the widget.
            int[] resizedSpans = mWidgetSizeCalculator.getResizedWidgetSpanXY(mContext, appWidgetProviderInfo);
            if (resizedSpans == null) {
                return null;
            }
            spanX = resizedSpans[0];
            spanY = resizedSpans[1];
            widgetType = 1;
        }
        if (appWidgetProviderInfo != null) {
            CharSequence label;
            // The synthetic info already holds a plain label string, while a real provider's label
            // is loaded through the package manager.
            if (isAdvWidget) {
                label = appWidgetProviderInfo.label;
            } else {
                label = appWidgetProviderInfo.loadLabel(mPackageManager);
            }
            // Class and package come from the provider component. Advanced widgets are attributed
            // to the main user whatever user was passed in.
            CuiGridWidgetLeafItem cuiGridWidget = new CuiGridWidgetLeafItem(appWidgetProviderInfo.provider.getClassName(),
                                                            appWidgetProviderInfo.provider.getPackageName(),
                                                            appWidgetProviderInfo,
                                                            widgetType,
                                                            isAdvWidget ? mMainUser : user,
                                                            label == null ? null : label.toString());

            Bundle metaData = activityInfo.metaData;
            if (metaData != null) {
                // The order defaults to 50 when the key is missing. With no metadata at all,
                // setOrder is not called.
                int order = metaData.getInt("com.sonyericsson.widget.category.order", 50);
                cuiGridWidget.setOrder(order);
            }
            cuiGridWidget.setSpanX(spanX);
            cuiGridWidget.setSpanY(spanY);
            return cuiGridWidget;
        }
        return null;
    }

    /**
     * Does nothing.
     */
    public void onDestroy() {
    }

    /**
     * @param widgets If a widget is found in the package it will be added to the array.
     * @param categories If a widget is found in the package a new category may be added and filled with
     *                   widget info.
     * @param packageName The package to look for widgets in.
     */
    public void setupAdvWidget(ArrayList<CuiGridWidgetBaseItem> widgets, Map<String,
            CuiGridWidgetGroupItem> categories, String packageName) {
        try {
            // GET_META_DATA together with GET_ACTIVITIES populates each activity's metadata.
            // Disabled applications are skipped. Each activity with metadata, a supported version
            // and a true isAvailable result goes to addAdvWidget. A missing package is logged and
            // leaves both collections unchanged.
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled) {
                ActivityInfo[] activityInfoTemp = packageInfo.activities;
                if (null != activityInfoTemp) {
                    for (ActivityInfo activityInfo : activityInfoTemp) {
                        Bundle metaData = activityInfo.metaData;
                        if (metaData != null) {
                            float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
                            if (AdvWidgetProviderHelper.isVersionSupported(version)
                                    && isAvailable(activityInfo)) {
                                addAdvWidget(activityInfo, categories, widgets);
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }

    }
}
