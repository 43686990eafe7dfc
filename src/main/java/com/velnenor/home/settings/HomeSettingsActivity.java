/*
 * Settings screen: the activity hosts a single preference fragment. The fragment inflates the
 * preference list and prunes entries that do not apply to the device, desktop mode or search
 * settings. It then fills summaries and drops categories left empty. Clicks open the icon pack
 * picker, page transitions, the license dialog or the home mode dialog. Choosing a different home
 * mode prepares every desktop model, stores the new mode and finishes the activity. Turning on
 * personalized recommendations checks the stored privacy acceptance off the main thread. It then
 * opens location consent or a disclaimer whose answer comes back with request code 2.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.desktop.AutomaticDesktopPreferenceManager;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPreferenceManager;
import com.velnenor.home.desktop.ManualDesktopPreferenceManager;
import com.velnenor.home.iconpacks.IconPacksActivity;
import com.velnenor.home.permissions.ConfirmationDialog;
import com.velnenor.home.permissions.LocationConsentActivity;
import com.velnenor.home.search.SearchActivity;
import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * The settings activity of Home.
 */
public class HomeSettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only this fragment's class name is accepted, so PreferenceActivity will not instantiate
        // any other fragment named in its launch intent.
        return HomeSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replace rather than add, so the content container never holds more than one settings
        // fragment.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HomeSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as back and closes the settings screen.
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * The settings fragment of Home.
     */
    public static class HomeSettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
                    HomeDialogFragment.HomeDialogFragmentEventListener {

        // Request code used when starting the icon pack picker.
        private static final int REQUEST_CODE_ICON_PACK = 1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results for any other request code are ignored here.
            if (requestCode == REQUEST_CODE_ICON_PACK) {
                onIconPackRequestFinished(resultCode);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            addPreferencesFromResource(R.xml.home_settings);

            PreferenceScreen rootPrefScreen = getPreferenceScreen();

            // Devices limited to portrait have no use for the rotation option.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                removePreference(rootPrefScreen, "user_settings_allow_auto_rotation");
            }

            Context ctx = getActivity().getApplicationContext();
            // The stored mode picks the manager implementation, and that manager then decides
            // which desktop options remain.
            boolean modeEnabled = HomeSettingsPreferenceManager.isAutomaticDesktopMode(ctx);
            DesktopPreferenceManager pm;
            if (modeEnabled) {
                pm = new AutomaticDesktopPreferenceManager(ctx);
                // The straight-to-desktop option is only kept in manual mode.
                removePreference(rootPrefScreen,
                        "user_settings_straight_to_desktop_mode");
            } else {
                pm = new ManualDesktopPreferenceManager(ctx);
            }
            if (!pm.allowAutoPackingOfItems()) {
                removePreference(rootPrefScreen, "user_settings_auto_pack_desktop_items");
            }
            if (!pm.allowHomeModeMenuSetting()) {
                removePreference(rootPrefScreen, "user_settings_desktop_home_screen_style");
            } else {
                Preference homeModeSettings =
                        findPreference("user_settings_desktop_home_screen_style");
                // The summary shows which mode is active, so the user sees the current choice
                // before opening the dialog.
                if (homeModeSettings != null) {
                    if (modeEnabled) {
                        homeModeSettings.setSummary(R.string.home_mode_automatic_setting);
                    } else {
                        homeModeSettings.setSummary(R.string.home_mode_manual_setting);
                    }
                }
            }

            // Without online suggestions, both recommendation entries are removed together.
            if (!DesktopPreferenceManager.allowOnlineSearchSuggestions(ctx)) {
                removePreference(rootPrefScreen, "home_settings_app_recommendations");
                removePreference(rootPrefScreen, "user_settings_personalize_recommendations");
            }

            enableDeveloperOptions(rootPrefScreen);

            Preference iconPackPref = findPreference("user_settings_set_icon_pack");
            // The picker's result comes back to onActivityResult under REQUEST_CODE_ICON_PACK.
            iconPackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent =
                            new Intent(getActivity(),
                                    IconPacksActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_ICON_PACK);
                    return true;
                }
            });

            // Summaries are filled and empty categories removed only after all pruning above, so a
            // category emptied by those removals is dropped too.
            initSummary(rootPrefScreen);
            removeEmptyCategories(rootPrefScreen);

            Preference pageTransitionPref =
                    findPreference("home_settings_page_transition");

            pageTransitionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(),
                            PageTransitionPreferenceActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            addVersionString();
        }

        @Override
        public void onDialogButtonClicked(int actionCode, Bundle extraInfo) {
            // Request code 2 matches the code given to the privacy disclaimer dialog; the button
            // code is compared with DialogInterface.BUTTON_POSITIVE.
            int requestCode = extraInfo.getInt("requestCode");
            if (requestCode == 2) {
                onPersonalizeRequestFinished(actionCode == DialogInterface.BUTTON_POSITIVE);
            }
        }

        @Override
        public void onDialogFragmentCreated(HomeDialogFragment dialogFragmentThatWasCreated) {
        }

        @Override
        public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragmentThatWasDestroyed) {
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregisters what onResume registered, so change callbacks only arrive while the
            // fragment is resumed.
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            String key = preference.getKey();
            // The dialogs open in addition to the default handling, whose result is still
            // returned.
            if ("user_settings_desktop_home_screen_style".equals(key)) {
                createHomeModeDialog();
            } else if ("user_settings_license_information".equals(key)) {
                createHomeLicenseDialog();
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("Settings");
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference gives null for keys not on this screen; updatePrefSummary ignores
            // anything that is not a ListPreference.
            Preference preference = findPreference(key);
            updatePrefSummary(preference);
            switch (key) {
                case "user_settings_personalize_recommendations":
                    onOnlineRecommendationsKeyChanged(key);
                    break;
                default:
                    break;
            }
        }

        private void addVersionString() {
            Preference version = findPreference("user_settings_about_version");
            PackageManager pm = getActivity().getPackageManager();
            try {
                // Shows the installed version name; a missing package shows the system
                // unknown-name text, and a null info leaves the summary as it was.
                PackageInfo info = pm.getPackageInfo(getActivity().getApplication().getPackageName(), 0);
                if (info != null) {
                    version.setSummary(info.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                version.setSummary(android.R.string.unknownName);
            }
        }

        private void createHomeLicenseDialog() {
            FragmentManager fm = getFragmentManager();
            // The tag check keeps repeated clicks from stacking license dialogs; the back stack
            // entry lets back close the dialog.
            if (fm.findFragmentByTag("license_dialog") == null) {
                LicenseDialog newFragment = new LicenseDialog();
                FragmentTransaction ft = fm.beginTransaction();
                ft.addToBackStack(null);
                newFragment.show(ft, "license_dialog");
            }
        }

        private void createHomeModeDialog() {
            HomeModeDialogSettingsFragment newFragment = new HomeModeDialogSettingsFragment();
            newFragment.setEventListener(new HomeDialogFragment.HomeDialogFragmentEventListener() {
                @Override public void onDialogButtonClicked(int actionCode, Bundle extraInfo) {
                    int listenerCode = DialogFactory.Action.SET_HOME_STYLE.getActionCode();
                    // Only a SET_HOME_STYLE answer that has extras is acted on; a missing
                    // "selectedValue" counts as manual mode.
                    if (actionCode == listenerCode && extraInfo != null) {
                        Activity activity = getActivity();
                        boolean userSelection = extraInfo.getBoolean("selectedValue", false);
                        Context c = activity.getApplicationContext();
                        boolean currentValue = HomeSettingsPreferenceManager
                                .isAutomaticDesktopMode(c);
                        // Choosing the current mode does nothing. A new mode first prepares the
                        // models, then stores the setting, and then closes settings.
                        if (userSelection != currentValue) {
                            prepareModelsForModeChange(userSelection);
                            HomeSettingsPreferenceManager
                                    .updateAutomaticDesktopSetting(userSelection,
                                            "HomeDialog", c);
                            activity.finish();
                        }
                    }
                }

                @Override
                public void onDialogFragmentCreated(HomeDialogFragment fragment) {
                }

                @Override
                public void onDialogFragmentDestroyed(HomeDialogFragment fragment) {
                }
            });
            newFragment.show(getFragmentManager(), DialogFactory.Action.SET_HOME_STYLE.getTag());
        }

        private void enableDeveloperOptions(PreferenceScreen root) {
        }

        /**
         * Walks groups depth first; only leaf preferences get a summary, never the groups
         * themselves.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pCat = (PreferenceGroup) p;
                for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                    initSummary(pCat.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        private void loadPrivacyStatus() {
            // The preference read runs on the thread pool; onPostExecute runs back on the main
            // thread to start an activity or show the dialog.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    SharedPreferences preferences =
                            SearchActivity.getPreferences(HomeSettingsFragment.this.getActivity());
                    return preferences.getBoolean("is_privacy_accepted",
                            false);
                }

                @Override
                protected void onPostExecute(Boolean isAccepted) {
                    if (isAccepted) {
                        startLocationActivity();
                    } else {
                        showPrivacyDisclaimerDialog();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void onIconPackRequestFinished(int resultCode) {
            // A successful icon pack choice closes settings; the activity may already be null if
            // the fragment has been detached.
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        private void onOnlineRecommendationsKeyChanged(String key) {
            Preference preference = findPreference(key);
            if (preference instanceof SwitchPreference) {
                boolean isChecked =
                        ((SwitchPreference) preference).isChecked() && preference.isEnabled();
                if (isChecked) {
                    loadPrivacyStatus();
                }
            }
        }

        private void onPersonalizeRequestFinished(boolean accepted) {
            if (accepted) {
                setPrivacyAccepted();
                startLocationActivity();
            } else {
                Preference preference =
                        findPreference("user_settings_personalize_recommendations");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }
            }
        }

        private void prepareModelsForModeChange(boolean modeEnabled) {
            Activity activity = getActivity();
            if (activity != null) {
                // Every desktop model held by the application is told which mode is about to
                // become active.
                for (DesktopModel desktopModel :
                        ((HomeApplication) activity.getApplication()).getDesktopModels()) {
                    desktopModel.prepareToActivateModel(modeEnabled);
                }
            }
        }

        private void removeEmptyCategories(PreferenceGroup group) {
            // Empty categories are collected first and removed afterwards, so removal does not
            // shift the indices of the loop. Only direct children of the group are checked.
            ArrayList<PreferenceGroup> emptyCategories = new ArrayList<>();
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference item = group.getPreference(i);
                if (item instanceof PreferenceGroup) {
                    PreferenceGroup category = (PreferenceGroup) item;
                    if (category.getPreferenceCount() == 0) {
                        emptyCategories.add(category);
                    }
                }
            }
            for (Preference pref : emptyCategories) {
                group.removePreference(pref);
            }
        }

        /**
         * Returns true once the key is removed somewhere under the group. findPreference also
         * finds nested entries, but removePreference only removes direct children. So for a key
         * inside a category, the first attempt fails and the loop below descends into that
         * category, stopping at the first successful removal.
         */
        private boolean removePreference(PreferenceGroup group, String key) {
            Preference preference = group.findPreference(key);
            boolean removed = false;
            if (preference != null && group.removePreference(preference)) {
                removed = true;
            }
            for (int i = 0, n = group.getPreferenceCount(); !removed && i < n; ++i) {
                Preference p = group.getPreference(i);
                if (p instanceof PreferenceGroup) {
                    removed = removePreference((PreferenceGroup) p, key);
                }
            }
            return removed;
        }

        private void setPrivacyAccepted() {
            SharedPreferences preferences =
                    SearchActivity.getPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            // apply writes the flag in the background, so the location screen can start without
            // waiting for the write.
            editor.putBoolean("is_privacy_accepted", true).apply();
        }

        private void showPrivacyDisclaimerDialog() {
            CharSequence dialogMessage =
                    getText(R.string.home_search_disclaimer_dialog_message);
            ConfirmationDialog dialog =
                    ConfirmationDialog.newInstance(
                            getString(R.string.home_search_disclaimer_dialog_title),
                            dialogMessage,
                            getString(R.string.home_search_welcome_screen_i_agree),
                            getString(R.string.home_search_welcome_screen_not_now),
                            2);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), dialog.getClass().getName());
        }

        private void startLocationActivity() {
            startActivity(new Intent(getActivity(), LocationConsentActivity.class));
        }

        private void updatePrefSummary(Preference p) {
            if (p instanceof ListPreference) {
                switch (p.getKey()) {
                    case "user_settings_icon_size_mode":
                        // Only the icon size list shows its chosen entry text as its summary; with
                        // no value chosen the entry is null and the summary is left as it is. The
                        // rotation key and every other list fall through unchanged.
                        CharSequence listEntry = ((ListPreference) p).getEntry();
                        if (listEntry != null) {
                            p.setSummary(listEntry.toString());
                        }
                        break;
                    case "user_settings_allow_auto_rotation":
                    default:
                        break;
                }
            }
        }
    }
}
