package com.velnenor.home;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage for grid state preferences.
 *
 */
public class ConfigPreferenceManager {

    /**
     * Constant for preference name for Home configuration
     */
    private static final String CONFIG_PREFERENCES_NAME = "home_config_preference";

    /**
     * Constant for preference name for current grid state
     */
    private static final String CURRENT_GRID_STATE = "current_grid_state";

    /**
     * With a null default, getCurrentGrid returns null when no state has been saved.
     */
    private static final String DEFAULT_CURRENT_GRID = null;

    /**
     * Constant for preference name for wanted grid state
     */
    private static final String WANTED_GRID_STATE = "wanted_grid_state";

    private static final String DEFAULT_WANTED_GRID = null;

    private final SharedPreferences mPrefs;

    /**
     * Creates a new ConfigPreferenceManager.
     *
     * @param context a context.
     */
    public ConfigPreferenceManager(final Context context) {
        // The preferences object is fetched once here and reused for every read and write.
        mPrefs = context.getSharedPreferences(CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Read a string from preferences
     *
     * @param key Preference key
     * @param defaultValue Default value
     * @return String value, or default value if no such value is defined
     */
    private String readString(final String key, final String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    /**
     * Set a string to preferences
     *
     * @param key Preference key
     * @param value Preference value
     */
    private void setString(final String key, final String value) {
        // commit() writes synchronously on the calling thread, and a null value removes the key.
        mPrefs.edit().putString(key, value).commit();
    }

    /**
     * Get the current grid state string.
     *
     * @return the current grid state string
     */
    public String getCurrentGrid() {
        return readString(CURRENT_GRID_STATE, DEFAULT_CURRENT_GRID);
    }

    /**
     * Set the current grid state
     */
    public void setCurrentGrid(final String config) {
        setString(CURRENT_GRID_STATE, config);
    }

    /**
     * Set the wanted grid state
     */
    public void setWantedGrid(final String config) {
        setString(WANTED_GRID_STATE, config);
    }

}
