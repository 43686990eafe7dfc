package com.velnenor.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Storage for application-wide preferences.
 *
 */
public class ApplicationPreferenceManager {

    private final Context mContext;

    /**
     * Stays at this default until read() or setValues() runs. read() also falls back to true when
     * nothing is stored.
     */
    private boolean mIsStkUSIMNameDisplayEnabled = true; // true by default
    /**
     * Fixed at two titles. Every loop and index check uses this bound.
     */
    private final int NUM_STK_SETUP_MENU_ITEMS = 2;
    private final String[] mSetUpMenuTitles = new String[NUM_STK_SETUP_MENU_ITEMS];
    /** Indicates if this class has been initialized with data or not. */
    private boolean mInitialized = false;

    /**
     * Creates a new ApplicationPreferenceManager.
     *
     * @param context a context.
     */
    public ApplicationPreferenceManager(final Context context) {
        mContext = context;
    }

    /**
     * Returns whether the STK name should be displayed.
     *
     * @return whether names should be displayed or not
     */
    public boolean isStkEnabled() {
        if (!mInitialized) {
            // Only logs; the default value is still returned.
            Log.d("Home preferences", "Asking for data but haven't read preferences");
        }
        return mIsStkUSIMNameDisplayEnabled;
    }

    /**
     * Reads preferences from disk.
     */
    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences("home_application_preferences",
                Context.MODE_PRIVATE);
        mIsStkUSIMNameDisplayEnabled = prefs.getBoolean("stk_preference", true);
        for (int i = 0; i < NUM_STK_SETUP_MENU_ITEMS; i++) {
            // Keys are the prefix plus the index, "stk_preference_set_up_menu_title0" and "...1".
            // A missing key reads as null.
            mSetUpMenuTitles[i] = prefs.getString("stk_preference_set_up_menu_title" + i, null);
        }
        mInitialized = true;
    }

    /**
     * Sets the local values. {@link #store()} can be called after this.
     *
     * @param isEnabled sets if STK name should be displayed
     * @param setUpMenuTitles menu shortcut title (for STK 1 and STK 2)
     */
    public void setValues(final boolean isEnabled, final String[] setUpMenuTitles) {
        mIsStkUSIMNameDisplayEnabled = isEnabled;
        for (int i = 0; i < NUM_STK_SETUP_MENU_ITEMS; i++) {
            // The array must hold at least two entries. Its elements are copied, so later changes
            // to the caller's array do not reach this object.
            mSetUpMenuTitles[i] = setUpMenuTitles[i];
        }
        mInitialized = true;
    }

    /**
     * Stores the current values to disk.
     */
    public void store() {
        SharedPreferences prefs = mContext.getSharedPreferences("home_application_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("stk_preference", mIsStkUSIMNameDisplayEnabled);
        for (int i = 0; i < NUM_STK_SETUP_MENU_ITEMS; i++) {
            final String key = "stk_preference_set_up_menu_title" + i;
            // A null title is passed as a null value, which removes that key instead of storing a
            // string.
            editor.putString(key, mSetUpMenuTitles[i]);
        }
        // commit() writes synchronously and blocks the calling thread until the write is done.
        editor.commit();
    }

    /**
     * Returns the title for STK shortcut menu item.
     *
     * @param index index to the item
     * @return the title, or null if the index is out of range
     */
    public String getStkSetupMenuTitle(final int index) {
        // Indexes outside 0..1 return null instead of throwing.
        if (index >= 0 && index < NUM_STK_SETUP_MENU_ITEMS) {
            return mSetUpMenuTitles[index];
        }
        return null;
    }

    /**
     * Returns all the STK shortcut menu titles.
     */
    public String[] getStkSetupMenuTitles() {
        // Returns a copy so that callers cannot change the held titles.
        String[] setUpMenuTitles = new String[NUM_STK_SETUP_MENU_ITEMS];
        for (int i = 0; i < setUpMenuTitles.length; i++) {
            setUpMenuTitles[i] = mSetUpMenuTitles[i];
        }
        return setUpMenuTitles;
    }

    /**
     * Sets the title for STK shortcut menu item. The second parameter is index to the item.
     *
     */
    public void setStkSetupMenuTitle(final String title, final int index) {
        // Indexes outside 0..1 are ignored silently.
        if (index >= 0 && index < NUM_STK_SETUP_MENU_ITEMS) {
            mSetUpMenuTitles[index] = title;
        }
    }

}
