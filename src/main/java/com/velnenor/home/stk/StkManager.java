package com.velnenor.home.stk;

import android.content.Context;
import android.os.Process;

import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;

/**
 * The {@link StkManager} handles queries when displaying Sim Toolkit items.
 * <p>
 * It will perform queries that access
 * {@link com.velnenor.home.ApplicationPreferenceManager ApplicationPreferenceManager}.
 * The first time a value is read, an initialization will take place.
 */
public class StkManager {

    /**
     * The array index is the slot id: entry 0 maps to slot 0 and entry 1 to slot 1.
     */
    private static final String[] STK_ACTIVITIES = new String[] {
        "com.android.stk.StkLauncherActivity",
        "com.android.stk.StkLauncherActivity2"
    };

    /**
     * Guards mState only. mPrefManager is guarded by its own monitor, and when both are held,
     * mStateLock is always taken first.
     */
    private final Object mStateLock = new Object();
    private State mState;
    private final PackageHandler mPackageHandler;
    private final ApplicationPreferenceManager mPrefManager;

    private enum State {
        UNINITIALIZED,
        INITIALIZED
    };

    /**
     * Preferences are not read here; the first read or store triggers loadPreferences.
     */
    public StkManager(Context context, PackageHandler packageHandler) {
        mState = State.UNINITIALIZED;
        mPackageHandler = packageHandler;
        mPrefManager = new ApplicationPreferenceManager(context);
    }

    private boolean isInitialized() {
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    private boolean isStkSetUpMenuEnabled() {
        synchronized (mPrefManager) {
            return mPrefManager.isStkEnabled();
        }
    }

    /**
     * Reads preferences at most once. Re-entering mStateLock through isInitialized is allowed
     * because Java monitors are reentrant.
     */
    private void loadPreferences() {
        synchronized (mStateLock) {
            if (!isInitialized()) {
                synchronized (mPrefManager) {
                    mPrefManager.read();
                }
                mState = State.INITIALIZED;
            }
        }
    }

    /**
     * Gets the title of the Sim Toolkit activity for a specified slot.
     *
     * @param slotId The slot id for the sim card to get the title for.
     * @return The title of the Sim Toolkit activity for a slot or null.
     */
    public String getSetUpMenuTitle(int slotId) {
        loadPreferences();
        String title = null;
        // When STK titles are disabled, null is returned even if a title is stored.
        if (isStkSetUpMenuEnabled()) {
            synchronized (mPrefManager) {
                title = mPrefManager.getStkSetupMenuTitle(slotId);
            }
        }
        return title;
    }

    /**
     * Gets the name of an activity if the item is the Sim Toolkit application,
     * only if the user has enabled the name to be retrieved from the Sim, otherwise
     * <code>null</code> is returned.
     *
     * @param item The activity to get the title for.
     * @return The title of the Sim Toolkit activity or null.
     */
    public String getSetUpMenuTitle(ActivityItem item) {
        String title = null;
        // Any other package, or an activity not listed in STK_ACTIVITIES, leaves slotId at -1 and
        // yields null.
        if ("com.android.stk".equals(item.getPackageName())) {
            int slotId = -1;
            if (STK_ACTIVITIES[0].equals(item.getName())) {
                slotId = 0;
            } else if (STK_ACTIVITIES[1].equals(item.getName())) {
                slotId = 1;
            }
            if (slotId != -1) {
                title = getSetUpMenuTitle(slotId);
            }
        }
        return title;
    }

    /**
     * Stores a title for a specified slot and updates the UI.
     *
     * @param title The name of the sim toolkit application.
     * @param slotId The slot id for the sim card.
     */
    public void storeSetUpMenuTitle(String title, int slotId) {
        // Preferences are loaded before the write, so store() starts from the persisted state.
        loadPreferences();
        synchronized (mPrefManager) {
            mPrefManager.setStkSetupMenuTitle(title, slotId);
            mPrefManager.store();
        }
        // Reports the STK package as changed so that its items pick up the new title. This runs
        // outside the preference lock.
        mPackageHandler.packageChanged("com.android.stk", Process.myUserHandle());
    }
}
