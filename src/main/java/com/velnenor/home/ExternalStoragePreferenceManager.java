package com.velnenor.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Handles preferences related to external storage applications.
 */
public final class ExternalStoragePreferenceManager {

    /**
     * Name of the preference file; each key is a package name and its value the app label.
     */
    private static final String F_EXTERNAL_STORAGE_KEY = "home_external_storage_apps_pref";

    /**
     * Milliseconds updateAllAsync waits on the main thread before starting the full scan.
     */
    private static final int F_INITIAL_DELAY = 4000;

    private static ExternalStoragePreferenceManager sInstance;

    private final Context mContext;

    private final PackageManager mPackageManager;
    /**
     * Read without locking by getLabel and isOnExternalStorage while the synchronized update
     * methods write it; a ConcurrentHashMap rejects null keys and values, so a lookup with a null
     * package name throws.
     */
    private final ConcurrentHashMap<String, String> mExternalStoragePackageMap;

    private ExternalStoragePreferenceManager(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mExternalStoragePackageMap = new ConcurrentHashMap<String, String>();
    }

    private void addPackage(String packageName, String label) {
        // Preferences are written only when the package is new or its label changed; commit writes
        // synchronously on the calling thread.
        String existingLabel = mExternalStoragePackageMap.put(packageName, label);
        boolean changed = existingLabel == null || !existingLabel.equals(label);
        if (changed) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    F_EXTERNAL_STORAGE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(packageName, label);
            editor.commit();
        }
    }

    /**
     * The first caller's context is kept for the life of the process; it must be the
     * HomeApplication instance, since getPackageExecutor casts it.
     */
    public static synchronized ExternalStoragePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalStoragePreferenceManager(context);
        }
        return sInstance;
    }

    private ExecutorService getPackageExecutor() {
        return ((HomeApplication) mContext).getPackageHandler().getPackageExecutor();
    }

    private void removePackage(String packageName) {
        String previousLabel = mExternalStoragePackageMap.remove(packageName);
        if (previousLabel != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    F_EXTERNAL_STORAGE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(packageName);
            editor.commit();
        }
    }

    /**
     * Returns the stored label for the package if it is installed on external storage
     * @param packageName the package to get label for
     * @return label
     */
    public String getLabel(String packageName) {
        return mExternalStoragePackageMap.get(packageName);
    }

    /**
     * Returns true if the package is supposed to be installed on external storage.
     *
     * @param packageName the package to check.
     * @return boolean true if on external storage, false otherwise
     */
    public boolean isOnExternalStorage(String packageName) {
        return mExternalStoragePackageMap.containsKey(packageName);
    }

    /**
     * Updates the external storage preferences regarding a single package.
     *
     * @param packageName the package which information to update.
     */
    public synchronized void update(String packageName) {
        try {
            PackageInfo pInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            // A package that cannot be found, or lacks the external storage flag, is dropped from
            // both the map and the preferences.
            if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                addPackage(packageName, pInfo.applicationInfo.loadLabel(mPackageManager).toString());
            } else {
                removePackage(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            removePackage(packageName);
        }
    }

    /**
     * Updates the external storage preferences regarding all applications.
     *
     * @return the installed packages which are located on external storage.
     */
    public synchronized Set<String> updateAll() {
        SharedPreferences prefs =
                mContext.getSharedPreferences(F_EXTERNAL_STORAGE_KEY, Context.MODE_PRIVATE);
        boolean updated = false;
        HashMap<String, String> packages = new HashMap<String, String>();
        // Entries whose value is not a String get an empty label and force a rewrite.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                packages.put(entry.getKey(), (String) entry.getValue());
            } else {
                packages.put(entry.getKey(), "");
                updated = true; // Update because label is missing.
            }
        }
        // Stored packages that this list does not report are kept, so they stay in the map and in
        // the returned set.
        for (ApplicationInfo info :
                mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                String label = (info.loadLabel(mPackageManager)).toString();
                String previousLabel = packages.put(info.packageName, label);
                boolean alreadyStoredWithSameLabel = previousLabel != null && previousLabel.equals(label);
                updated |= !alreadyStoredWithSameLabel; // Update if the package is newly installed on external storage.
            } else {
                updated |= packages.remove(info.packageName) != null; // Update if removed or uninstalled.
            }
        }
        if (updated) {
            SharedPreferences.Editor editor = prefs.edit();
            // The file is cleared and fully rewritten; apply writes asynchronously.
            editor.clear();
            for (Map.Entry<String, String> entry : packages.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
        mExternalStoragePackageMap.putAll(packages);
        mExternalStoragePackageMap.keySet().retainAll(packages.keySet());
        return packages.keySet();
    }

    /**
     * Updates the external storage preferences regarding all applications.
     */
    public void updateAllAsync() {
        // The AsyncTask is created in a runnable on the main looper, then runs updateAll on the
        // package executor.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        updateAll();
                        return null;
                    }
                }.executeOnExecutor(getPackageExecutor());
            }
        }, F_INITIAL_DELAY);
    }

}
