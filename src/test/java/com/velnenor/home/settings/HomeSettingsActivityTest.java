/*
 * Drives HomeSettingsActivity through its preference rows and checks that each choice reaches the
 * shared UserSettings instance. setUp installs the apps, waits until UserSettings has loaded and
 * only then builds the activity, so every test starts from loaded values. Clicks go through the
 * screen's root adapter the way a tapped row would, and because a changed setting may not be
 * visible at once, each test polls the getter before asserting.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import com.velnenor.home.host.HomeHost;
import com.velnenor.home.iconpacks.IconPacksActivity;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The settings screens: the switches and lists of HomeSettingsActivity reach UserSettings, its
 * entries open the transitions, the icon packs and the licences. (The home mode dialog: see
 * HomeModeTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsActivityTest {

    private UserSettings mUserSettings;
    private HomeSettingsActivity mActivity;

    @Before
    public void setUp() {
        HomeHost.installApps();
        mUserSettings = HomeHost.app().getUserSettings();
        HomeHost.waitUntil(() -> ReflectionHelpers.getField(mUserSettings, "mLoaded"));
        mActivity = Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
        HomeHost.idle();
    }

    @Test
    public void eachSwitchReachesUserSettings() {
        // LinkedHashMap keeps the switches in a fixed order; each preference key is paired with
        // the UserSettings getter it should change.
        Map<String, BooleanSupplier> settings = new LinkedHashMap<>();
        settings.put("user_settings_show_stage_labels", mUserSettings::shouldShowLabelsInStage);
        settings.put("user_settings_straight_to_desktop_mode",
                mUserSettings::isInStraightToDesktopMode);
        settings.put("user_settings_allow_auto_rotation", mUserSettings::useSystemAutoRotate);
        settings.put("user_settings_show_keyboard_when_entering_search_apps",
                mUserSettings::isKeyboardShownWhenEnteringSearchApps);
        for (Map.Entry<String, BooleanSupplier> setting : settings.entrySet()) {
            TwoStatePreference toggle = (TwoStatePreference) find(setting.getKey());
            boolean before = setting.getValue().getAsBoolean();
            // The switch must first show the stored value and one click must then flip the getter;
            // the key is the assertion message, so a failure names the switch.
            assertEquals(setting.getKey(), before, toggle.isChecked());
            click(toggle);
            // before is captured anew in each pass, so the lambda compares against that switch's
            // own starting value.
            HomeHost.waitUntil(() -> setting.getValue().getAsBoolean() != before);
            assertEquals(setting.getKey(), !before, setting.getValue().getAsBoolean());
        }
    }

    @Test
    public void iconSizeListOffersTheSizesUserSettingsKnows() {
        ListPreference iconSize = (ListPreference) find("user_settings_icon_size_mode");
        assertEquals("Default", iconSize.getSummary().toString());
        click(iconSize);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The list offers two sizes; choosing index 1 must make UserSettings report "small".
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        HomeHost.waitUntil(() -> "small".equals(mUserSettings.getIconMode()));

        assertEquals("small", mUserSettings.getIconMode());
        // Choosing small also changes the pixel size UserSettings gives desktop icons, which must
        // equal the small dimension resource.
        assertEquals(mActivity.getResources().getDimensionPixelSize(R.dimen.icon_image_size_small),
                mUserSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON));
        assertEquals("Small", iconSize.getSummary().toString());
    }

    @Test
    public void pickedPageTransitionReachesUserSettings() {
        pickPageTransition();
    }

    /** Rows that the list has not shown yet take the choice too. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void inLandscapeAPickedPageTransitionReachesUserSettings() {
        pickPageTransition();
    }

    /**
     * Shared by the portrait and landscape tests: opens the transition picker from the settings
     * row, builds it from the started intent and picks the second transition.
     */
    private void pickPageTransition() {
        click(find("home_settings_page_transition"));
        Intent transitions = shadowOf(mActivity).getNextStartedActivity();
        PageTransitionPreferenceActivity picker = Robolectric.buildActivity(
                PageTransitionPreferenceActivity.class, transitions).setup().get();
        HomeHost.idle();
        PreferenceScreen list = ((PreferenceFragment) picker.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // The picker has one row per PageTransition value, each keyed by the constant's name.
        assertEquals(UserSettings.PageTransition.values().length, list.getPreferenceCount());
        UserSettings.PageTransition picked = UserSettings.PageTransition.values()[1];
        // Guards the test: picking the transition that is already current would pass with no
        // change made.
        assertTrue(picked != mUserSettings.getCurrentPageTransition());

        click(list, list.findPreference(picked.name()));
        HomeHost.waitUntil(() -> mUserSettings.getCurrentPageTransition() == picked);
        assertEquals(picked, mUserSettings.getCurrentPageTransition());
    }

    @Test
    public void iconPackAndLicenceEntriesOpenTheirScreens() {
        click(find("user_settings_set_icon_pack"));
        // The icon pack entry starts IconPacksActivity for a result, not as a plain start.
        assertEquals(IconPacksActivity.class.getName(), shadowOf(mActivity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        click(find("user_settings_license_information"));
        // The licence text is read from the message view of the dialog that HomeHost finds by the
        // name license_dialog.
        TextView text = HomeHost.dialog(mActivity, "license_dialog")
                .findViewById(android.R.id.message);
        assertTrue(text.getText().toString().contains("Apache License"));
    }

    private Preference find(String key) {
        PreferenceFragment fragment = (PreferenceFragment) mActivity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    /**
     * Uses the screen of the fragment that fills the activity's content view, so the click goes
     * where a user's tap would.
     */
    private void click(Preference preference) {
        PreferenceFragment fragment = (PreferenceFragment) mActivity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        click(fragment.getPreferenceScreen(), preference);
    }

    /** Taps a preference's row in its screen's list. */
    private static void click(PreferenceScreen screen, Preference preference) {
        // Finds the row whose adapter item is this very preference object and calls the screen's
        // item-click handler with its position, which runs the preference's own click behaviour,
        // such as opening a list dialog or toggling a switch; idle then lets posted work run.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                HomeHost.idle();
                return;
            }
        }
        // Reached when no row of this screen holds the preference.
        throw new AssertionError("No row for " + preference.getKey());
    }
}
