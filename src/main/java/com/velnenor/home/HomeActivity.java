/*
 * Hosts a single HomeFragment kept under a fixed tag and forwards back, home, search, dialog,
 * activity-result and focus events to it. onCreate either replaces that fragment or reuses it. It
 * replaces it when the configuration handler reports a change, when the configuration saved by
 * onSaveInstanceState differs from the current one, or when the fragment was flagged for
 * recreation; in that case it also schedules a delayed external-storage rescan. Otherwise it adds
 * a fragment only if none exists and refreshes the wallpaper size. A settings listener registered
 * in onCreate and removed in onDestroy flags the fragment and recreates the activity when home
 * mode changes.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.settings.UserSettings;

/**
 * The one and only activity class in Home.
 */
public class HomeActivity extends Activity implements
        HomeDialogFragment.HomeDialogFragmentEventListener {

    static {
        // Runs once when the class loads, before any instance exists.
        FlixUsageWarnings.setEnabled(true);
        FlixUsageWarnings.SceneWarnings.disableTouchNotEnabled();
    }

    /**
     * Overwritten with System.nanoTime() at the very start of every onCreate.
     */
    public static long sDebugStartTime;

    private static final String HOME_FRAGMENT_NAME = "HomeFragment";

    /**
     * Key under which onSaveInstanceState stores a copy of the configuration that hasConfigChanged
     * reads back on the next creation.
     */
    private static final String INSTANCE_STATE_CONFIGURATION = "instance_state_configuration";

    private HomeFragment mHomeFragment;

    private Configuration mCurrentConfiguration;

    private UserSettings.UserSettingsListener mUserSettingsListener;

    private UserSettings mUserSettings;

    private PermissionManager mPermissionManager;

    /**
     * Checks if configuration has changed.
     * @param savedInstance Saved state instance bundle of activity
     * @return true if the configuration has changed, false otherwise
     */
    private boolean hasConfigChanged(Bundle savedInstance) {
        boolean changed = false;
        // A change reported by HomeConfigStateHandler wins outright, and the saved bundle is then
        // not consulted.
        if (HomeConfigStateHandler.hasConfigChanged()) {
            changed = true;
        } else if (savedInstance != null) {
            Configuration savedConfig = savedInstance.getParcelable(INSTANCE_STATE_CONFIGURATION);
            /*
             * Savedinstance.configuration can be null in some cases, where
             * application does not need restart. For example when application is resumed after having a dialog dismissed.
             */
            if (savedConfig != null && mCurrentConfiguration != null) {
                // A differing locale alone is enough. Otherwise updateFrom copies current values
                // into the saved copy and returns a mask of the fields that differed, and
                // needNewResources judges that mask with 0 as the extra interest mask.
                changed = !savedConfig.locale.equals(mCurrentConfiguration.locale) ||
                        Configuration.needNewResources(savedConfig.updateFrom(mCurrentConfiguration), 0);
            }
        }
        return changed;
    }

    /**
     * Marks the old fragment with setRemoved and swaps it for a new one in the same transaction,
     * so only one fragment ever sits under the tag. The new instance is returned at once, even
     * though commit only schedules the transaction.
     */
    private HomeFragment replaceCurrentHomeFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        HomeFragment oldFragment = (HomeFragment) fm.findFragmentByTag(HOME_FRAGMENT_NAME);
        if (oldFragment != null) {
            oldFragment.setRemoved();
            transaction.remove(oldFragment);
        }
        HomeFragment newFragment = new HomeFragment();
        transaction.add(newFragment, HOME_FRAGMENT_NAME).commit();
        return newFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHomeFragment != null) {
            mHomeFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish on back does not happen and the fragment
        // alone decides.
        if (mHomeFragment != null) {
            mHomeFragment.onBackButtonPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sDebugStartTime = System.nanoTime();
        super.onCreate(savedInstanceState);
        mUserSettings = ((HomeApplication) getApplication()).getUserSettings();
        FragmentManager fm = getFragmentManager();
        // After a restore the framework may already have re-created the fragment under the tag, so
        // it is looked up before deciding.
        mHomeFragment = (HomeFragment) fm.findFragmentByTag(HOME_FRAGMENT_NAME);
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onHomeModeChanged(boolean enabled) {
                if (mHomeFragment != null) {
                    // The flag survives recreate(), so the next onCreate reads it and takes the
                    // replace branch.
                    mHomeFragment.setShouldRecreateFragment(true);
                }
                recreate();
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
        // A copy is taken so the saved value is not tied to the resources' own Configuration
        // object.
        mCurrentConfiguration = new Configuration(getResources().getConfiguration());
        boolean shouldRecreateFragment =
                mHomeFragment != null && mHomeFragment.getShouldRecreateFragment();
        // A fresh launch with no saved state, no reported change and no fragment takes the else
        // branch and adds one. After a home-mode toggle the flag is true, so the flag is cleared
        // on the old fragment first and the fragment is replaced.
        if (hasConfigChanged(savedInstanceState) || shouldRecreateFragment) {
            if (mHomeFragment != null) {
                mHomeFragment.setShouldRecreateFragment(false);
            }
            mHomeFragment = replaceCurrentHomeFragment();

            ExternalStoragePreferenceManager externalStorage =
                    ExternalStoragePreferenceManager.getInstance(getApplicationContext());
            externalStorage.updateAllAsync();
        } else {
            if (mHomeFragment == null) {
                mHomeFragment = new HomeFragment();
                fm.beginTransaction().add(mHomeFragment, HOME_FRAGMENT_NAME).commit();
            }
            // The wallpaper size is refreshed only on this reuse path.
            updateWallpaperDimensions();
        }
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        mPermissionManager = PermissionManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        super.onDestroy();
    }

    @Override
    public void onDialogButtonClicked(int actionId, Bundle data) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogButtonClicked(actionId, data);
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment fragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentCreated(fragment);
        }
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment fragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentDestroyed(fragment);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        // The menu key is always consumed here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);

            // Falls back to a search only when super did not handle the key and the event was not
            // canceled; this goes through the startSearch override, which routes to the fragment.
            if (!result && keyCode == KeyEvent.KEYCODE_SEARCH) {
                if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == 0) {
                    startSearch("", false, null, true);
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && mHomeFragment != null) {
            // True when the intent lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT. The wallpaper size is
            // recomputed before the fragment handles the home press.
            boolean notBroughtToFront = (intent.getFlags()
                    & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            updateWallpaperDimensions();
            mHomeFragment.onHomeButtonPressed(notBroughtToFront);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the permission manager, and super is not called.
        mPermissionManager.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Stores a copy, written before super saves the rest of the state.
        state.putParcelable(INSTANCE_STATE_CONFIGURATION, new Configuration(mCurrentConfiguration));
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onSearchRequested() {
        // Reports the request as handled only when a fragment exists to take it.
        boolean result = false;
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(null, false, null);
            result = true;
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // No null check here; both branches of onCreate assign mHomeFragment.
        mHomeFragment.setFocused(hasFocus);
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {
        // globalSearch is ignored; the other arguments go to the fragment.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * Sets the wallpaper dimensions for the wallpaper worker.
     */
    protected void updateWallpaperDimensions() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        // Example: a real size of 1080x1920 on a phone gives 2160 by 1920; a tablet at 2560x1600
        // gives 3840 by 2560. The height is always the longer side.
        final int maxDimension = Math.max(point.x, point.y);
        final int minDimension = Math.min(point.x, point.y);
        final int wantedWidth;
        if (HomeApplication.useTabletLayout()) {
            wantedWidth = (int) (maxDimension * 1.5f); // Wide layout
        } else {
            wantedWidth = minDimension * 2;
        }
        WallpaperWorker worker = WallpaperWorker.getInstance(getApplicationContext());
        worker.suggestDesiredDimensionsAsync(wantedWidth, maxDimension);
    }

}
