/*
 * Keeps an in-memory picture of installed apps for a home screen: launchable activities per user
 * profile, home-screen widget providers, advanced widget components, packages on unavailable
 * storage and, when a feature flag is set, packages holding the INTERNET permission. load() queues
 * one full scan on a single background executor. After that, LauncherApps callbacks and the public
 * change, removal and profile methods queue incremental tasks on the same executor, so updates run
 * one at a time in arrival order. Each incremental task edits the shared collections and then
 * posts to the main thread to notify prepare-listeners and change observers. Every
 * event-scheduling method drops events until a load has started.
 */
package com.velnenor.home.model;

import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Getters may be called from any thread because they read concurrent or copy-on-write collections.
 * The writes to those collections, and to the lazy caches used by the disable checks, happen
 * inside the Runnable tasks that run on mThreadExecutor.
 */
public class PackageHandler {
    /**
     * Read-only view of one launchable activity. The only implementation here wraps a
     * LauncherActivityInfo and adds a disableable flag computed once when the entry is built, so
     * the costly blacklist and signature checks are not repeated on every query.
     */
    public interface AppInfo {
        ComponentName getComponentName();

        /**
         * The density is passed straight to getBadgedIcon, so icons from other profiles come back
         * with their profile badge already applied.
         */
        Drawable getIcon(int iconDpi);

        CharSequence getLabel();

        UserHandle getUser();

        long getInstallTime();

        boolean isSystemApplication();

        boolean isDisableable();
    }

    /**
     * Called once, after the initial scan has filled the collections; see
     * addOnPackagesLoadedListener for how late registrations are handled.
     */
    public interface OnPackagesLoadedListener {
        void onPackagesLoaded();
    }

    /**
     * Runs on the main thread just before the change observers for changed, removed and
     * available-again packages. It is not called for plain additions or for packages becoming
     * unavailable.
     */
    public interface OnPrepareForPackageChangeListener {
        void onPrepareForPackageChange(String packageName);
    }

    private static class LauncherActivityAppInfo implements AppInfo {
        private final LauncherActivityInfo mLauncherActivityInfo;

        /**
         * Fixed for the lifetime of this entry; a package change replaces the entry, so the flag
         * is recomputed then.
         */
        private final boolean mDisableable;

        public LauncherActivityAppInfo(LauncherActivityInfo launcherActivityInfo,
                boolean disableable) {
            mLauncherActivityInfo = launcherActivityInfo;
            mDisableable = disableable;
        }

        @Override
        public ComponentName getComponentName() {
            return mLauncherActivityInfo.getComponentName();
        }

        @Override
        public Drawable getIcon(int density) {
            return mLauncherActivityInfo.getBadgedIcon(density);
        }

        @Override
        public long getInstallTime() {
            return mLauncherActivityInfo.getFirstInstallTime();
        }

        @Override
        public CharSequence getLabel() {
            return mLauncherActivityInfo.getLabel();
        }

        @Override
        public UserHandle getUser() {
            return mLauncherActivityInfo.getUser();
        }

        @Override
        public boolean isDisableable() {
            return mDisableable;
        }

        @Override
        public boolean isSystemApplication() {
            // Reads FLAG_SYSTEM from the owning application, so every activity of one app gives
            // the same answer; isActivityUninstallable refuses uninstall when this is true.
            return (mLauncherActivityInfo.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
    }

    /**
     * Only forwards platform events to the handler's scheduling methods, each of which queues a
     * task on mThreadExecutor instead of doing PackageManager work on the callback thread.
     */
    private class LauncherAppsCallback extends LauncherApps.Callback {

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            packageAdded(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            packageChanged(packageName, user);
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            packageRemoved(packageName, user);
        }

        /**
         * With replacing set, each package is sent through packageChanged so its old entries are
         * removed and re-read one by one. Otherwise the whole batch goes to packagesAvailable,
         * which only adds entries.
         */
        @Override
        public void onPackagesAvailable(String[] packagesNames, UserHandle user, boolean replacing) {
            if (!replacing) {
                packagesAvailable(packagesNames, user);
            } else {
                for (String packageName : packagesNames) {
                    packageChanged(packageName, user);
                }
            }
        }

        /**
         * A replacing unavailability is ignored so the entries stay in place; the replacing branch
         * of onPackagesAvailable then refreshes those packages as changed.
         */
        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
            if (!replacing) {
                packagesUnavailable(packageNames, user);
            }
        }
    }

    private final Context mContext;

    private final PackageManager mPackageManager;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    private final HomeAppWidgetProviderLoader mAppWidgetProviderLoader;

    private final DevicePolicyManager mDevicePolicyManager;

    private final HomeLauncherApps mLauncherApps;

    private final Handler mMainHandler;

    private final UserManager mUserManager;

    /**
     * Captured once at construction; isSafeMode returns this cached value.
     */
    private final boolean mIsSafeMode;

    /**
     * Becomes true only after PackageLoaderTask has filled the collections. It is read and set
     * under the handler's monitor, together with loaded-listener registration, so a listener is
     * never both missed and registered too late.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean(false);

    /**
     * Set once by loadAllPackages. Every event-scheduling method checks it, so events that arrive
     * before load() are dropped rather than queued; the full scan that follows reads the current
     * state anyway.
     */
    private final AtomicBoolean mHasLoadStarted = new AtomicBoolean(false);

    /**
     * A plain list that is iterated on the main thread by the runnables the tasks post. Duplicates
     * are not filtered.
     */
    private final ArrayList<OnPrepareForPackageChangeListener> mPrepareForPackageChangeListeners =
            new ArrayList<OnPrepareForPackageChangeListener>();

    /**
     * Each change observer is registered together with the Handler passed in
     * addOnPackageChangeListener.
     */
    private final ObserverList<OnPackageChangeListener> mPackageUpdateObservers =
            new ObserverList<OnPackageChangeListener>();

    /**
     * Only holds listeners registered before the initial load finishes; PackageLoaderTask clears
     * it after notifying them.
     */
    private final ObserverList<OnPackagesLoadedListener> mPackageLoadObservers =
            new ObserverList<OnPackagesLoadedListener>();

    /**
     * The user this process runs as. Activities of any other profile count as work items and are
     * started through LauncherApps instead of the Context.
     */
    private final UserHandle mMainUser;

    /**
     * A single thread, so tasks run one at a time in submission order and one package event never
     * overlaps another. getPackageExecutor exposes it, so other code can queue PackageManager work
     * behind these updates.
     */
    private final ExecutorService mThreadExecutor = Executors
            .newSingleThreadExecutor(new NamingThreadFactory("PackageHandler"));

    /**
     * This and the next three lists are caches built on first use by the exists/isSystemHome
     * checks and never refreshed afterwards.
     */
    private List<String> mHomeDisabledAppsBlacklist;

    private List<String> mSettingsDisabledAppsBlackList;

    private List<String> mSettingsDisabledAppsWhiteList;

    private List<String> mSystemHomeAppsList;

