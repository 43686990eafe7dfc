package com.velnenor.home.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.xmarshmallow.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to ease saving and loading of preferences when upgrading.
 */
public class UpgradePreferenceManager {
    /**
     * Holds the Context from the first getInstance call only; contexts passed on later calls are
     * ignored.
     */
    private static UpgradePreferenceManager sInstance;

    private final AtomicBoolean mPreferenceCompressDesktopItems = new AtomicBoolean();

    /**
     * Kept in memory only and never written by store(). Once set, nothing here clears it.
     */
    private final AtomicBoolean mForceCompressDesktopItems = new AtomicBoolean(false);

    /**
     * Marks that the stored preference differs from disk. It is set only when the value actually
     * flips and is cleared by store().
     */
    private final AtomicBoolean mChanged = new AtomicBoolean(false);

    private final Context mContext;

    private volatile boolean mPreferencesRead;

    private UpgradePreferenceManager(Context context) {
        mContext = context;
        mPreferencesRead = false;
    }

    /**
     * Every accessor except forceCompressDesktopItems() needs read() to have run first, or it
     * throws.
     */
    private void checkIfInitialized() {
        if (!mPreferencesRead) {
            throw new IllegalStateException();
        }
    }

    /**
     * Get the instance with the given context.
     */
    public static synchronized UpgradePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpgradePreferenceManager(context);
        }
        return sInstance;
    }

    public void forceCompressDesktopItems() {
        mForceCompressDesktopItems.set(true);
    }

    /**
     * Read in preferences. Triggers disk read.
     */
    public synchronized void read() {
        if (!mPreferencesRead) {
            SharedPreferences upgradePrefs = mContext.getSharedPreferences(
                    "home_upgrade_preferences", Context.MODE_PRIVATE);
            // When the key is absent, the default comes from the desktop_compress_items resource.
            mPreferenceCompressDesktopItems.set(upgradePrefs.getBoolean(
                    "compress_desktop_items",
                    mContext.getResources().getBoolean(R.bool.desktop_compress_items)));
            mPreferencesRead = true;
        }
    }

    /**
     * Set whether desktop items should be compressed or not.
     */
    public void setShouldCompressDesktopItems(boolean compressDesktopItems) {
        checkIfInitialized();
        // Swapping from the opposite value makes setting the current value a no-op, so nothing is
        // marked changed.
        if (mPreferenceCompressDesktopItems.compareAndSet(!compressDesktopItems,
                compressDesktopItems)) {
            mChanged.set(true);
        }
    }

    /**
     * Get whether desktop items should be compressed or not.
     */
    public boolean shouldCompressDesktopItems() {
        checkIfInitialized();
        // A forced compress overrides a stored false; setShouldCompressDesktopItems(false) does
        // not undo it.
        return mForceCompressDesktopItems.get() || mPreferenceCompressDesktopItems.get();
    }

    /**
     * Store preferences on disk if needed.
     * <p>
     * This method will only store to disk if any changes have been made.
     */
    public synchronized void store() {
        checkIfInitialized();
        // The flag is cleared before the write, and apply() writes to disk asynchronously.
        if (mChanged.compareAndSet(true, false)) {
            SharedPreferences preferences = mContext.getSharedPreferences("home_upgrade_preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("compress_desktop_items",
                    mPreferenceCompressDesktopItems.get());
            edit.apply();
        }
    }
}
