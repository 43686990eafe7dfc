package com.velnenor.home.tip;

import android.util.SparseArray;

import com.velnenor.home.data.TipItem;

/**
 * A class for managing {@link TipItem} instances.
 */
public final class TipManager {

    private static final TipManager sInstance = new TipManager();

    /**
     * Keyed by tip id with no synchronization. Registering an id that is already in use replaces
     * the earlier item.
     */
    private final SparseArray<TipItem> mTipItems = new SparseArray<TipItem>();

    private TipManager() {
    }

    public static TipManager getInstance() {
        return sInstance;
    }

    /**
     * Get the {@link TipItem} with the given id. If no tip item with the given id has been
     * registered previously, null is returned.
     */
    public TipItem getTipItem(int tipId) {
        return mTipItems.get(tipId);
    }

    /**
     * Register a new {@link TipItem}.
     */
    public void registerTipItem(int tipId, TipItem tipItem) {
        mTipItems.put(tipId, tipItem);
    }

    /**
     * Unregister a previously registered {@link TipItem}.
     */
    public void unregisterTipItem(TipItem tipItem) {
        // Finds the item by a linear search over values. Only the first match is removed, so an
        // item registered under two ids stays under the other.
        final int index = mTipItems.indexOfValue(tipItem);
        if (index >= 0) {
            mTipItems.removeAt(index);
        }
    }
}
