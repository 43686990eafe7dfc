/*
 * Holds the stored, ordered list of suggested activities and shortcuts, where a lower position
 * means the item was put in front more recently. addItemFirst gives an item a position one below
 * the current lowest, so positions can go negative until getAvailableItems sorts and renumbers
 * them from 0. When packages finish loading, a sync with the package handler can remove items and
 * collects activities installed since the last sync time kept in SharedPreferences. Those
 * activities are put in front, the list is trimmed to the storage limit, and observers are
 * notified. Package additions and launches follow the same path of putting items in front and then
 * trimming.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AddSyncable;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for holding and managing data for search suggestions.
 */
public class SearchSuggestionsModel extends ListModel {
    private final Context mContext;

    /**
     * Each addItemFirst decrements this value, so the item most recently put in front has the
     * smallest position.
     */
    private int mLowestPosition = Integer.MAX_VALUE;
    /**
     * 0 means no sync is recorded, and then wasInstalledSinceLastSync treats no item as new.
     */
    private long mLastSyncTime = 0;

    /**
     * Limits how many items getAvailableItems returns, switched by setOnlineSuggestionsEnabled.
     */
    private int mMaxNbrOfItemsInResult;

    private final int mMaxSuggestedItemsOffline;
    private final int mMaxSuggestedItemsOnline;

    /**
     * Constructor.
     * @param context Context
     * @param storage Storage instance
     * @param packageHandler PackageHandler instance
     * @param badgeManager BadgeManager instance
     * @param folderManager FolderManager instance
     * @param itemCreator ItemCreator instance
     * @param userSettings UserSettings instance
     */
    public SearchSuggestionsModel(Context context, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator,
            UserSettings userSettings) {
        super("search_suggestions", storage, packageHandler, null, badgeManager, folderManager,
                itemCreator, context.getResources().getInteger(
                        R.integer.search_max_suggested_items_in_storage));
        mContext = context;

        Resources res = context.getResources();
        mMaxSuggestedItemsOffline = res.getInteger(R.integer.search_max_suggested_items_offline);
        mMaxSuggestedItemsOnline = res.getInteger(R.integer.search_max_suggested_items_online);

        mMaxNbrOfItemsInResult = getMaxNbrOfItemsInResult(userSettings.isOnlineSuggestionsEnabled());
    }

    private boolean addActivityItems(String packageName, UserHandle user) {
        boolean changed = false;
        // Each activity of the package goes in front, so the last one iterated ends up first.
        // Returns true if at least one was added.
        for (ActivityItem activity : mPackageHandler.getActivityItemSet(packageName, user)) {
            addItemFirst(activity);
            changed = true;
        }
        return changed;
    }

    private int getMaxNbrOfItemsInResult(boolean onlineSuggestionsEnabled) {
        return onlineSuggestionsEnabled ? mMaxSuggestedItemsOnline : mMaxSuggestedItemsOffline;
    }

    private boolean isItemAvailable(Item item) {
        // Items of unavailable packages stay in the list but are left out of results.
        return !mPackageHandler.isPackageUnavailable(item.getPackageName(), item.getUser());
    }

