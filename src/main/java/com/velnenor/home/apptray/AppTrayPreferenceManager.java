package com.velnenor.home.apptray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xmarshmallow.home.R;

/**
 * Encapsulates properties related to the apptray.
 */
public class AppTrayPreferenceManager {

    /**
     * Name of the SharedPreferences file that holds every key of this class. clearPreferences
     * wipes all of them.
     */
    private static final String PREFERENCE_APPTRAY = "apptray";

    private static final String PREF_SORT_ORDER = "sort_order";
    private static final String PREF_SORT_ORDER_CHANGED_BY = "sort_order_changed_by";
    private static final String PREF_SHOULD_OWN_ORDER_BE_SORTED_ALPHABETICALLY =
            "preference_apptray_should_own_order_be_sorted_alphabetically";

    /**
     * Possible apptray view sort modes.
     */
    public enum SortMode {
        /**
         * Showing all items sorted alphabetically
         */
        ALPHABETICAL("alpha"),

        /**
         * Showing all items sorted on the most used items first
         */
        MOST_USED("most-used"),

        /**
         * Showing all items sorted by application install time
         */
        RECENTLY_INSTALLED("recent-inst"),

        /**
         * Showing all items sorted by user defined order
         */
        OWN_ORDER("free"),
        /**
         * Show only work activities.
         */
        WORK("work");


        /**
         * This text is the value persisted under PREF_SORT_ORDER. Changing it makes stored values
         * unparseable, and reads then fall back to DEFAULT_SORT_MODE.
         */
        private final String mText;

        SortMode(String sortText) {
            mText = sortText;
        }

        /**
         * Gets the corresponding apptray SortMode from the string.
         * @param sortOrder The string to get the SortMode from.
         * @return An apptray sort mode enum.
         * @exception IllegalArgumentException if the string does
         * not refer to any valid SortMode.
         */
        public static SortMode getSortMode(String sortOrder) throws IllegalArgumentException {
            // Linear match on the persisted text. A null or unknown string matches nothing and
            // throws.
            for (SortMode sortMode : SortMode.values()) {
                if (sortMode.getString().equals(sortOrder)) {
                    return sortMode;
                }
            }

            throw new IllegalArgumentException("Not a valid sort mode");
        }

        /**
         * Gets the string representing this enum.
         * @return The alias for the enum instance.
         */
        public String getString() {
            return mText;
        }
    }

    /**
     * Used when no sort order is stored or the stored one cannot be parsed.
     */
    private static final SortMode DEFAULT_SORT_MODE = SortMode.OWN_ORDER;

    private final Context mContext;
    private SortMode mSortMode = DEFAULT_SORT_MODE;
    /**
     * Guards mSortMode, mHasChanged and mShouldOwnOrderBeSortedAlphabetically.
     */
    private final Object mPreferenceLock = new Object();
    /**
     * Starts true, so the first store() writes even if no setter was called.
     */
    private boolean mHasChanged = true;
    private boolean mShouldOwnOrderBeSortedAlphabetically = false;

    public AppTrayPreferenceManager(Context context) {
        mContext = context;
    }


    /**
     * Clear all preferences.
     * @param contextForPreferencesAccess The context used to acess the preferences.
     */
    public static void clearPreferences(Context contextForPreferencesAccess) {
        // commit writes synchronously, blocking the calling thread.
        contextForPreferencesAccess.getSharedPreferences(
                PREFERENCE_APPTRAY, Context.MODE_PRIVATE)
                .edit().clear()
                .commit();
    }

    private static String getSortOrderChangedBy(SharedPreferences prefs) {
        // "Default" is returned when the key is absent. It is also the value
        // updateSortOrderChangedBy compares against.
        return prefs.getString(PREF_SORT_ORDER_CHANGED_BY, "Default");
    }

    /**
     * Read the relationship between last sort order changes. Synchronously.
     * @param contextForPreferencesAccess The context used to acess the preferences.
     * @return String telling what last changed the sort order.
     */
    public static String readSortOrderChangedBySync(Context contextForPreferencesAccess) {
        SharedPreferences prefs = contextForPreferencesAccess.getSharedPreferences(
                PREFERENCE_APPTRAY, Context.MODE_PRIVATE);
        return getSortOrderChangedBy(prefs);
    }

