/*
 * Keeps the adapter's list of shown items in step with the model in the current sort mode,
 * re-sorting whenever the model reports a change, the sort mode changes, or a statistics item
 * changes in MOST_USED mode. For ALPHABETICAL, MOST_USED, RECENTLY_INSTALLED and WORK it takes the
 * activity items from the adapter's current items, sorts them with a comparator chosen by mode,
 * and filters them for WORK. For OWN_ORDER it takes the model's own item list instead. The result
 * is pushed to the adapter only when it differs from what the adapter already holds, and the
 * caller is told whether it did. onDestroy detaches the adapter, the statistics observer and
 * pending posts.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.StatisticsManager.StatisticsObserver;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Frontend for sorting and filtering apptray items.
 *
 */
public class AppTraySorter implements ModelObserver {

    private final AppTrayPreferenceManager mPreferences;
    private final AppTrayModel mOwnOrderModel;
    private final AppTrayAdapter mAdapter;
    private final StatisticsManager mStatisticsManager;
    /**
     * Statistics callbacks are reposted through this handler, so the re-sort and the adapter
     * notification run on the main thread whatever thread reported the change.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final StatisticsObserver mStatisticsObserver;
    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;

    /**
     * Creates an AppTraySorter instance.
     * @param context The context.
     * @param ownOrderModel A model containing all items in the tray.
     * @param adapter The adapter containing all items that are shown.
     * @param resourcehandler Used to fetch the app name for sorting.
     * @param packageHandler The package handler that will be used to fetch the install times.
     */
    public AppTraySorter(Context context, AppTrayModel ownOrderModel, AppTrayAdapter adapter,
            ResourceHandler resourcehandler, PackageHandler packageHandler) {
        mOwnOrderModel = ownOrderModel;
        mAdapter = adapter;
        mResourceHandler = resourcehandler;
        mPackageHandler = packageHandler;
        // The preferences object is the model's own, so getSortMode reads the same state that
        // storePreferencesAsync later persists.
        mPreferences = mOwnOrderModel.getPreferences();
        mStatisticsManager = StorageManager.getStatistics(context, mPackageHandler);

        // The observer is kept in a field so onDestroy can remove this same instance.
        mStatisticsObserver = createStatisticsManagerCallbacks();
        mStatisticsManager.addStatisticsObserver(mStatisticsObserver);
    }

    /**
     * Returns true only when both lists have the same size and equal items at every index. For
     * example, sizes 3 and 2 return false without comparing any items.
     */
    private static boolean compareLists(List<Item> sortedList, List<Item> unsortedList, boolean sorted) {
        boolean areEqual = false;

        int listSize = sortedList.size();
        if (listSize == unsortedList.size()) {
            areEqual = true;
            for (int i = 0; i < listSize; i++) {
                Item itemA = sortedList.get(i);
                Item itemB = unsortedList.get(i);
                // When the list is not sorted, an item's location must also match. A move that
                // keeps the item sequence but changes a location then still counts as a change.
                if (itemA.equals(itemB) && (sorted || itemA.getLocation().equals(itemB.getLocation()))) {
                    continue;
                } else {
                    areEqual = false;
                    break;
                }
            }
        }

        return areEqual;
    }