    private void readLastSyncTime() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                "search_suggestions_preferences", Context.MODE_PRIVATE);
        mLastSyncTime = preferences.getLong("last_sync_time", 0);
    }

    /**
     * Drops from the end, which after sorting removes the highest positions, meaning items least
     * recently put in front.
     */
    private void trimItemList() {
        while (mItems.size() > mMaxNbrOfItems) {
            mItems.remove(mItems.size() - 1);
        }
    }

    private boolean trimToMaxSize() {
        boolean trimmed = false;
        if (mItems.size() > mMaxNbrOfItems) {
            // Sorts before trimming so the drop order follows position, e.g. limit 3 and positions
            // [-1, 2, -3, 0] sort to [-3, -1, 0, 2], and 2 is dropped.
            Collections.sort(mItems, mPositionComparator);
            trimItemList();
            trimmed = true;
        }
        return trimmed;
    }

    private void updateItemPositions() {
        // Renumbers the items, e.g. positions -2, -1, 5 become 0, 1, 2; resetting the lowest to 0
        // makes the next addItemFirst use -1.
        Collections.sort(mItems, mPositionComparator);

        int index = 0;
        for (Item item : mItems) {
            item.getLocation().position = index;
            index++;
        }
        mLowestPosition = 0;
    }

    /**
     * Only lowers mLowestPosition, starting from its current value.
     */
    private void updateLowestPosition() {
        for (Item item : mItems) {
            int position = item.getLocation().position;
            if (position < mLowestPosition) {
                mLowestPosition = position;
            }
        }
    }

    @Override
    public boolean addItem(Item item) {
        boolean added = false;
        // Accepts only activities and shortcuts, and only while below the storage limit; other
        // cases return false.
        if ((item instanceof ActivityItem || item instanceof ShortcutItem)
                && mItems.size() < mMaxNbrOfItems) {

            // indexOf matches by equals, so an equal stored item keeps its object and takes the
            // new position.
            int index = mItems.indexOf(item);
            if (index >= 0) {
                Item existingItem = mItems.get(index);
                existingItem.getLocation().position = item.getLocation().position;
            } else {
                item.setPageViewName(getPageViewName());
                mItems.add(item);
            }
            added = true;
        }

        return added;
    }

    /**
     * Adds the given item (activity or shortcut) first in list and order. If the given item
     * already exists, the existing item is moved first.
     * @param item Activity or Shortcut item.
     */
    public void addItemFirst(Item item) {
        int index = mItems.indexOf(item);
        Item addedItem = null;
        if (index >= 0) {
            addedItem = mItems.get(index);
        } else {
            // Stores a copy rather than the caller's object; item types other than activity or
            // shortcut are ignored.
            if (item instanceof ActivityItem) {
                addedItem = new ActivityItem((ActivityItem) item);
            } else if (item instanceof ShortcutItem) {
                addedItem = new ShortcutItem((ShortcutItem) item);
            }
            if (addedItem != null) {
                addedItem.setPageViewName(getPageViewName());
                mItems.add(addedItem);
            }
        }
        if (addedItem != null) {
            ItemLocation location = addedItem.getLocation();
            // An item without a location gets one on page 0 at the new lowest position.
            if (location == null) {
                addedItem.setLocation(new ItemLocation(0, --mLowestPosition));
            } else {
                location.position = --mLowestPosition;
            }
        }
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback onConfigCompletedCallback)
            throws ConfigException {
        throw new UnsupportedOperationException("This is not a configurable model.");
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                // One timestamp is used both for the sync check and as the new last sync time.
                long time = System.currentTimeMillis();
                List<Item> removedItems = new ArrayList<Item>();

                // Refreshes the lowest position from the loaded items before new ones are put in
                // front of them.
                updateLowestPosition();
                SuggestionsAddSyncable addSyncable = new SuggestionsAddSyncable();
                addSyncable.prepareSync(time, mPackageHandler.getInstallTimes());

                boolean changed = SyncHelper.sync(mRemoveSyncable, addSyncable, mItems,
                        mPackageHandler, mFolderManager, removedItems);

                List<ActivityItem> newItems = addSyncable.getNewItems();
                // Goes backwards so the first element of the sorted list ends up in front, e.g.
                // [A, B] adds B and then A, leaving A lowest.
                for (int i = newItems.size() - 1; i >= 0; i--) {
                    addItemFirst(newItems.get(i));
                }
                changed |= trimToMaxSize();

                // The sync time, loaded state and notification happen on every load, but storage
                // is written only when something changed.
                updateLastPackageSyncTime(time);
                setModelLoaded();
                notifyOnModelChanged();

                if (changed) {
                    writeModelToStorage(removedItems);
                }
            }
        };
    }

    @Override
    protected List<Item> doLoadModel() {
        // Loads the last sync time before the items, so the later package sync compares against
        // it.
        readLastSyncTime();
        return super.doLoadModel();
    }

    /**
     * Returns all the currently available activity- and application shortcuts as items.
     * @return The suggested items, ordered.
     */
    public List<Item> getAvailableItems() {
        if (mItems.size() > 0) {
            // As a side effect, renumbers the positions of the stored items from 0.
            updateItemPositions();

            List<Item> availableItems = new ArrayList<Item>(mMaxNbrOfItemsInResult);
            for (Item item : mItems) {
                if (isItemAvailable(item)) {
                    availableItems.add(item);
                    if (availableItems.size() >= mMaxNbrOfItemsInResult) {
                        break;
                    }
                }
            }
            return availableItems;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Make the given item or shortcut the latest launched, and add it to the list if needed.
     * @param item Activity or shortcut item.
     */
    public void notifyAppLaunched(Item item) {
        addItemFirst(item);
        // Keeps the list within the storage limit after a launch adds a new item.
        trimToMaxSize();
        writeModelToStorage();
    }

    /**
     * Remove a item from the model.
     * @param itemId Id of the item to remove.
     * @return The removed item, or null if nothing was removed.
     */
    @Override
    public Item removeItemWithId(long itemId) {
        Item item = super.removeItemWithId(itemId);
        // Recomputes the lowest only when the removed item could have held it.
        if (item != null && item.getLocation().position <= mLowestPosition) {
            updateLowestPosition();
        }
        return item;
    }

    /**
     * Removes the shortcut items that cannot be searched.
     */
    public void removeNonSearchableShortcutItems() {
        int beforeSize = mItems.size();
        Iterator<Item> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof ShortcutItem) {
                // Only shortcuts that SearchAdapterHelper does not contain are removed; activities
                // are kept.
                if (!SearchAdapterHelper.containsItem(item)) {
                    iterator.remove();
                }
            }
        }
        if (beforeSize != mItems.size()) {
            writeModelToStorage();
        }
    }

    /**
     * Sets whether online suggestions are enabled or not. Used to determine number of
     * suggested applications.
     * @param enabled True if enabled, false otherwise.
     */
    public void setOnlineSuggestionsEnabled(boolean enabled) {
        int maxNbrOfItems = getMaxNbrOfItemsInResult(enabled);
        // Notifies only on a real change, so observers rebuild when the result size differs.
        if (mMaxNbrOfItemsInResult != maxNbrOfItems) {
            mMaxNbrOfItemsInResult = maxNbrOfItems;
            notifyOnModelChanged();
        }
    }

    void updateLastPackageSyncTime(long time) {
        mLastSyncTime = time;
        SharedPreferences preferences = mContext.getSharedPreferences(
                "search_suggestions_preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_sync_time", mLastSyncTime);
        // apply saves in the background without blocking the caller.
        editor.apply();
    }

    private final Comparator<Item> mPositionComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            // Sorts by ascending position, so items put in front most recently come first.
            return Integer.compare(item1.getLocation().position, item2.getLocation().position);
        }
    };

    private class PackageChangeListener extends ListModel.PackageChangeListener {
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            super.onPackageAdded(packageName, user);

            long time = System.currentTimeMillis();
            boolean changed = false;
            changed |= addActivityItems(packageName, user);
            changed |= trimToMaxSize();

            // Updates the model and the sync time only if an item was added or trimmed.
            if (changed) {
                updateModel();
                updateLastPackageSyncTime(time);
            }
        }
    }

    private class SuggestionsAddSyncable implements AddSyncable {
        private Map<ActivityItem, Long> mInstallTimes;
        private long mCurrentTime;
        private final ArrayList<ActivityItem> mNewItems = new ArrayList<ActivityItem>();

        private boolean wasInstalledSinceLastSync(Item item) {
            boolean wasInstalledSinceLastSync = false;
            // Nothing counts as new if no sync is recorded or the clock is earlier than the last
            // sync.
            if (mLastSyncTime > 0 && mLastSyncTime <= mCurrentTime) {
                if (item instanceof ActivityItem) {
                    Long installTime = mInstallTimes.get(item);
                    // A missing install time counts as new; with last sync 1000, install 1200 is
                    // new and 900 is not.
                    if (installTime == null || installTime >= mLastSyncTime) {
                        wasInstalledSinceLastSync = true;
                    }
                }
            }
            return wasInstalledSinceLastSync;
        }

        @Override
        public boolean addDuringSync(Item item) {
            boolean added = false;
            if (item instanceof ActivityItem && wasInstalledSinceLastSync(item)) {
                mNewItems.add((ActivityItem) item);
                added = true;
            }
            return added;
        }

        public List<ActivityItem> getNewItems() {
            // The sort is skipped for zero or one item.
            if (mNewItems.size() > 1) {
                Collections.sort(mNewItems, AppComparators.getInstallTimeComparator(mInstallTimes,
                        null));
            }
            return mNewItems;
        }

        /**
         * Must be called before each sync; it clears the new items from the previous run.
         */
        public void prepareSync(long time, Map<ActivityItem, Long> installTimes) {
            mCurrentTime = time;
            mInstallTimes = installTimes;
            mNewItems.clear();
        }

    }
}
