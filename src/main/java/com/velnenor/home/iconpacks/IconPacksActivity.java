/*
 * Lets the user browse installed icon packs, preview one, and apply it or go back to the default
 * icons. The activity puts one of two fragments into android.R.id.content. A non-empty
 * "icon_pack_package_name" extra opens the preview directly; otherwise the list opens first, and
 * tapping a pack swaps in its preview. Both fragments build their preference rows in an AsyncTask
 * and add them on the UI thread. Applying a pack, or picking the default, saves the choice through
 * IconPacksUtility.setIconPackPreferences, sets RESULT_OK and finishes, and the list marks the
 * pack saved under "current_icon_pack" as active.
 */
package com.velnenor.home.iconpacks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HomeDebug;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Displays and manages the available icon packs.
 */
public class IconPacksActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        // PreferenceActivity asks this before building a fragment from a class name, and only the
        // list fragment is allowed. The preview fragment is never built that way, because it is
        // created directly with new.
        return IconPacksFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain instance if it still exists.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            String packageName = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }
            // A missing extra and an empty string both fall through to the list screen.
            if (!TextUtils.isEmpty(packageName)) {
                showIconPackPreviewScreen(packageName);
            } else {
                showIconPackScreen();
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up takes the same path as Back, so the fragment check in onBackPressed also decides
            // where Up goes.
            onBackPressed();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        // The replace transactions are never added to the back stack. Back on the list therefore
        // finishes the activity.
        if (fragment instanceof IconPacksFragment) {
            super.onBackPressed();
        } else {
            Bundle extras = getIntent().getExtras();
            String packageName = null;
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }
            // When the activity was started for one pack, Back leaves it. When the preview was
            // reached from the list, there is no back stack entry to pop, so the list is rebuilt
            // by hand.
            if (packageName != null) {
                super.onBackPressed();
            } else {
                showIconPackScreen();
            }
        }
    }

    /**
     * Show the icon preview screen using the given package name for retrieving icon pack.
     * @param packageName The package name of the icon pack to be shown in preview.
     */
    private void showIconPackPreviewScreen(final String packageName) {
        IconPacksPreviewFragment fragment = new IconPacksPreviewFragment();
        Bundle args = new Bundle();
        args.putString("package_name", packageName);
        fragment.setArguments(args);

        // Replaces whatever is in the content frame without adding to the back stack, which
        // onBackPressed relies on.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Show the icon pack handling screen.
     */
    private void showIconPackScreen() {
        IconPacksFragment fragment = new IconPacksFragment();

        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Preference fragment for managing installed icon packs.
     */
    public static class IconPacksFragment extends PreferenceFragment {

        /**
         * Each row holds a label, an intent action in column 1 and an intent category in column 2.
         * The query in populateIconPackScreen reads the row chosen by mCurrentLauncherIndex.
         */
        private static final String[][] LAUNCHER_INTENT_DATA = new String[][] {
                new String[] {"Xperia Home", "org.adw.launcher.THEMES",
                        "android.intent.category.DEFAULT"},
                new String[] {"Apex", Intent.ACTION_MAIN, "com.anddoes.launcher.THEME"},
                new String[] {"Adw", "org.adw.launcher.THEMES",
                        "android.intent.category.DEFAULT"}
        };

        /**
         * Row index into LAUNCHER_INTENT_DATA. Index 0 selects action "org.adw.launcher.THEMES"
         * with the default category.
         */
        private int mCurrentLauncherIndex = 0;
        private IconPacksPreviewFragment mCurrentPreviewFragment;
        private Preference.OnPreferenceClickListener mPreferenceClickListener;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.icon_packs);
            // One listener is shared by every pack row. It recovers the package from the row key,
            // which is a flattened component name, so a key like "a.b/.Theme" yields "a.b".
            mPreferenceClickListener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    mCurrentPreviewFragment = new IconPacksPreviewFragment();
                    Bundle args = new Bundle();
                    args.putString("package_name",
                            ComponentName.unflattenFromString(preference.getKey())
                                    .getPackageName());
                    mCurrentPreviewFragment.setArguments(args);

                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, mCurrentPreviewFragment).commit();
                    return true;
                }
            };
            // Must run after the listener is assigned, because each pack row is given
            // mPreferenceClickListener as it is built.
            populateIconPackScreen();
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("SettingsIconPackSelect");
        }

        /**
         * Populates the icon pack preference screen with available application icon packs.
         */
        private void populateIconPackScreen() {
            final Activity activity = getActivity();
            if (activity == null) {
                // We're not added at this point, cancel all work.
                return;
            }
            // The XML loaded above defines this screen; its rows are filled in later by the task.
            final PreferenceScreen screen =
                    (PreferenceScreen) findPreference("icon_packs_screen");

            // The screen is shown empty at first and fills in when the background query finishes.
            setPreferenceScreen(screen);

            // Load icon packs on a background thread.
            new AsyncTask<Void, Void, List<Preference>>() {
                @Override
                protected List<Preference> doInBackground(Void... params) {
                    Intent mainIntent =
                            new Intent(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][1]);
                    mainIntent.addCategory(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][2]);
                    PackageManager packageManager = activity.getPackageManager();
                    List<ResolveInfo> packages =
                            packageManager.queryIntentActivities(mainIntent, 0);

                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(
                                    activity.getApplicationContext());
                    // When nothing is saved this is null, equals(null) is false, and no row gets
                    // the "active" summary.
                    String currentIconPack = sharedPreferences.getString(
                            "current_icon_pack", null);

                    List<Preference> preferenceList = new ArrayList<Preference>();

                    for (ResolveInfo info : packages) {
                        CharSequence name = info.loadLabel(packageManager);
                        boolean isCurrentIconPack =
                                info.activityInfo.packageName.equals(currentIconPack);

                        Preference pref = new Preference(activity);
                        pref.setTitle(name);
                        // Keys use the short form, so a class in its own package is stored as
                        // "pkg/.Name". The click listener's unflattenFromString expands it back.
                        pref.setKey(
                                new ComponentName(info.activityInfo.packageName,
                                        info.activityInfo.name)
                                        .flattenToShortString());
                        if (isCurrentIconPack) {
                            pref.setSummary(R.string.home_settings_icon_pack_active);
                        }
                        pref.setIcon(info.loadIcon(packageManager));
                        pref.setOnPreferenceClickListener(mPreferenceClickListener);
                        preferenceList.add(pref);
                    }

                    // All rows have the default order, so Preference's ordering falls back to
                    // comparing titles.
                    Collections.sort(preferenceList);

                    // The default entry is added after sorting, at index 0, so it always sits
                    // first whatever the pack titles are.
                    Preference pref = new Preference(activity);
                    pref.setTitle(R.string.home_settings_icon_pack_default_title);
                    pref.setSummary(R.string.home_settings_icon_pack_default_summary);
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            // With a null package and saveThemeInfo false, "current_icon_pack" is
                            // written as null, which clears the selected pack.
                            IconPacksUtility.setIconPackPreferences(
                                    activity.getApplicationContext(), null, false);
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            return true;
                        }
                    });
                    preferenceList.add(0, pref);

                    return preferenceList;
                }

                @Override
                protected void onPostExecute(List<Preference> preferenceList) {
                    // Runs on the UI thread, where the preference screen may be changed; the rows
                    // were only built in the background.
                    for (Preference preference : preferenceList) {
                        screen.addPreference(preference);
                    }
                }
            }.execute();
        }
    }

    /**
     * Preference fragment for displaying preview for icon packs.
     */
    public static class IconPacksPreviewFragment extends PreferenceFragment {
        private static final String LOG_TAG =
                HomeDebug.makeLogTag(IconPacksPreviewFragment.class);
        /**
         * Package of the pack being previewed. It is written to the saved state so the preview
         * survives recreation.
         */
        private String mPackageName;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.icon_packs);
            // Saved state is checked before the arguments. In this activity both carry the same
            // "package_name" key.
            if (savedInstanceState != null) {
                mPackageName = savedInstanceState.getString("package_name");
            } else {
                mPackageName = getArguments().getString("package_name");
            }
            populateIconPackPreviewScreen(mPackageName);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The cast assumes PreferenceFragment's root view is a LinearLayout. The apply button
            // is appended after the list, so it sits below it.
            LinearLayout layout = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
            if (layout != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    Button button = new Button(activity.getApplicationContext());
                    button.setText(R.string.home_settings_icon_pack_button_apply);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saves the previewed package as the current pack without touching the
                            // theme preference values (saveThemeInfo is false).
                            IconPacksUtility.setIconPackPreferences(
                                    activity.getApplicationContext(), mPackageName, false);
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                    layout.addView(button);
                }
            }
            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("SettingsIconPackPreview");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Restored by onCreate ahead of the fragment arguments.
            outState.putString("package_name", mPackageName);
        }

        /**
         * Populates the icon pack preview screen using the given package name for retrieving icon
         * pack.
         * @param packageName The package name of the icon pack to be shown in preview.
         */
        private void populateIconPackPreviewScreen(final String packageName) {
            final PreferenceScreen screen =
                    (PreferenceScreen) findPreference("icon_packs_screen");
            setPreferenceScreen(screen);
            new AsyncTask<Void, Void, List<Preference>>() {
                @Override
                protected List<Preference> doInBackground(Void... params) {
                    List<Preference> preferenceList = new ArrayList<Preference>();
                    // Returning the empty list still lets onPostExecute run; it just adds nothing.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        // We're not added at this point, cancel all work.
                        return preferenceList;
                    }
                    PackageManager packageManager = getActivity().getPackageManager();
                    final UserSettings userSettings =
                            ((HomeApplication) activity.getApplicationContext())
                                    .getUserSettings();
                    // The desktop icon size is used both to load the pack and to pick the drawable
                    // density, so the previews match home screen icons.
                    int iconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);

                    // A pack that fails to load, or has no icon map or resources below, gives an
                    // empty preview screen and not an error.
                    IconPack iconPack = IconPack.load(packageManager, packageName, iconSize);
                    if (iconPack == null) {
                        return preferenceList;
                    }

                    Map<ComponentName, String> iconMap = iconPack.getIconMap();
                    if (iconMap == null) {
                        return preferenceList;
                    }

                    final int iconDensity = IconUtilities.getIconDpi(iconSize);
                    Resources resources = null;
                    try {
                        // The pack's own Resources are needed because the drawable names in the
                        // icon map are looked up in that package.
                        resources = packageManager.getResourcesForApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w(LOG_TAG, "Error loading icon pack: " + packageName);
                    }
                    if (resources == null) {
                        return preferenceList;
                    }

                    // Previews are built only for apps that appear in the launcher (MAIN plus
                    // LAUNCHER).
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> activities =
                            packageManager.queryIntentActivities(mainIntent, 0);
                    for (ResolveInfo info : activities) {
                        final ActivityInfo activityInfo = info.activityInfo;
                        String activityPackageName = activityInfo.packageName;
                        // The icon pack's own launcher activities are left out of its preview.
                        if (packageName.equals(activityPackageName)) {
                            continue;
                        }
                        ComponentName componentName =
                                new ComponentName(activityPackageName, activityInfo.name);
                        // Only apps the pack gives an icon for get a row; unmapped apps are
                        // skipped.
                        String drawableName = iconMap.get(componentName);
                        if (drawableName == null) {
                            continue;
                        }
                        // With no default type or package, the name resolves only if it carries
                        // its own package and type. An id of 0 means the drawable does not exist,
                        // so the app is skipped.
                        int id = resources.getIdentifier(drawableName, null, null);
                        if (id == 0) {
                            continue;
                        }
                        Preference pref = new Preference(activity);
                        // Loads the pack drawable at the density that matches the icon size, with
                        // no theme applied.
                        pref.setIcon(resources.getDrawableForDensity(id, iconDensity, null));
                        pref.setTitle(activityInfo.loadLabel(packageManager));
                        preferenceList.add(pref);
                    }

                    // Sorted by app title before the style entry is added, so that entry stays at
                    // index 0.
                    Collections.sort(preferenceList);

                    // For packs that do not support custom icons this is null, and no style row is
                    // added.
                    BitmapDrawable defaultBitmapDrawable =
                            generateDefaultPreviewIconDrawable(iconPack, resources, iconSize);
                    if (defaultBitmapDrawable != null) {
                        Preference pref = new Preference(activity);
                        pref.setIcon(defaultBitmapDrawable);
                        pref.setTitle(R.string.home_settings_icon_pack_default_icon_style_title);
                        preferenceList.add(0, pref);
                    }

                    return preferenceList;
                }

                @Override
                protected void onPostExecute(List<Preference> preferenceList) {
                    // Adds the rows on the UI thread. An empty list leaves the screen with no
                    // rows, apart from the apply button.
                    for (Preference preference : preferenceList) {
                        screen.addPreference(preference);
                    }
                }
            }.execute();
        }

        /**
         * Generate default preview icon that is used for applying default icon style.
         * @return {@link BitmapDrawable} representing the default icon style preview or
         *         <code>null</code> otherwise.
         */
        private BitmapDrawable generateDefaultPreviewIconDrawable(final IconPack pack,
                final Resources resources, final int iconSize) {
            BitmapDrawable defaultBitmapDrawable = null;
            // Only packs that support custom icons can show a default style. Others return null.
            if (pack.supportsCustomIcons()) {
                // A blank square ARGB_8888 bitmap of the icon size goes in as the base. For
                // iconSize 144 that is 144×144 pixels at 4 bytes each, or 82,944 bytes.
                Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                Bitmap backBitmap = pack.generateIcon(bitmap, iconSize, 0);
                // Wrapping with the pack's Resources sets the drawable's density from that
                // package's display metrics.
                defaultBitmapDrawable = new BitmapDrawable(resources, backBitmap);
            }
            return defaultBitmapDrawable;
        }
    }
}