    /**
     * Read the sort order.
     * @param contextForPreferencesAccess The context used to acess the preferences.
     * @return The read sort order.
     */
    public static SortMode readSortOrderSync(Context contextForPreferencesAccess) {
        SharedPreferences prefs = contextForPreferencesAccess.getSharedPreferences(
                PREFERENCE_APPTRAY, Context.MODE_PRIVATE);

        SortMode order = DEFAULT_SORT_MODE;
        // A missing value keeps the default. An unparseable one is logged and also keeps the
        // default.
        String rawSortOrder = prefs.getString(PREF_SORT_ORDER, null);
        if (rawSortOrder != null) {
            try {
                order = SortMode.getSortMode(rawSortOrder);
            } catch (IllegalArgumentException e) {
                Log.e("AppTrayPrefsManager", "Couldn't convert sort order preference");
            }
        }

        return order;
    }

    /**
     * Store new sort order preference. Synchronously.
     * The order is marked as modified by customization,
     * and will not be changed if the user tries to sort
     * the Apps list pane.
     * @param contextForPreferencesAccess The context used to access the preferences.
     * @param sortMode The sort mode to use.
     * @return True if the preference could be set successfully.
     */
    public static boolean storeCustomizationSortOrderSync(
            Context contextForPreferencesAccess, SortMode sortMode) {

        SharedPreferences prefs = contextForPreferencesAccess.getSharedPreferences(
                PREFERENCE_APPTRAY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // true marks the change as coming from customization.
        updateSortOrder(prefs, editor, sortMode.getString(), true);
        return editor.commit();
    }

    /**
     * Update the sort order preference.
     * @param prefs                 Shared preferences.
     * @param editor                The SharedPreferences.Editor to use.
     * @param newOrder              The new order.
     * @param updatedByCustomize    Whether the sort order is updated from Customize mode.
     */
    private static void updateSortOrder(SharedPreferences prefs, SharedPreferences.Editor editor,
            String newOrder, boolean updatedByCustomize) {
        // updateSortOrderChangedBy reads the committed PREF_SORT_ORDER from prefs, not the editor.
        // It therefore compares against the order stored before this edit.
        updateSortOrderChangedBy(prefs, editor, newOrder, updatedByCustomize);
        editor.putString(PREF_SORT_ORDER, newOrder);
    }

    /**
     * Update the SORT_ORDER_CHANGED_BY preference. Call before
     * changing the SORT_ORDER preference, but after, e.g.,
     * fetching the sort order SORT_ORDER.
     *
     * If the SORT_ORDER_CHANGED_BY preference already says
     * that customization has been changed, it will not be
     * changed if the order is changed in the Apps list.
     * The sort order change from AppList can then be ignored.
     *
     * @param prefs SharedPreferences.
     * @param editor The SharedPreferences.Editor to use. Will be modified by this method.
     * @param newOrder The new sort order.
     * @param updatedByCustomize Whether the sort order is updated from Customize mode.
     */
    private static void updateSortOrderChangedBy(SharedPreferences prefs,
            SharedPreferences.Editor editor, String newOrder, boolean updatedByCustomize) {

        // A missing stored order counts as the default mode's text.
        String currentOrder = prefs.getString(PREF_SORT_ORDER, DEFAULT_SORT_MODE.getString());

        String prevChangedBy = getSortOrderChangedBy(prefs);

        // Transitions: an app-list change to a different order moves "Default" to "SortAppsList".
        // A customization write always resets it to "Default". Example: stored "free", changed-by
        // "Default", store() with "alpha" gives "SortAppsList". A later app-list change leaves it
        // as it is.
        if (!updatedByCustomize && !currentOrder.equals(newOrder)
                && "Default".equals(prevChangedBy)) {
            editor.putString(PREF_SORT_ORDER_CHANGED_BY, "SortAppsList");
        } else if (updatedByCustomize && !"Default".equals(prevChangedBy)) {
            editor.putString(PREF_SORT_ORDER_CHANGED_BY, "Default");
        }
    }


    /**
     * @return The sort mode.
     */
    public SortMode getSortMode() {
        synchronized (mPreferenceLock) {
            return mSortMode;
        }
    }

    /**
     * Read preferences.
     */
    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFERENCE_APPTRAY, Context.MODE_PRIVATE);