    /**
     * First signature of the platform package, fetched on first use. If the lookup fails it stays
     * null and is tried again on the next call.
     */
    private Signature mSystemSignature;

    /**
     * Keyed by activity and user. Not final because the initial scan swaps in a fresh map instead
     * of filling this one in place.
     */
    private ConcurrentHashMap<ActivityItem, AppInfo> mAllActivities =
            new ConcurrentHashMap<ActivityItem, AppInfo>();

    /**
     * Package names only, with no user. It is filled only when mIsWifiOffloadEnabled is true, so
     * without that flag isInternetPermissionGranted is false for every package.
     */
    private final CopyOnWriteArraySet<String> mInternetPermission =
            new CopyOnWriteArraySet<String>();

    /**
     * Package and user pairs whose activities cannot be read, seeded from external-storage state
     * at load and kept current by the available and unavailable tasks. Copy-on-write lets getters
     * hand out read-only views while tasks change it, and iterating those views never throws
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<UserPackage> mUnavailableApps =
            new CopyOnWriteArraySet<UserPackage>();

    /**
     * Widget providers in the home-screen category, one entry per provider and user.
     */
    private final CopyOnWriteArraySet<UserComponentName> mAllWidgets =
            new CopyOnWriteArraySet<UserComponentName>();

    /**
     * Advanced widget components carry no user, so they are added and removed by package name
     * only.
     */
    private final CopyOnWriteArraySet<ComponentName> mAllAdvWidgets =
            new CopyOnWriteArraySet<ComponentName>();

    /**
     * Determine if wifi-offload feature is available.
     */
    private boolean mIsWifiOffloadEnabled;

    /**
     * Maps legacy activity class names to the ComponentName that now serves them;
     * getTargetActivityName reads it.
     */
    private HashMap<String, ComponentName> mAliases = new HashMap<String, ComponentName>();

    /**
     * Callbacks can arrive as soon as registerCallback returns, but they are dropped until load()
     * sets mHasLoadStarted, so they never reach the fields assigned after that call.
     */
    public PackageHandler(Context context,
            PackageManager packageManager,
            HomeLauncherApps launcherApps,
            AdvWidgetProviderHelper advWidgetProviderHelper,
            HomeAppWidgetProviderLoader appWidgetProviderLoader) {
        mContext = context;
        mPackageManager = packageManager;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAppWidgetProviderLoader = appWidgetProviderLoader;
        mDevicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        mLauncherApps = launcherApps;
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mLauncherApps.registerCallback(new LauncherAppsCallback());
        mAliases = getSupportedAliases();
        mMainHandler = new Handler(Looper.getMainLooper());
        mIsSafeMode = packageManager.isSafeMode();
        mMainUser = android.os.Process.myUserHandle();
    }

    /**
     * All activities passed in come from one package, so the disableable flag is computed once
     * from the first activity's ApplicationInfo and shared. An empty list gives false and adds no
     * activities, but widgets are still added and the package still leaves the unavailable set.
     */
    private void addPackageInfo(List<LauncherActivityInfo> activities,
            ArrayList<UserComponentName> widgets,
            ArrayList<ComponentName> advWidgets,
            String packageName,
            UserHandle user) {
        boolean disableable = (activities.size() > 0) ?
                isDisableableApplication(activities.get(0).getApplicationInfo()) : false;
        for (LauncherActivityInfo launcherActivityInfo : activities) {
            LauncherActivityAppInfo appInfo =
                    new LauncherActivityAppInfo(launcherActivityInfo, disableable);
            // The key is built from the wrapped activity, so an entry with an equal key that is
            // already there is replaced instead of duplicated.
            mAllActivities.put(new ActivityItem(appInfo), appInfo);
        }
        mAllWidgets.addAll(widgets);
        mAllAdvWidgets.addAll(advWidgets);
        // A package whose data is being added is readable again, so its pair for this user no
        // longer counts as unavailable.
        mUnavailableApps.remove(new UserPackage(packageName, user));
        // The permission is checked live here instead of read from the set, so a package added
        // after load is recorded only if PackageManager reports INTERNET as granted.
        if (mIsWifiOffloadEnabled && getInternetPermissionFromPackageManager(packageName)) {
            mInternetPermission.add(packageName);
        }
    }

    /**
     * Sets mIsWifiOffloadEnabled from whether one package holds one permission. checkPermission
     * returns PERMISSION_DENIED when the package is not installed, so a missing package turns the
     * flag off. This runs only in PackageLoaderTask, so the flag is fixed after the initial scan.
     */
    private void checkWifiOffloadPackageExist() {
        if (mPackageManager
                .checkPermission("com.velnenor.home.permission.WIFIOFFLOAD",
                        "com.velnenor.vzwwifioffload") == PackageManager.PERMISSION_GRANTED) {
            mIsWifiOffloadEnabled = true;
        } else {
            mIsWifiOffloadEnabled = false;
        }
    }

    /**
     * The list comes from this app's own resources and is cached; a package in it is never
     * disableable.
     */
    private boolean existsInHomeDisabledAppsBlackList(String packageName) {
        if (mHomeDisabledAppsBlacklist == null) {
            mHomeDisabledAppsBlacklist = Arrays
                    .asList(mContext.getResources().getStringArray(R.array.disable_blacklist));
        }

        return mHomeDisabledAppsBlacklist.contains(packageName);
    }

    /**
     * Merges two string arrays read from the system settings app's resources. If either array
     * cannot be found, neither is used and the cached list stays empty, so no package counts as
     * blacklisted; for example, a manufacturer list of two names with no operator list still gives
     * an empty list.
     */
    private boolean existsInSettingsDisabledAppsBlackList(String packageName) {
        if (mSettingsDisabledAppsBlackList == null) {
            List<String> settingsDisabledAppsBlackList = new ArrayList<String>();
            String[] manufacturerBlacklist = getStringArrayFromSettings(
                    "config_manufacturerDisableAppBlacklist");
            String[] operatorBlacklist = getStringArrayFromSettings(
                    "config_operatorDisableAppBlacklist");
            if (manufacturerBlacklist != null && operatorBlacklist != null) {
                for (String blackListPackage : manufacturerBlacklist) {
                    settingsDisabledAppsBlackList.add(blackListPackage);
                }
                for (String blackListPackage : operatorBlacklist) {
                    settingsDisabledAppsBlackList.add(blackListPackage);
                }
            }
            mSettingsDisabledAppsBlackList = settingsDisabledAppsBlackList;
        }

        return mSettingsDisabledAppsBlackList.contains(packageName);
    }