    private StatisticsObserver createStatisticsManagerCallbacks() {
        return new StatisticsObserver() {
            @Override
            public void onStatisticsItemChanged(StatisticsItem statisticsItem) {
                // The runnable reads the mode again, so it sorts by whatever mode is current when
                // it runs, not by the one checked here.
                if (getSortMode() == SortMode.MOST_USED) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sort(getSortMode())) {
                                mAdapter.onModelChanged();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Filter the list. Only support filter series WORK at the moment.
     * @param items The items sorted.
     * @param sortMode The sort mode sorted.
     * @return True if the items are filtered
     */
    private boolean filterItemsIfNeeded(List<Item> items, SortMode sortMode) {
        // Only WORK removes items: every non-activity item and every activity that is not a work
        // activity. For example, [work app A, personal app B, folder F] becomes [A] and the method
        // returns true.
        boolean hasFiltered = false;

        List<Item> filteredOutItems = null;
        switch (sortMode) {
            case WORK:
                filteredOutItems = new ArrayList<>();
                for (Item item : items) {
                    if (item instanceof ActivityItem) {
                        if (!mPackageHandler.isWorkActivityItem((ActivityItem) item)) {
                            filteredOutItems.add(item);
                        }
                    } else {
                        filteredOutItems.add(item);
                    }
                }
                break;
            default:
                break;
        }

        if (filteredOutItems != null) {
            items.removeAll(filteredOutItems);
            hasFiltered = !filteredOutItems.isEmpty();
        }

        return hasFiltered;
    }

    private Comparator<Item> getComparatorForSortMode(SortMode sortMode) {
        // OWN_ORDER leaves the comparator null. sort sends OWN_ORDER to its default branch and
        // never asks for a comparator for it.
        Comparator<Item> comparator = null;
        switch (sortMode) {
            case ALPHABETICAL:
                comparator = AppComparators.getAlphabeticalComparator(mResourceHandler.getResources());
                break;
            case MOST_USED:
                comparator = AppComparators.getMostUsedComparator(
                        mStatisticsManager.getStatisticsItems(), mResourceHandler.getResources());
                break;
            case RECENTLY_INSTALLED:
                comparator = AppComparators.getInstallTimeComparator(
                        mPackageHandler.getInstallTimes(),
                        mResourceHandler.getResources());
                break;
            case OWN_ORDER:
                break;
            case WORK:
                comparator = AppComparators.getAlphabeticalComparator(mResourceHandler.getResources());
                break;
            default:
                comparator = AppComparators.getAlphabeticalComparator(mResourceHandler.getResources());
                break;
        }
        return comparator;
    }

    /**
     * Returns true when the adapter was given a new list. Callers use this to choose between a
     * full refresh and a narrower notification.
     */
    private boolean sort(SortMode sortMode) {
        List<Item> unsortedItems = mAdapter.getModelItems();
        List<Item> itemList;
        boolean sorted = false;

        switch (sortMode) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
            case WORK:
                // In the sorted modes, the list is built from the adapter's current items, so WORK
                // filtering is applied to a list that is sorted first.
                itemList = mOwnOrderModel.getActivityItems(unsortedItems);
                Collections.sort(itemList, getComparatorForSortMode(sortMode));
                filterItemsIfNeeded(itemList, sortMode);
                sorted = true;
                break;
            default:
                // In own order, the model's full item list is used as is, and the unsorted flag
                // makes compareLists check locations too.
                itemList = mOwnOrderModel.getItems();
                break;
        }

        // Skips setModelItems when nothing differs, which avoids needless adapter updates.
        boolean changed = !compareLists(itemList, unsortedItems, sorted);
        if (changed) {
            mAdapter.setModelItems(itemList, sorted);
        }

        return changed;
    }

    /**
    * Get the updated page for an item. If the item is not found, the highest page number is
    * returned.
    *
    * @param item The item to find the page number for.
    * @return The page number.
    */
    public int getPageFromItem(Item item) {
        // An item the adapter does not hold yields Integer.MAX_VALUE instead of a real page.
        int index = mAdapter.getIndex(item.getUniqueId());
        if (index != -1) {
            // The PageLocation comes from a pool, so the page is copied out before recycle hands
            // the object back.
            PageLocation location = PageLocation.obtain();
            mAdapter.getLocation(index, location);
            int page = location.page;
            location.recycle();
            return page;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * @return The current sort mode.
     */
    public SortMode getSortMode() {
        return mPreferences.getSortMode();
    }

    /**
     * Call when the owner is not used.
     */
    public void onDestroy() {
        // Clears the adapter, stops statistics callbacks and drops queued re-sorts, so no posted
        // runnable touches the adapter after destroy.
        mAdapter.setModelItems(null, false);
        mStatisticsManager.removeStatisticsObserver(mStatisticsObserver);
        mMainThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onModelChanged() {
        // The adapter is notified even when sort finds no difference, because the model itself
        // reported a change.
        sort(getSortMode());
        mAdapter.onModelChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        // In the sorted modes, a changed item may need a new position. A changed order triggers a
        // full refresh, otherwise only that item is updated. Own order only updates the item.
        switch (getSortMode()) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
            case WORK:
                if (sort(getSortMode())) {
                    mAdapter.onModelChanged();
                } else {
                    mAdapter.onModelItemChanged(item);
                }
                break;
            default:
                mAdapter.onModelItemChanged(item);
        }

    }

    @Override
    public void onModelOrderChanged() {
        // The adapter hears of an order change only when re-sorting actually produced a different
        // list.
        if (sort(getSortMode())) {
            mAdapter.onModelOrderChanged();
        }
    }

    /**
     * Set the new sort mode with notification.
     * @param sortMode The sort mode to set.
     */
    public void setSortMode(SortMode sortMode) {
        // Setting the current mode again does nothing. The new mode is stored before sort runs, so
        // getSortMode inside sort already returns it.
        if (sortMode != getSortMode()) {
            mPreferences.setSortMode(sortMode);
            // Persisting is asynchronous; the re-sort below does not wait for it.
            mOwnOrderModel.storePreferencesAsync();

            if (sort(getSortMode())) {
                mAdapter.onModelChanged();
            }
        }
    }
}
