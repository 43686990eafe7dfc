package com.velnenor.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.xmarshmallow.home.R;

/**
 * This class is used to read and set several Home settings via SharedPreferences
 */
public final class HomeSettingsPreferenceManager {

    /**
     * Get source for the auto pack desktop settings
     *
     * @param context Context
     * @return source
     */
    public static String getSourceAutoArrange(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("user_settings_auto_pack_desktop_items_source",
                "Default");
    }

    /**
     * Get source for online suggestions settings
     *
     * @param context Context
     * @return source
     */
    public static String getSourceForOnlineSearchOn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("home_settings_app_recommendations_source",
                "Default");
    }

    /**
     * Get source for page transition settings
     *
     * @param context Context
     * @return source
     */
    public static String getSourceForPageTransition(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "user_settings_page_transition_source";
        return preferences.getString(key, "Default");
    }

    /**
     * Get source for personalize recommendations settings
     *
     * @param context Context
     * @return source
     */
    public static String getSourceForPersonalizeRecommendations(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "user_settings_personalize_recommendations_source";
        return preferences.getString(key, "Default");
    }

    /**
     * Get source for showing keyboard when entering search apps screen
     *
     * @param context Context
     * @return source
     */
    public static String getSourceForShowKeyboardInSearchApps(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "user_settings_show_keyboard_when_entering_search_apps_source";
        return preferences.getString(key, "Default");
    }

    /**
     * Checks if automatic desktop mode is set or not.
     *
     * @param context the application context.
     * @return true if automatic desktop mode is turned on, otherwise false.
     */
    public static boolean isAutomaticDesktopMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("user_settings_desktop_automatic_mode",
                context.getResources().getBoolean(R.bool.home_automatic_desktop_mode_default_value));
    }

    /**
     * Checks if auto arrange is enabled or not.
     *
     * @param context the application context.
     * @return true if auto arrange is turned on, otherwise false.
     */
    public static boolean isAutoArrangeEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("user_settings_auto_pack_desktop_items",
                context.getResources().getBoolean(R.bool.default_auto_pack_desktop_items));
    }

    /**
     * Returns whether the user has ever used automatic desktop mode
     *
     * @param context the application context.
     * @return Whether the user has ever used automatic desktop mode
     */
    public static boolean hasAutomaticDesktopModeBeenUsed(Context context) {
        return !"Default".equals(getSourceForHomeMode(context))
                || HomeSettingsPreferenceManager.isAutomaticDesktopMode(context);
    }

    /**
     * Checks if online search is on or not
     *
     * @param context Context
     * @return true if enabled, otherwise false
     */
    public static boolean isOnlineSuggestionsOn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("home_settings_app_recommendations",
                context.getResources().getBoolean(R.bool.default_home_enable_online_suggestions_preference));
    }

    /**
     * Checks if personalized recommendations is enabled or not
     *
     * @param context Context
     * @return true if it is enabled, otherwise false
     */
    public static boolean usePersonalizedRecommendations(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("user_settings_personalize_recommendations",
                context.getResources().getBoolean(R.bool.search_personalize_recommendations));
    }

    /**
     * Whether the keyboard should be shown automatically when entering search apps
     *
     * @param context Context
     * @return true if enabled, otherwise false
     */
    public static boolean isKeyboardShownWhenEnteringSearchApps(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "user_settings_show_keyboard_when_entering_search_apps";
        Resources res = context.getResources();
        return preferences.getBoolean(key,
                res.getBoolean(R.bool.enable_show_keyboard_when_entering_search_apps));
    }

    /**
     * Get the current setting for page transition
     *
     * @param context Context
     * @return the current setting for page transition
     */
    public static String getCurrentPageTransition(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("user_settings_page_transition",
                UserSettings.PageTransition.FLAT.name());
    }

    /**
     * Get source for the home mode (automatic desktop) settings
     *
     * @param context Context
     * @return source
     */
    public static String getSourceForHomeMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("user_settings_desktop_automatic_mode_source",
                "Default");
    }

    /**
     * Update shared preferences for the home mode (automatic desktop) settings
     *
     * @param enabled Whether it is enabled or not
     * @param source The source
     * @param context Context
     */
    public static void updateAutomaticDesktopSetting(
            boolean enabled, String source, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putBoolean("user_settings_desktop_automatic_mode", enabled)
                .putString("user_settings_desktop_automatic_mode_source", source)
                .apply();
    }

    /**
     * Update shared preferences for the auto pack desktop settings
     *
     * @param source The source
     * @param context Context
     */
    public static void updateSourceForAutoPack(String source, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("user_settings_auto_pack_desktop_items_source", source)
                .apply();
    }

    /**
     * Update shared preferences for the online suggestions settings
     *
     * @param source The source
     * @param context Context
     */
    public static void updateSourceForOnlineSuggestions(String source, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("home_settings_app_recommendations_source", source)
                .apply();
    }

    /**
     * Update shared preferences for the page transition settings
     *
     * @param source The source
     * @param context Context
     */
    public static void updateSourceForPageTransition(String source, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("user_settings_page_transition_source", source).apply();
    }

    /**
     * Update the shared preferences for personalized recommendations settings
     *
     * @param enabled Whether it is enabled or not
     * @param source  The source
     * @param context Context
     */
    public static void updateSourceForPersonalizeRecommendations(
            boolean enabled, String source, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_settings_personalize_recommendations", enabled);
        editor.putString("user_settings_personalize_recommendations_source", source);
        editor.apply();
    }

    /**
     * Update the shared preferences for the keyboard in search apps settings
     *
     * @param source The source
     * @param context Context
     */
    public static void updateSourceForShowKeyboardInSearchApps(String source,
            Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "user_settings_show_keyboard_when_entering_search_apps_source";
        preferences.edit()
                .putString(key, source)
                .apply();
    }
}