    /**
     * Built like the blacklist: both arrays must exist or the list is empty. An empty whitelist
     * means no platform-signed system app is ever disableable.
     */
    private boolean existsInSettingsDisabledAppsWhiteList(String packageName) {
        if (mSettingsDisabledAppsWhiteList == null) {
            List<String> settingsDisabledAppsWhiteList = new ArrayList<String>();
            String[] manufacturerWhitelist = getStringArrayFromSettings(
                    "config_manufacturerDisableAppWhitelist");
            String[] operatorWhitelist = getStringArrayFromSettings(
                    "config_operatorDisableAppWhitelist");
            if (manufacturerWhitelist != null && operatorWhitelist != null) {
                for (String whiteListPackage : manufacturerWhitelist) {
                    settingsDisabledAppsWhiteList.add(whiteListPackage);
                }
                for (String whiteListPackage : operatorWhitelist) {
                    settingsDisabledAppsWhiteList.add(whiteListPackage);
                }
            }
            mSettingsDisabledAppsWhiteList = settingsDisabledAppsWhiteList;
        }

        return mSettingsDisabledAppsWhiteList.contains(packageName);
    }

    /**
     * Looks only at activities with metadata in an enabled app. Each one must report a supported
     * version and pass isAdvancedWidgetAvailable. A disabled or unknown package gives an empty
     * list; the unknown case is logged.
     */
    private ArrayList<ComponentName> getAdvancedWidgetComponentsFromPackage(String wantedPackageName) {
        ArrayList<ComponentName> advWidgetsList = new ArrayList<ComponentName>();
        try {
            PackageInfo pi = mPackageManager.getPackageInfo(
                    wantedPackageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (pi != null && pi.applicationInfo != null && pi.applicationInfo.enabled) {
                if (pi.activities != null) {
                    for (ActivityInfo ai : pi.activities) {
                        if (ai.metaData != null) {
                            float version = mAdvWidgetProviderHelper.getVersion(ai);
                            if (AdvWidgetProviderHelper.isVersionSupported(version)) {
                                if (isAdvancedWidgetAvailable(ai)) {
                                    advWidgetsList.add(new ComponentName(ai.packageName, ai.name));
                                }
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageHandler", "NameNotFoundException " + e.getMessage());
        }

        return advWidgetsList;
    }

    /**
     * A null user scans every profile of the current user; otherwise only the given one. It always
     * returns a fresh map, and null entries from LauncherApps are skipped.
     */
    private HashMap<ActivityItem, AppInfo> getAllActivities(UserHandle limitToUser) {
        HashMap<ActivityItem, AppInfo> activities = new HashMap<ActivityItem, AppInfo>();

        List<UserHandle> profiles;
        if (limitToUser == null) {
            profiles = mUserManager.getUserProfiles();
        } else {
            profiles = new ArrayList<UserHandle>(1);
            profiles.add(limitToUser);
        }
        for (UserHandle user : profiles) {
            List<LauncherActivityInfo> infoList = mLauncherApps.getActivityList(null, user);
            for (LauncherActivityInfo info : infoList) {
                if (info != null) {
                    boolean disableable = isDisableableApplication(info.getApplicationInfo());
                    ActivityItem item = new ActivityItem(info.getComponentName(), user);
                    AppInfo appInfo = new LauncherActivityAppInfo(info, disableable);
                    activities.put(item, appInfo);
                }
            }
        }
        return activities;
    }

    /**
     * Considers only packages that share this app's uid, as reported by getPackagesForUid, and
     * whose names start with one of two advanced-widget prefixes. A null package array gives an
     * empty list.
     */
    private ArrayList<ComponentName> getAllAdvancedWidgets() {
        String[] packages = mPackageManager.getPackagesForUid(mContext.getApplicationInfo().uid);
        ArrayList<ComponentName> advWidgetList = new ArrayList<ComponentName>();
        if (packages != null) {
            for (String wantedPackageName : packages) {
                if (wantedPackageName.startsWith("com.sonyericsson.advancedwidget.")
                        || wantedPackageName.startsWith("com.velnenor.advancedwidget.")) {
                    ArrayList<ComponentName> advWidgets =
                            getAdvancedWidgetComponentsFromPackage(wantedPackageName);
                    if (advWidgets != null) {
                        advWidgetList.addAll(advWidgets);
                    }
                }
            }
        }

        return advWidgetList;
    }

    /**
     * Walks every profile and keeps only providers in the home-screen category, tagging each with
     * the profile it came from.
     */
    private ArrayList<UserComponentName> getAllInstalledWidgets() {
        List<UserHandle> profiles = mUserManager.getUserProfiles();
        ArrayList<UserComponentName> widgets = new ArrayList<UserComponentName>();
        for (UserHandle user : profiles) {
            List<AppWidgetProviderInfo> homeWidgets =
                    mAppWidgetProviderLoader.getAppWidgetProviderInfoList(user);
            for (AppWidgetProviderInfo appWidgetInfo : homeWidgets) {
                if (HomeAppWidgetManager.isHomeScreenCategory(appWidgetInfo)) {
                    widgets.add(new UserComponentName(appWidgetInfo.provider, user));
                }
            }
        }
        return widgets;
    }

    /**
     * Asks PackageManager for all packages granted INTERNET and keeps only their names; a null
     * result gives an empty list.
     */
    private ArrayList<String> getAllInternetPermissions() {
        ArrayList<String> internetPermissionList = new ArrayList<String>();
        String[] permissions = new String[] {
                android.Manifest.permission.INTERNET
        };
        List<PackageInfo> packagesHoldingPermissions = mPackageManager.getPackagesHoldingPermissions(
                permissions, PackageManager.GET_PERMISSIONS);
        if (packagesHoldingPermissions != null) {
            for (PackageInfo info : packagesHoldingPermissions) {
                internetPermissionList.add(info.packageName);
            }
        }

        return internetPermissionList;
    }

    /**
     * Returns null when the package is unknown or has no signatures, so callers compare against
     * null instead of catching exceptions.
     */
    private Signature getFirstSignature(String packageName) {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0];
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Applies the same prefix filter as getAllAdvancedWidgets but to one package, without the
     * shared-uid check. Any other package gives an empty list, so the changed and added tasks add
     * no advanced widgets for it.
     */
    private ArrayList<ComponentName> getInstalledAdvancedWidgets(String wantedPackageName) {
        ArrayList<ComponentName> advWidgetList = new ArrayList<ComponentName>();
        if (wantedPackageName != null
                && (wantedPackageName.startsWith("com.sonyericsson.advancedwidget.")
                || wantedPackageName.startsWith("com.velnenor.advancedwidget."))) {
            ArrayList<ComponentName> advWidgets =
                    getAdvancedWidgetComponentsFromPackage(wantedPackageName);
            if (advWidgets != null) {
                advWidgetList.addAll(advWidgets);
            }
        }

        return advWidgetList;
    }

    /**
     * A null package returns every home-screen widget for the user, which ProfileAddedTask relies
     * on. Otherwise only providers whose package name matches exactly are returned.
     */
    private ArrayList<UserComponentName> getInstalledWidgets(String wantedPackage,
            UserHandle userHandle) {
        List<AppWidgetProviderInfo> homeWidgets =
                mAppWidgetProviderLoader.getAppWidgetProviderInfoList(userHandle);
        ArrayList<UserComponentName> widgets = new ArrayList<UserComponentName>();
        for (AppWidgetProviderInfo appWidgetInfo : homeWidgets) {
            if (HomeAppWidgetManager.isHomeScreenCategory(appWidgetInfo)) {
                ComponentName componentName = appWidgetInfo.provider;
                if (wantedPackage == null || wantedPackage.equals(componentName.getPackageName())) {
                    widgets.add(new UserComponentName(componentName, userHandle));
                }
            }
        }
        return widgets;
    }

    private boolean getInternetPermissionFromPackageManager(String packageName) {
        return mPackageManager.checkPermission(android.Manifest.permission.INTERNET, packageName)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only names starting with a dot are prefixed, so ".Main" in package "pkg" becomes "pkg.Main",
     * while an already full class name comes back unchanged.
     */
    private static String getQualifiedName(String name, String packageName) {
        if (packageName != null && name != null && name.charAt(0) == '.') {
            return packageName + name;
        }
        return name;
    }

    /**
     * Returns null when the package has no shared user id or cannot be found; the not-found case
     * is logged.
     */
    private static String getSharedUserId(String packageName, PackageManager packageManager) {
        String sharedUserId = null;
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            sharedUserId = pInfo.sharedUserId;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageHandler", packageName + " is not Found. " + e.getMessage());
        }
        return sharedUserId;
    }

    /**
     * Resolves the array by name inside the system settings app's resources. It returns null when
     * that app is missing, when the name is not defined (identifier 0) or when reading the array
     * fails.
     */
    private String[] getStringArrayFromSettings(String arrayName) {
        try {
            Resources res = mPackageManager.getResourcesForApplication("com.android.settings");
            int id = res.getIdentifier(arrayName, "array", "com.android.settings");
            if (id != 0) {
                return res.getStringArray(id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Resources.NotFoundException e) {
            return null;
        }

        return null;
    }

    /**
     * Maps two legacy activity class names of one package to the same current activity, so both
     * old names resolve to one target.
     */
    private HashMap<String, ComponentName> getSupportedAliases() {
        HashMap<String, ComponentName> aliases = new HashMap<String, ComponentName>();

        aliases.put("com.google.android.youtube.HomeActivity", new ComponentName(
                "com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));

        aliases.put("com.google.android.youtube.app.froyo.phone.HomeActivity",
                new ComponentName("com.google.android.youtube",
                        "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));

        return aliases;
    }

    private Signature getSystemSignature() {
        return getFirstSignature("android");
    }

    /**
     * First pairs every name with every profile, then drops every pair whose package has any
     * loaded activity. The match is on package name alone, so with profiles U0 and U10, names {p}
     * and an activity of p only in U0, both (p, U0) and (p, U10) are dropped and the result is
     * empty.
     */
    private HashSet<UserPackage> getUnavailablePackages(Set<ActivityItem> allActivities,
            Set<String> unavailablePackages) {
        HashSet<UserPackage> unavailableUserPackages = new HashSet<UserPackage>();

        if (!unavailablePackages.isEmpty()) {
            List<UserHandle> profileList = mUserManager.getUserProfiles();
            for (UserHandle user : profileList) {
                for (String packageName : unavailablePackages) {
                    unavailableUserPackages.add(new UserPackage(packageName, user));
                }
            }
        }

        if (!unavailableUserPackages.isEmpty()) {
            List<UserPackage> foundApps = new ArrayList<UserPackage>();
            for (ActivityItem item : allActivities) {
                for (UserPackage unavailableUserPackage : unavailableUserPackages) {
                    if (item.getPackageName().equals(unavailableUserPackage.packageName)) {
                        foundApps.add(new UserPackage(unavailableUserPackage.packageName,
                                unavailableUserPackage.user));
                    }
                }
            }
            unavailableUserPackages.removeAll(foundApps);
        }

        return unavailableUserPackages;
    }

    /**
     * True when any active device admin component lives in the package; a null admin list gives
     * false.
     */
    private boolean isActivatedDeviceManagerApp(String packageName) {
        List<ComponentName> activeAdmins = mDevicePolicyManager.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName activeAdmin : activeAdmins) {
                if (activeAdmin.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabling is offered only for the main user, and only when that user has no
     * DISALLOW_APPS_CONTROL restriction.
     */
    private boolean isDisableAppsAllowed(UserHandle user) {
        return (mMainUser.equals(user)
                && !mUserManager.getUserRestrictions(user)
                        .getBoolean(UserManager.DISALLOW_APPS_CONTROL, false));
    }

    /**
     * Non-system apps are never disableable here. A system app is also refused if it is in the
     * home blacklist or resolves the HOME intent. After that, a platform-signed app is disableable
     * only if it is in the settings whitelist, and any other system app is disableable unless it
     * is in the settings blacklist.
     */
    private boolean isDisableableApplication(ApplicationInfo applicationInfo) {
        String packageName = applicationInfo.packageName;
        boolean disableable = false;
        if (isSystemApplication(applicationInfo)) {
            if (!existsInHomeDisabledAppsBlackList(packageName)) {
                if (!isSystemHomePackages(packageName)) {
                    if (isSystemSignaturePackage(packageName)) {
                        disableable = existsInSettingsDisabledAppsWhiteList(packageName);
                    } else {
                        disableable = !existsInSettingsDisabledAppsBlackList(packageName);
                    }
                }
            }
        }
        return disableable;
    }

    /**
     * Returns false when the package has no shared user id or cannot be found. Lookups use the
     * PackageManager of the given context, so the method needs no handler instance.
     */
    public static boolean isHomeSharedUserId(String pkgName, Context homeAppContext) {
        // True only for another package that has the same shared user id as the home app
        boolean isHomeSharedId = false;
        String homePackageName = homeAppContext.getPackageName();
        PackageManager packageManager = homeAppContext.getPackageManager();

        if (!pkgName.equals(homePackageName)) {
            String pkgShareId = getSharedUserId(pkgName, packageManager);
            if (pkgShareId != null) {
                String homeSharedId = getSharedUserId(homePackageName, packageManager);
                isHomeSharedId = pkgShareId.equals(homeSharedId);
            }
        }
        return isHomeSharedId;
    }

    private boolean isSystemApplication(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Collects each system package that resolves an ACTION_MAIN plus CATEGORY_HOME intent, once
     * per package, and caches the list on first use.
     */
    private boolean isSystemHomePackages(String packageName) {
        if (mSystemHomeAppsList == null) {
            List<String> systemHomeAppsList = new ArrayList<String>();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            for (ResolveInfo resolveInfo : mPackageManager.queryIntentActivities(homeIntent, 0)) {
                if ((resolveInfo.activityInfo.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (!systemHomeAppsList.contains(
                            resolveInfo.activityInfo.applicationInfo.packageName)) {
                        systemHomeAppsList.add(resolveInfo.activityInfo.applicationInfo.packageName);
                    }
                }
            }
            mSystemHomeAppsList = systemHomeAppsList;
        }
        return mSystemHomeAppsList.contains(packageName);
    }

    /**
     * Compares only the first signature with the platform's. If either lookup gives null the
     * answer is false, because equals(null) is false and a null system signature skips the
     * comparison.
     */
    private boolean isSystemSignaturePackage(String wantedPackageName) {
        if (mSystemSignature == null) {
            mSystemSignature = getSystemSignature();
        }
        if (mSystemSignature != null) {
            if (mSystemSignature.equals(getFirstSignature(wantedPackageName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either restriction blocks uninstalling. Unlike isDisableAppsAllowed, this is not limited to
     * the main user.
     */
    private boolean isUninstallAppsAllowed(UserHandle user) {
        Bundle restrictions = mUserManager.getUserRestrictions(user);
        return !restrictions.getBoolean(UserManager.DISALLOW_UNINSTALL_APPS, false)
                && !restrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false);
    }

    /**
     * getAndSet lets only one caller submit the loader even when load() runs on several threads at
     * once.
     */
    private void loadAllPackages() {
        if (!mHasLoadStarted.getAndSet(true)) {
            PackageLoaderTask packageLoaderTask = new PackageLoaderTask();
            mThreadExecutor.execute(packageLoaderTask);
        }
    }

    /**
     * Called only from runnables posted to the main thread, so listeners always run there.
     */
    private void notifyPrepareForPackageChange(String packageName) {
        for (OnPrepareForPackageChangeListener listener : mPrepareForPackageChangeListeners) {
            listener.onPrepareForPackageChange(packageName);
        }
    }

    /**
     * @param packageName The name of the added package
     * @param user The user that the package was added to
     */
    private void packageAdded(String packageName, UserHandle user) {
        // The task runs after any earlier queued task, including the initial scan, so it adds on
        // top of the loaded state.
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAddedTask(packageName, user));
        }
    }

    /**
     * @param packageNames The names of the changed packages
     * @param user The user that the packages belongs to
     */
    private void packagesAvailable(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAvailableTask(packageNames, user));
        }
    }

    /**
     * @param packageNames The names of the changed packages
     * @param user The user that the packages belongs to
     */
    private void packagesUnavailable(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageUnavailableTask(packageNames, user));
        }
    }

    /**
     * Matching keys are gathered first and removed afterwards, so the map is not changed while its
     * key set is being walked; both package and user must match.
     */
    private void removeActivities(String packageName, UserHandle user) {
        ArrayList<ActivityItem> activitiesToRemove = new ArrayList<ActivityItem>();
        for (ActivityItem activityItem : mAllActivities.keySet()) {
            if (packageName.equals(activityItem.getPackageName())
                    && user.equals(activityItem.getUser())) {
                activitiesToRemove.add(activityItem);
            }
        }
        for (ActivityItem activityItem : activitiesToRemove) {
            mAllActivities.remove(activityItem);
        }
    }

    private void removeAdvancedWidgets(String removedPackage) {
        // Advanced widgets are matched by package only, regardless of user.
        List<ComponentName> advWidgetsToRemove = new ArrayList<ComponentName>();
        for (ComponentName advWidgetItem : mAllAdvWidgets) {
            if (advWidgetItem.getPackageName().equals(removedPackage)) {
                advWidgetsToRemove.add(advWidgetItem);
            }
        }
        mAllAdvWidgets.removeAll(advWidgetsToRemove);
    }

    /**
     * Activities, widgets and the unavailable mark are removed only for this user, but advanced
     * widgets go for every user because they carry none. The permission entry is dropped only when
     * the feature flag is set, matching how addPackageInfo adds it.
     */
    private void removePackageInfo(String packageName, UserHandle user) {
        removeActivities(packageName, user);
        removeWidgets(packageName, user);
        removeAdvancedWidgets(packageName);
        mUnavailableApps.remove(new UserPackage(packageName, user));
        if (mIsWifiOffloadEnabled) {
            mInternetPermission.remove(packageName);
        }
    }

    /**
     * Removes the package's providers for the given user only; the same provider in another
     * profile stays.
     */
    private void removeWidgets(String removedPackage, UserHandle user) {
        List<UserComponentName> widgetsToRemove = new ArrayList<UserComponentName>();
        for (UserComponentName widgetItem : mAllWidgets) {
            if (widgetItem.hasPackageName(removedPackage) && widgetItem.hasUser(user)) {
                widgetsToRemove.add(widgetItem);
            }
        }
        mAllWidgets.removeAll(widgetsToRemove);
    }

    public void addOnPackageChangeListener(final OnPackageChangeListener listener, Handler handler) {
        mPackageUpdateObservers.registerObserver(listener, handler);
    }

    /**
     * Shares the handler's monitor with the loader's block that sets mInitialized and notifies. A
     * listener is therefore either registered before that notification runs and called by it, or
     * posted directly to its handler after it, and never both.
     */
    public void addOnPackagesLoadedListener(final OnPackagesLoadedListener listener,
            Handler handler) {
        synchronized (this) {
            if (mInitialized.get()) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        listener.onPackagesLoaded();
                    }});
            } else {
                mPackageLoadObservers.registerObserver(listener, handler);
            }
        }
    }

    /**
     * No duplicate check: a listener added twice is called twice per event.
     */
    public void addOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.add(listener);
    }

    /**
     * Read-only view over the live key set, so it follows later additions and removals without
     * copying.
     */
    public Set<ActivityItem> getActivityItemSet() {
        return Collections.unmodifiableSet(mAllActivities.keySet());
    }

    /**
     * Returns a new set, not a view. A null package matches nothing, because equals(null) is
     * false.
     */
    public Set<ActivityItem> getActivityItemSet(String wantedPackage, UserHandle user) {
        Set<ActivityItem> activityItems = new HashSet<ActivityItem>();
        for (ActivityItem activityItem : mAllActivities.keySet()) {
            if (activityItem.getPackageName().equals(wantedPackage)
                    && activityItem.getUser().equals(user)) {
                activityItems.add(activityItem);
            }
        }
        return activityItems;
    }

    /**
     * A null item gives null instead of a lookup.
     */
    public AppInfo getActivityResolveInfo(ActivityItem activityItem) {
        return activityItem != null ? mAllActivities.get(activityItem) : null;
    }

    public Collection<AppInfo> getActivityResolveInfos() {
        return Collections.unmodifiableCollection(mAllActivities.values());
    }

    public Set<ComponentName> getAdvancedWidgets() {
        return Collections.unmodifiableSet(mAllAdvWidgets);
    }

    /**
     * Returns null for a null package, an unknown package or a null label.
     */
    public String getApplicationLabel(String packageName) {
        String displayLabel = null;
        if (packageName != null) {
            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
                CharSequence label = mPackageManager.getApplicationLabel(applicationInfo);
                if (label != null) {
                    displayLabel = label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return displayLabel;
    }

    /**
     * Builds a fresh map of first-install times from the loaded entries; activities added later
     * are not included.
     */
    public Map<ActivityItem, Long> getInstallTimes() {
        HashMap<ActivityItem, Long> installTimeMap = new HashMap<ActivityItem, Long>();
        for (Map.Entry<ActivityItem, AppInfo> entry : mAllActivities.entrySet()) {
            AppInfo appInfo = entry.getValue();
            installTimeMap.put(entry.getKey(), appInfo.getInstallTime());
        }

        return installTimeMap;
    }

    /**
     * Queries LauncherApps directly each time and never touches the cached collections.
     */
    public List<LauncherActivityInfo> getLauncherActivityInfo(String packageName, UserHandle user) {
        return mLauncherApps.getActivityList(packageName, user);
    }

    public UserHandle getMainUser() {
        return mMainUser;
    }

    /**
     * Get the executor for communicating with the PackageManager.
     */
    public ExecutorService getPackageExecutor() {
        // Work queued here runs after all package tasks queued before it.
        return mThreadExecutor;
    }

    /**
     * Will get the target activity name if it is an alias activity.
     *
     * @param name name of activity that might target another activity.
     * @param packageName The name of the package that we are checking within
     *
     * @return null if it is not an alias activity within the given package,
     * otherwise it will return the target (real) activity's class name.
     */
    public String getTargetActivityName(String name, String packageName) {
        String result = null;
        if (name != null && packageName != null) {
            ComponentName cn = mAliases.get(name);
            if (cn != null && cn.getPackageName() != null
                    && cn.getPackageName().equals(packageName)) {
                result = getQualifiedName(cn.getClassName(), packageName);
            }
        }

        return result;
    }

    /**
     * Read-only view over the copy-on-write set; it reflects later tasks.
     */
    public Set<UserPackage> getUnavailableApps() {
        return Collections.unmodifiableSet(mUnavailableApps);
    }

    public Set<UserComponentName> getWidgets() {
        return Collections.unmodifiableSet(mAllWidgets);
    }

    /**
     * Queues a comparison of current and known providers instead of rescanning every package.
     */
    public void handleWidgetProviderChange() {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new WidgetProvidersChangedTask());
        }
    }

    public boolean isActivatedDeviceManagerApp(ActivityItem activityItem) {
        return isActivatedDeviceManagerApp(activityItem.getPackageName());
    }

    /**
     * All three conditions must hold: the activity is loaded, its app was judged disableable when
     * loaded, and the item's user may disable apps.
     */
    public boolean isActivityDisableable(ActivityItem activityItem) {
        AppInfo resolveInfo = mAllActivities.get(activityItem);
        return resolveInfo != null && resolveInfo.isDisableable()
                && isDisableAppsAllowed(activityItem.getUser());
    }

    public boolean isActivityInstalled(ActivityItem activityItemToCheck) {
        return getActivityResolveInfo(activityItemToCheck) != null;
    }

    public boolean isActivityInstalled(String packageName, String activityClassName,
            UserHandle user) {
        // Builds a lookup key from the parts, so the check succeeds only for that exact activity
        // and user.
        ActivityItem activityItemToCheck = new ActivityItem(packageName, activityClassName, user);
        return getActivityResolveInfo(activityItemToCheck) != null;
    }

    /**
     * A loaded activity is uninstallable when its app is not a system app and the user's
     * restrictions allow it. An app that is not loaded but marked unavailable depends only on the
     * restrictions, since its ApplicationInfo cannot be read. Anything else gives false.
     */
    public boolean isActivityUninstallable(ActivityItem activityItem) {
        AppInfo info = mAllActivities.get(activityItem);
        if (info != null) {
            return !info.isSystemApplication()
                    && isUninstallAppsAllowed(activityItem.getUser());
        }
        String packageName = activityItem.getPackageName();
        UserHandle user = activityItem.getUser();
        if (mUnavailableApps.contains(new UserPackage(packageName, user))) {
            return isUninstallAppsAllowed(user);
        }
        return false;
    }

    /**
     * True only when PackageManager has no record of the package, even when uninstalled-but-kept
     * packages are included.
     */
    public boolean isActivityUnloadable(ActivityItem activityItem) {
        try {
            mPackageManager.getPackageInfo(activityItem.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }

        return false;
    }

    /**
     * With no metadata or no config class named in it, the widget counts as available. Otherwise
     * the named class is loaded from the widget package's code and built with its no-arg
     * constructor, and its isAvailable(Context, ComponentName) is called by reflection. Any
     * failure, including a null result, is logged and gives false.
     */
    protected boolean isAdvancedWidgetAvailable(android.content.pm.ActivityInfo activityInfo) {
        boolean advWidgetAvailable = true;

        Bundle metaData = activityInfo.metaData;

        if (metaData != null) {
            String CONFIG_CLASS = "com.sonyericsson.advwidget.configclass";
            String clazz = metaData.getString(CONFIG_CLASS);

            if (clazz != null) {
                try {
                    Context externalContext = mContext.createPackageContext(
                            activityInfo.packageName, Context.CONTEXT_INCLUDE_CODE);
                    ClassLoader classLoader = externalContext.getClassLoader();
                    Class<?> configClass = classLoader.loadClass(clazz);

                    Object configObject = configClass.newInstance();

                    String methodName = "isAvailable";
                    Class<?>[] paramTypes = new Class<?>[] {
                            Context.class, ComponentName.class
                    };
                    java.lang.reflect.Method method = configClass.getMethod(methodName, paramTypes);

                    ComponentName componentName = new ComponentName(activityInfo.packageName,
                            activityInfo.name);
                    Object[] args = new Object[] {
                            externalContext, componentName
                    };
                    advWidgetAvailable = (Boolean)method.invoke(configObject, args);
                } catch (Exception e) {
                    Log.w("PackageHandler", "Cannot load or call Config class" + e.getMessage());
                    advWidgetAvailable = false;
                }
            }
        }
        return advWidgetAvailable;
    }

    /**
     * Reads only the set built at load and updated by package tasks; it does not ask
     * PackageManager.
     */
    public boolean isInternetPermissionGranted(String packageName) {
        return mInternetPermission.contains(packageName);
    }

    public boolean isLoaded() {
        return mInitialized.get();
    }

    /**
     * Asks LauncherApps live instead of using mAllActivities, so it answers even for packages with
     * no launchable activity.
     */
    public boolean isPackageInstalled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    public boolean isPackageUnavailable(String packageName, UserHandle user) {
        return mUnavailableApps.contains(new UserPackage(packageName, user));
    }

    public boolean isSafeMode() {
        return mIsSafeMode;
    }

    /**
     * An unknown package gives false.
     */
    public boolean isSystemApplication(String packageName) {
        boolean systemApplication = false;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            systemApplication = isSystemApplication(applicationInfo);
        } catch (PackageManager.NameNotFoundException exception) {
            // ignore
        }
        return systemApplication;
    }

    public boolean isValidAppWidget(WidgetItem appWidgetItem) {
        return HomeAppWidgetManager.isValidAppWidget(mContext, appWidgetItem);
    }

    public boolean isWidgetInstalled(UserComponentName userComponentName) {
        return mAllWidgets.contains(userComponentName);
    }

    /**
     * Return true if feature wifioffload is available.
     */
    public boolean isWifiOffloadEnabled() {
        return mIsWifiOffloadEnabled;
    }

    /**
     * True when a loaded activity belongs to a user other than mMainUser; an unknown item gives
     * false.
     */
    public boolean isWorkActivityItem(ActivityItem activityItem) {
        boolean isWork = false;
        if (mMainUser != null) {
            AppInfo info = mAllActivities.get(activityItem);
            isWork = info != null && !info.getUser().equals(mMainUser);
        }
        return isWork;
    }

    /**
     * This cheap check skips the call once a load has started or finished; the actual single-start
     * guard is the getAndSet in loadAllPackages.
     */
    public void load() {
        if (!mInitialized.get() && !mHasLoadStarted.get()) {
            loadAllPackages();
        }
    }

    /**
     * @param packageName The name of the changed package
     * @param user The user that the package belongs to
     */
    public void packageChanged(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageChangedTask(packageName, user));
        }
    }

    /**
     * @param packageName The name of the removed packages
     * @param user The user that the package belonged to
     */
    public void packageRemoved(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageRemovedTask(packageName, user));
        }
    }

    /**
     * Delegates the work to ProfileAddedTask on the executor so the profile's packages are read in
     * order with other events.
     */
    protected void profileAdded(UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new ProfileAddedTask(user));
        }
    }

    /**
     * Called when a profile is removed from the device.
     * This will remove the items that belong to that user
     * (like Activities, Widgets and AdvancedWidgets)
     *
     * @param removedUser The user that was removed from the device
     */
    public void profileRemoved(UserHandle removedUser) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new ProfileRemovedTask(removedUser));
        }
    }

