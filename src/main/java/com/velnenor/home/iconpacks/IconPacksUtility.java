package com.velnenor.home.iconpacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.FolderIconUtils;

/**
 * A utility class used for fetching and setting icon pack information.
 */
public class IconPacksUtility {

    /**
     * Get the icon pack package name to load. If the theme or the icon pack of the theme has
     * changed, the theme is used if it contains an icon pack, otherwise the stored icon pack is used.
     * @param context The context used for retrieving installed theme package name.
     * @param userSettingsPrefs The {@link UserSettings} object used for checking if theme have
     *            been switched.
     * @return The icon pack package name to be used or <code>null</code> otherwise.
     */
    public static String getIconPackToLoad(final Context context, final UserSettings userSettingsPrefs) {
        // The folder icon data is refreshed only when the whole theme changed, not when only the
        // theme's icon pack changed.
        String themePackageName = ThemeUtils.getCurrentThemePackageName(context);
        final boolean themeChanged = userSettingsPrefs.hasThemeChanged(themePackageName);
        boolean loadTheme = false;

        // If theme has been switched or theme icon pack has been switched, then use theme icons,
        // otherwise load icon-pack from settings.
        if (themeChanged) {
            FolderIconUtils.getInstance(context, userSettingsPrefs).updateIconData(true);
        }
        // When the theme wins, the stored user pack is ignored. A theme without an "appfilter"
        // resource then yields null, meaning default icons, not the stored pack.
        if (themeChanged || hasIconPackChangedInCurrentTheme(context, themePackageName)) {
            loadTheme = true;
        }

        String iconPackToLoad = null;
        if (loadTheme && doesThemeContainIconPack(context.getPackageManager(), themePackageName)) {
            iconPackToLoad = themePackageName;
        } else if (!loadTheme) {
            // The stored choice is used only when neither the theme nor its icon pack has changed.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            iconPackToLoad = preferences.getString("current_icon_pack",
                    null);
        }
        return iconPackToLoad;
    }

    /**
     * Check if current skinned theme icon-pack have been changed since last update.
     * @param themePackageName Installed theme package name.
     * @return <code>true</code> if installed theme icon-pack is changed, <code>false</code>
     *         otherwise.
     */
    public static boolean hasIconPackChangedInCurrentTheme(final Context context,
            final String themePackageName) {
        boolean result = false;
        // A null theme never counts as changed.
        if (themePackageName != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sameTheme = themePackageName.equals(preferences.getString(
                    "user_settings_current_theme", null));
            // The stored flag is compared with the package's actual state only while the stored
            // theme equals the current one. A different theme is handled by hasThemeChanged
            // instead.
            if (sameTheme && preferences.getBoolean("current_theme_has_icon_pack", false)
                    != doesThemeContainIconPack(context.getPackageManager(), themePackageName)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Check if theme contains icon pack, i.e. an {@code appfilter} xml resource.
     * @param packageName The package name to check.
     * @return <code>true</code> if theme with {@code packageName} have icon pack, <code>false</code>
     *         otherwise.
     */
    public static boolean doesThemeContainIconPack(final PackageManager pm,
            final String packageName) {
        boolean result = false;
        Resources resources = null;
        // A null or uninstalled package counts as having no icon pack.
        if (packageName != null) {
            try {
                resources = pm.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return result;
            }
            // getIdentifier returns 0 when the package has no xml resource named "appfilter".
            if (resources.getIdentifier("appfilter", "xml", packageName) != 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Set icon pack into shared preferences.
     * @param context The application context.
     * @param packageName The package name of the icon pack to be set.
     * @param saveThemeInfo The flag indicating whether appropriate theme preference values should
     *            be updated.
     * @return <code>true</code> if operation was successful, <code>false</code> otherwise.
     */
    public static boolean setIconPackPreferences(final Context context, final String packageName,
            final boolean saveThemeInfo) {
        boolean success = true;
        boolean differsFromPrevious = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (saveThemeInfo) {
            // Old values are read before any edits; nothing from the editor is visible until
            // apply().
            String oldTheme = sharedPreferences.getString(
                    "user_settings_current_theme", null);
            String oldIconPack = sharedPreferences.getString(
                    "current_icon_pack", null);
            boolean newThemeHasIconPack = doesThemeContainIconPack(context.getPackageManager(),
                    packageName);

            // A theme switch, including to or from null, records the new theme name. The
            // has-icon-pack flag is only compared and updated when the theme stays the same.
            if ((packageName == null && oldTheme != null)
                    || (packageName != null && !packageName.equals(oldTheme))) {
                editor.putString("user_settings_current_theme",
                        packageName);
                differsFromPrevious = true;
            } else {
                boolean oldIconPackInOldTheme = sharedPreferences.getBoolean(
                        "current_theme_has_icon_pack", false);
                if (newThemeHasIconPack != oldIconPackInOldTheme) {
                    editor.putBoolean("current_theme_has_icon_pack", newThemeHasIconPack);
                    differsFromPrevious = true;
                }
            }

            // When the new theme carries a pack, that pack becomes the current icon pack.
            if (newThemeHasIconPack) {
                // theme icon pack for new theme is set in settings.
                editor.putString("current_icon_pack", packageName);
            } else if (oldTheme != null && oldTheme.equals(oldIconPack)) {
                // where overriding icon pack from skinned theme with a null icon pack from
                // white-list.
                editor.putString("current_icon_pack", null);
            } else {
                success = false;
            }

        } else {
            // new icon pack is set in settings.
            editor.putString("current_icon_pack", packageName);
        }

        // When the call fails and no theme info changed, nothing is written. apply() commits
        // asynchronously.
        if (success || differsFromPrevious) {
            editor.apply();
        }
        return success;
    }

    /**
     * Update icon pack from skinned theme if there as been any change.
     * @param context The application context.
     * @param userSettingsPrefs The {@link UserSettings} object used for checking if theme have
     *            been switched.
     */
    public static void updateIconPackFromThemeIfNeeded(final Context context, final UserSettings userSettingsPrefs) {
        String themePackageName = ThemeUtils.getCurrentThemePackageName(context);
        // This uses the same change test as getIconPackToLoad. When it triggers, the theme's icon
        // pack state is written to preferences with saveThemeInfo set to true.
        if (userSettingsPrefs.hasThemeChanged(themePackageName) || hasIconPackChangedInCurrentTheme(context, themePackageName)) {
            // When theme changed or icon pack part of theme changed, theme icon pack is set from
            // theme.
            setIconPackPreferences(context, themePackageName, true);
        }
    }
}