        // Same parsing and fallback as readSortOrderSync.
        SortMode sortMode = DEFAULT_SORT_MODE;
        String rawSortMode = prefs.getString(PREF_SORT_ORDER, null);
        if (rawSortMode != null) {
            try {
                sortMode = SortMode.getSortMode(rawSortMode);
            } catch (IllegalArgumentException e) {
                Log.e("AppTrayPrefsManager", "Couldn't convert sort order preference");
            }
        }

        // Both fields are replaced under the lock so readers never see a mix. read() leaves
        // mHasChanged untouched.
        synchronized (mPreferenceLock) {
            mSortMode = sortMode;
            // When the key is absent, the value comes from the sort_own_order_alphabetically
            // boolean resource.
            mShouldOwnOrderBeSortedAlphabetically = prefs.getBoolean(
                    PREF_SHOULD_OWN_ORDER_BE_SORTED_ALPHABETICALLY,
                    mContext.getResources()
                            .getBoolean(R.bool.sort_own_order_alphabetically));
        }
    }

    /**
     * Set whether the own order mode should sort the items
     * alphabetically, even though the
     * user iterates the model in another order.
     * @param shouldOwnOrderBeSortedAlphabetically True if the apps should be sorted
     * alphabetically in own order mode.
     */
    public void setShouldOwnOrderBeSortedAlphabetically(boolean shouldOwnOrderBeSortedAlphabetically) {
        synchronized (mPreferenceLock) {
            // The value is assigned either way. Only a real change marks the state for store().
            if (shouldOwnOrderBeSortedAlphabetically != mShouldOwnOrderBeSortedAlphabetically) {
                mHasChanged = true;
            }
            mShouldOwnOrderBeSortedAlphabetically = shouldOwnOrderBeSortedAlphabetically;
        }
    }

    /**
     * Set the sort mode.
     * @param sortMode The sort mode to be set.
     */
    public void setSortMode(SortMode sortMode) {
        synchronized (mPreferenceLock) {
            if (sortMode != mSortMode) {
                mHasChanged = true;
            }
            mSortMode = sortMode;
        }
    }

    /**
     * Whether the own order mode should sort the items alphabetically,
     * even though the
     * user iterates the model in another order.
     * @return True if the apps should be sorted alphabetically in own order mode.
     */
    public boolean shouldOwnOrderBeSortedAlphabetically() {
        synchronized (mPreferenceLock) {
            return mShouldOwnOrderBeSortedAlphabetically;
        }
    }

    /**
     * Store changes.
     */
    public void store() {
        // The flag is cleared before writing. A setter that runs during the commit sets it again,
        // so that change is written on the next store().
        boolean hasChanged;
        synchronized (mPreferenceLock) {
            hasChanged = mHasChanged;
            // Invalidate so we won't do this again if preference store is modified.
            mHasChanged = false;
        }

        if (hasChanged) {
            final SharedPreferences prefs = mContext.getSharedPreferences(
                    PREFERENCE_APPTRAY, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            // Values are read under the lock so the sort mode and flag are written as one
            // consistent pair.
            synchronized (mPreferenceLock) {
                updateSortOrder(prefs, editor, mSortMode.getString(), false);
                editor.putBoolean(PREF_SHOULD_OWN_ORDER_BE_SORTED_ALPHABETICALLY, mShouldOwnOrderBeSortedAlphabetically);
            }

            // commit is synchronous and returns false when the write fails.
            boolean success = editor.commit();

            if (!success) {
                // Flag failure to re-store changes.
                synchronized (mPreferenceLock) {
                    mHasChanged = true;
                }
            }
        }
    }

}