    public void removeOnPackageChangeListener(OnPackageChangeListener listener) {
        mPackageUpdateObservers.unregisterObserver(listener);
    }

    public void removeOnPackagesLoadedListener(OnPackagesLoadedListener listener) {
        mPackageLoadObservers.unregisterObserver(listener);
    }

    public void removeOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.remove(listener);
    }

    /**
     * Items of the main user are started through the Context; FLAG_ACTIVITY_NEW_TASK is added
     * because the Context may not be an Activity. Items of other profiles go through LauncherApps,
     * which can start activities across profiles. A null intent, or a null component for another
     * profile, starts nothing.
     */
    public void startMainActivity(ActivityItem activityItem, Rect sourceBounds, Bundle options) {
        Intent mainIntent = activityItem.getIntent();
        if (mainIntent != null) {
            UserHandle user = activityItem.getUser();
            if (mMainUser.equals(user)) {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mainIntent.setSourceBounds(sourceBounds);
                mContext.startActivity(mainIntent, options);
            } else {
                ComponentName componentName = mainIntent.getComponent();
                if (componentName != null) {
                    mLauncherApps.startMainActivity(componentName, user, sourceBounds, options);
                }
            }
        }
    }

    /**
     * Reads the package from PackageManager on the executor, merges it into the collections, and
     * only then posts the notification, so observers on the main thread already see the new state.
     */
    private class PackageAddedTask implements Runnable {
        private final String mPackageName;
        private final UserHandle mUser;

