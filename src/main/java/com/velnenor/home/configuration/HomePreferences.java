package com.velnenor.home.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Class for handling all info from preferences.
 */
public class HomePreferences {

    public interface OnPreferencesLoadedListener {
        /**
         * Called when preferences is loaded.
         */
        void onPreferencesLoaded(HomePreferences prefs);
    }

    /**
     * The flag and listener list are unsynchronized. addOnLoadedListener must run on the main
     * thread, where onPostExecute runs.
     */
    private boolean mLoadingDone;

    private final ArrayList<OnPreferencesLoadedListener> mOnPreferencesLoadedListeners =
            new ArrayList<OnPreferencesLoadedListener>();

    private final SharedPreferences mPrefs;

    /**
     * Volatile because the background load writes it while other threads read it.
     */
    private volatile boolean mRestoreCustomization;

    public HomePreferences(Context context) {
        mPrefs = context.getSharedPreferences("home_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Add listener to be called when preferences have been loaded.
     *
     * @param listener implementation to receive callback.
     */
    public void addOnLoadedListener(OnPreferencesLoadedListener listener) {
        // Late listeners are called at once and never stored.
        if (mLoadingDone) {
            listener.onPreferencesLoaded(this);
        } else {
            mOnPreferencesLoadedListeners.add(listener);
        }
    }

    /**
     * @return if customization should be restored.
     */
    public boolean getRestoreCustomization() {
        return mRestoreCustomization;
    }

    /**
     * Load the preferences.
     */
    public void load() {
        // SharedPreferences may read from disk on first access, so the read runs off the main
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Until this runs, getRestoreCustomization returns false unless a setter was
                // called.
                mRestoreCustomization =
                        mPrefs.getBoolean("restore_customization", false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoadingDone = true;
                for (OnPreferencesLoadedListener listener : mOnPreferencesLoadedListeners) {
                    listener.onPreferencesLoaded(HomePreferences.this);
                }
                // Each listener is notified once, then dropped.
                mOnPreferencesLoadedListeners.clear();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Set if the customization should be restored, saving it asynchronously.
     *
     * @param restoreCustomization true if the customization should be restored,
     * false otherwise.
     */
    public void setRestoreCustomization(boolean restoreCustomization) {
        mRestoreCustomization = restoreCustomization;
        // apply writes to disk in the background.
        mPrefs.edit().putBoolean("restore_customization",
                restoreCustomization).apply();
    }

    /**
     * Set if the customization should be restored, saving it synchronously.
     *
     * @param restoreCustomization true if the customization should be restored,
     * false otherwise.
     */
    public void setRestoreCustomizationSync(boolean restoreCustomization) {
        mRestoreCustomization = restoreCustomization;
        // commit blocks until written; its success result is ignored.
        mPrefs.edit().putBoolean("restore_customization",
                restoreCustomization).commit();
    }
}