        public PackageAddedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            List<LauncherActivityInfo> newActivities = getLauncherActivityInfo(mPackageName, mUser);
            ArrayList<UserComponentName> newWidgets = getInstalledWidgets(mPackageName, mUser);
            ArrayList<ComponentName> newAdvWidgets = getInstalledAdvancedWidgets(mPackageName);
            addPackageInfo(newActivities, newWidgets, newAdvWidgets, mPackageName, mUser);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<OnPackageChangeListener> notifier =
                    new ObserverList.DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener observer) {
                    observer.onPackageAdded(mPackageName, mUser);
                }
            };
            mPackageUpdateObservers.notifyObservers(notifier);
        }
    }

    /**
     * Handles a batch for one user. All packages are merged first, then one main-thread runnable
     * runs the prepare-listeners for each package and a single available notification for the
     * whole batch.
     */
    private class PackageAvailableTask implements Runnable {
        private final String[] mPackageNames;
        private final UserHandle mUser;

        public PackageAvailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                List<LauncherActivityInfo> newActivities =
                        getLauncherActivityInfo(packageName, mUser);
                ArrayList<UserComponentName> newWidgets =
                        getInstalledWidgets(packageName, mUser);
                ArrayList<ComponentName> newAdvWidgets =
                        getInstalledAdvancedWidgets(packageName);
                addPackageInfo(newActivities, newWidgets, newAdvWidgets, packageName, mUser);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mPrepareForPackageChangeListeners.isEmpty()) {
                        for (String pkg : mPackageNames) {
                            notifyPrepareForPackageChange(pkg);
                        }
                    }
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<OnPackageChangeListener> notifier =
                    new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener observer) {
                    if (observer != null) {
                        observer.onPackagesAvailable(mPackageNames, mUser);
                    }
                }
            };
            mPackageUpdateObservers.notifyObservers(notifier);
        }
    }

    /**
     * Queries everything before removing, so the package is missing from the collections only
     * between the remove and add calls. Removing first drops components that vanished: a package
     * that had activities A and B and now has only A ends with only A.
     */
    private class PackageChangedTask implements Runnable {
        private final String mPackageName;
        private final UserHandle mUser;

        public PackageChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            List<LauncherActivityInfo> changedActivities =
                    getLauncherActivityInfo(mPackageName, mUser);
            ArrayList<UserComponentName> changedWidgets = getInstalledWidgets(mPackageName, mUser);
            ArrayList<ComponentName> changedAdvWidgets =
                    getInstalledAdvancedWidgets(mPackageName);
            removePackageInfo(mPackageName, mUser);
            addPackageInfo(changedActivities, changedWidgets, changedAdvWidgets, mPackageName, mUser);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPrepareForPackageChange(mPackageName);
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<OnPackageChangeListener> notifier =
                    new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener observer) {
                    observer.onPackageChanged(mPackageName, mUser);
                }
            };
            mPackageUpdateObservers.notifyObservers(notifier);
        }
    }

    /**
     * Builds every collection from full scans, then publishes the loaded state. The unavailable
     * set depends on the activity map, so activities are scanned first.
     */
    private class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            Log.d("PackageHandler", "Running PackageLoaderTask");
            Map<ActivityItem, AppInfo> activitiesMap = getAllActivities(null);
            // Package names returned here only become unavailable pairs if no loaded activity has
            // that package, as decided by getUnavailablePackages.
            Set<String> unavailableApps =
                    ExternalStoragePreferenceManager.getInstance(mContext).updateAll();
            HashSet<UserPackage> unavailablePackages =
                    getUnavailablePackages(activitiesMap.keySet(), unavailableApps);
            ArrayList<UserComponentName> allWidgets = getAllInstalledWidgets();
            ArrayList<ComponentName> allAdvWidgets = getAllAdvancedWidgets();
            mAllWidgets.addAll(allWidgets);
            mAllAdvWidgets.addAll(allAdvWidgets);
            mAllActivities = new ConcurrentHashMap<ActivityItem, AppInfo>(activitiesMap);
            mUnavailableApps.addAll(unavailablePackages);
            // The flag is set before the permission set is filled, so the set is built only when
            // the feature is present.
            checkWifiOffloadPackageExist();
            if (mIsWifiOffloadEnabled) {
                mInternetPermission.addAll(getAllInternetPermissions());
            }
            synchronized (PackageHandler.this) {
                mInitialized.set(true);

                // This will only notify the callbacks that was registered _before_ packages was loaded
                // hence we can clear the listeners afterwards since we can not get any more
                // callbacks. This assumes that mInitialized is set to true before notifying
                // listeners.
                notifyListeners();
            }
            // This may run outside the monitor: once mInitialized is true,
            // addOnPackagesLoadedListener posts directly and never registers, so clearing loses no
            // listener.
            mPackageLoadObservers.unregisterAll();
        }

        private void notifyListeners() {
            Log.d("PackageHandler", "onPackagesLoaded");
            ObserverList.DispatchRunnable<OnPackagesLoadedListener> notifyLoaded
                    = new ObserverList.DispatchRunnable<PackageHandler.OnPackagesLoadedListener>() {

                @Override
                public void run(OnPackagesLoadedListener observer) {
                    observer.onPackagesLoaded();
                }
            };
            mPackageLoadObservers.notifyObservers(notifyLoaded);
        }
    }

    /**
     * Does not query PackageManager, because the package may already be gone; it only clears
     * cached entries before notifying.
     */
    private class PackageRemovedTask implements Runnable {
        private final String mPackageName;
        private final UserHandle mUser;

        public PackageRemovedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            removePackageInfo(mPackageName, mUser);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPrepareForPackageChange(mPackageName);
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<OnPackageChangeListener> notifier =
                    new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener observer) {
                    if (observer != null) {
                        observer.onPackageRemoved(mPackageName, mUser);
                    }
                }
            };
            mPackageUpdateObservers.notifyObservers(notifier);
        }
    }

    /**
     * Each package is cleared first and then marked unavailable. removePackageInfo removes the
     * unavailable mark, so the add must come after it. The mark keeps isActivityUninstallable and
     * isPackageUnavailable working for apps whose activities can no longer be read.
     */
    private class PackageUnavailableTask implements Runnable {
        private final String[] mPackageNames;
        private final UserHandle mUser;

        public PackageUnavailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                removePackageInfo(packageName, mUser);
                UserPackage userPackage = new UserPackage(packageName, mUser);
                mUnavailableApps.add(userPackage);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<OnPackageChangeListener> notifier =
                    new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener observer) {
                    if (observer != null) {
                        observer.onPackagesUnavailable(mPackageNames, mUser);
                    }
                }
            };
            mPackageUpdateObservers.notifyObservers(notifier);
        }
    }

    /**
     * Collects the names of packages that have launchable activities or home-screen widgets in the
     * new profile, then queues packageAdded for each. Those tasks go to the back of the same
     * executor, so they run after this one finishes.
     */
    private class ProfileAddedTask implements Runnable {
        final UserHandle mUserHandle;

        public ProfileAddedTask(UserHandle user) {
            mUserHandle = user;
        }

        @Override
        public void run() {
            HashMap<ActivityItem, AppInfo> activities = getAllActivities(mUserHandle);
            ArrayList<UserComponentName> widgets =
                    getInstalledWidgets(null, mUserHandle);
            Set<String> changedPackageSet =
                    new HashSet<String>(activities.size() + widgets.size());
            for (ActivityItem activityItem : activities.keySet()) {
                changedPackageSet.add(activityItem.getPackageName());
            }
            for (UserComponentName userComponentName : widgets) {
                String packageName = userComponentName.getComponentName().getPackageName();
                if (packageName != null) {
                    changedPackageSet.add(packageName);
                }
            }

            for (String changedPackageName : changedPackageSet) {
                packageAdded(changedPackageName, mUserHandle);
            }
        }
    }

    /**
     * Copies the three collections, collects every package with an activity, an unavailable mark
     * or a widget under the removed user, and queues packageRemoved for each. Those tasks then
     * clear the entries and notify observers.
     */
    private class ProfileRemovedTask implements Runnable {
        final UserHandle mUserHandle;

        public ProfileRemovedTask(UserHandle user) {
            mUserHandle = user;
        }

        @Override
        public void run() {
            ArrayList<ActivityItem> activityItems =
                    new ArrayList<ActivityItem>(mAllActivities.keySet());
            ArrayList<UserPackage> unavailableItems =
                    new ArrayList<UserPackage>(mUnavailableApps);
            ArrayList<UserComponentName> userComponentNames =
                    new ArrayList<UserComponentName>(mAllWidgets);
            // Sized for the worst case where every entry belongs to a different package, so the
            // set never needs to grow while it is filled.
            Set<String> changedPackageSet =
                    new HashSet<String>(activityItems.size() + userComponentNames.size()
                            + unavailableItems.size());
            for (ActivityItem activityItem : activityItems) {
                if (mUserHandle.equals(activityItem.getUser())) {
                    String packageName = activityItem.getPackageName();
                    if (packageName != null) {
                        changedPackageSet.add(packageName);
                    }
                }
            }
            for (UserPackage userPackage : unavailableItems) {
                if (mUserHandle.equals(userPackage.user)) {
                    changedPackageSet.add(userPackage.packageName);
                }
            }
            for (UserComponentName userComponentName : userComponentNames) {
                if (userComponentName.hasUser(mUserHandle)) {
                    String packageName = userComponentName.getComponentName().getPackageName();
                    if (packageName != null) {
                        changedPackageSet.add(packageName);
                    }
                }
            }

            for (String changedPackageName : changedPackageSet) {
                packageRemoved(changedPackageName, mUserHandle);
            }
        }
    }

    /**
     * Detects added or removed widget providers and reports their packages as changed.
     */
    private class WidgetProvidersChangedTask implements Runnable {

        @Override
        public void run() {
            // Compares current providers with the known set in both directions. A provider that
            // appeared or disappeared marks its package and user as changed. For example, if P/U0
            // is new and Q/U10 is gone, both pairs are sent through packageChanged, which re-reads
            // that package's widgets for that user.
            ArrayList<UserComponentName> newWidgets = getAllInstalledWidgets();
            ArrayList<UserComponentName> knownWidgets = new ArrayList<UserComponentName>(
                    mAllWidgets);
            HashSet<UserPackage> changedPackageList =
                    new HashSet<UserPackage>(newWidgets.size());

            // Check if any new widgets have been added
            for (UserComponentName newWidget : newWidgets) {
                if (!knownWidgets.contains(newWidget)) {
                    changedPackageList.add(new UserPackage(newWidget.getComponentName()
                            .getPackageName(), newWidget.getUser()));
                }
            }
            // Check if any old widgets have been removed
            for (UserComponentName previousWidget : knownWidgets) {
                if (!newWidgets.contains(previousWidget)) {
                    changedPackageList.add(new UserPackage(previousWidget.getComponentName()
                            .getPackageName(), previousWidget.getUser()));
                }
            }

            for (UserPackage userPackage : changedPackageList) {
                packageChanged(userPackage.packageName, userPackage.user);
            }
        }
    }
}
