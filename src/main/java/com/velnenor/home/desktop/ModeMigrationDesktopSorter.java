/*
 * Moves apps that are not yet placed onto the desktop after a mode change. It collects every app
 * from the package handler that is neither on a page up to the configured start page nor on the
 * stage. Apps started more than minStartCount times go to the desktop list and the rest to a
 * folder list. Once resources load, if there is a resource handler, the folder list is sorted by
 * install time and the desktop list by usage with install time as the fallback. Pages after the
 * limit are then deleted, desktop apps fill the right page or newly appended pages, and any
 * leftovers go into an "unused apps" folder that is created asynchronously.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeDebug;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that takes all non-sorted items on the desktop and puts them in a more
 * reliable way, either keeping them on the desktop or dumping them in a folder on the
 * last page of the desktop.
 */
public class ModeMigrationDesktopSorter {

    private static final String TAG = HomeDebug.makeLogTag(ModeMigrationDesktopSorter.class);
    private final Context mContext;
    private final ItemCreator mItemCreator;
    private final PackageHandler mPackageHandler;
    private final ResourceHandler mResourceHandler;
    private final FolderManager mFolderManager;
    /**
     * Supplies the stage items; apps in them count as already placed and are excluded from
     * sorting.
     */
    private final AutomaticDesktopModel.CallbackForStageItems mCallbackForStageItems;
    /**
     * Bound to the main looper, so resource-load and folder-creation callbacks are posted to the
     * main thread.
     */
    private final Handler mMainThreadHandler;
    private final StatisticsManager mStatisticsManager;
    private final Resources mResources;
    /**
     * Pages up to this number keep their items, and their apps are excluded from sorting.
     */
    private final int mUpperPageLimit;

    public ModeMigrationDesktopSorter(Context context,
            PackageHandler packageHandler,
            ResourceHandler resourceHandler,
            FolderManager folderManager,
            ItemCreator itemCreator,
            AutomaticDesktopModel.CallbackForStageItems callbackForStageItems) {
        mContext = context;
        mItemCreator = itemCreator;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mCallbackForStageItems = callbackForStageItems;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mStatisticsManager = StorageManager.getStatistics(mContext, mPackageHandler);
        mResources = context.getResources();
        mUpperPageLimit = mResources.getInteger(R.integer.desktop_migration_sort_start_page);
    }

    /**
     * Expands a folder one level and keeps only its activity children; item types other than
     * activities and folders add nothing.
     */
    private void addActivitiesToList(Item item, List<ActivityItem> activities) {
        if (item instanceof ActivityItem) {
            activities.add((ActivityItem) item);
        } else if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            for (Item folderSubItem : mFolderManager.getFolderItems(folderItem)) {
                if (folderSubItem instanceof ActivityItem) {
                    activities.add((ActivityItem) folderSubItem);
                }
            }
        }
    }

    /**
     * Works in place on the map. For example, an app installed at 100 with Home installed at 500
     * becomes 500, so every app installed before Home gets the same time; apps with no recorded
     * time are left alone.
     */
    private void adjustActivityInstallTimes(List<ActivityItem> activities,
            Map<ActivityItem, Long> itemInstallTimes, long homeInstallTime) {
        //Raise install times earlier than the Home install time to the Home install time
        for (ActivityItem activity : activities) {
            Long installTime = itemInstallTimes.get(activity);
            if (installTime != null && installTime < homeInstallTime) {
                itemInstallTimes.put(activity, homeInstallTime);
            }
        }
    }

    private void createUnusedFolder(final DesktopModel model, List<ActivityItem> allLeftoverItems) {
        // createFolder takes a List<Item>, so the activities are copied into a new list of that
        // type.
        final List<Item> items = new ArrayList<Item>(allLeftoverItems);
        mItemCreator.createFolder(items, new ItemCreator.ResultListener() {
            @Override
            public void onFailure(int errorResId) {
                // An error id of 0 logs nothing, but the model is updated in both cases.
                if (errorResId != 0) {
                    Log.e(TAG, mContext.getString(errorResId));
                }
                model.updateModel();
            }

            @Override
            public void onResult(Item item) {
                FolderItem folderItem = (FolderItem) item;
                folderItem.setName(mResources.getString(R.string.home_folder_name_unused_apps_txt));
                folderItem.setPageViewName(model.getPageViewName());
                // First tries the last vacant 1x1 cell on the right page. If there is none, it
                // appends a page and puts the folder at cell 0,0 there; Integer.MAX_VALUE from
                // appendPage signals that no page could be added.
                if (!model.addItemAtLastVacantLocation(folderItem, 1, 1, model.getRightPageId())) {
                    if (model.appendPage() == Integer.MAX_VALUE) {
                        Log.e(TAG, "Could not add desktop folder, maximum number of pages reached");
                    } else {
                        ItemLocation location = new ItemLocation(model.getRightPageId(), 0, 0, 1, 1);
                        folderItem.setLocation(location);
                        model.addItemToDesktop(folderItem);
                    }
                }
            }
        }, mMainThreadHandler);
    }

    private List<ActivityItem> getAllActivitiesOnStage() {
        List<ActivityItem> activities = new ArrayList<ActivityItem>();
        for (Item item : mCallbackForStageItems.getItems()) {
            addActivitiesToList(item, activities);
        }
        return activities;
    }

    private List<ActivityItem> getAllActivitiesUpUntilPage(DesktopModel model, int start) {
        List<ActivityItem> activities = new ArrayList<ActivityItem>();
        for (Item item : model.getItems()) {
            ItemLocation location = item.getLocation();
            // location.page is compared directly with start, so items with no location, or on a
            // page after start, are skipped.
            if (location == null || location.page > start) {
                //Do nothing
            } else {
                addActivitiesToList(item, activities);
            }
        }
        return activities;
    }

    private List<ActivityItem> getExcludeItemsUpUntilPage(DesktopModel model, int start) {
        List<ActivityItem> items = getAllActivitiesUpUntilPage(model, start);
        items.addAll(getAllActivitiesOnStage());
        return items;
    }

    /**
     * Returns 0 when the package lookup fails; with 0, adjustActivityInstallTimes raises only
     * negative times.
     */
    private long getHomeInstallTime() {
        long installTime = 0L;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get Home app activity info");
        }
        return installTime;
    }

    private void sortAndAddActivities(final DesktopModel model,
            List<ActivityItem> desktopItems, List<ActivityItem> leftOverNonDesktopItems) {
        Map<ActivityItem, Long> itemInstallTimes = mPackageHandler.getInstallTimes();
        Map<Item, ResourceItem> resources = null;
        if (mResourceHandler != null) {
            resources = mResourceHandler.getResources();
        }
        long homeInstallTime = getHomeInstallTime();

        //Sort the leftover items by their install times
        adjustActivityInstallTimes(desktopItems, itemInstallTimes, homeInstallTime);
        adjustActivityInstallTimes(leftOverNonDesktopItems, itemInstallTimes, homeInstallTime);
        // The comparator's final true argument is passed only for this leftover sort; the desktop
        // sort uses a different comparator.
        Collections.sort(leftOverNonDesktopItems,
                AppComparators.getInstallTimeComparator(itemInstallTimes, resources, true));
        //Sort the desktop items by usage statistics, falling back to install times
        Collections.sort(desktopItems, AppComparators.getMostUsedOrInstallTimeComparator(
                mStatisticsManager.getStatisticsItems(), itemInstallTimes, resources));

        //Delete everything after the specified page
        int start = model.getLeftPageId() + mUpperPageLimit;
        // For example, with left page id 0 and a limit of 3, every page after page 3 is deleted
        // before placement.
        model.deletePagesAfter(start);
        for (ActivityItem item : desktopItems) {
            item.setPageViewName(model.getPageViewName());
            // Each app goes into the first vacant 1x1 cell on the right page. When none is free, a
            // page is appended and the placement retried; if no page can be appended, the loop
            // stops and the remaining desktop apps are not placed at all.
            if (!model.addItemAtFirstVacantLocation(item, 1, 1, model.getRightPageId())) {
                if (model.appendPage() == Integer.MAX_VALUE) {
                    Log.e(TAG, "Could not add desktop item, maximum number of pages reached");
                    break;
                } else {
                    model.addItemAtFirstVacantLocation(item, 1, 1, model.getRightPageId());
                }
            }
        }

        // The folder is only requested when leftovers exist, and it is created after the desktop
        // apps have been placed.
        if (!leftOverNonDesktopItems.isEmpty()) {
            createUnusedFolder(model, leftOverNonDesktopItems);
        }
    }

    /**
     * An app needs a start count strictly greater than minStartCount to go to the desktop list;
     * with a minStartCount of 0, apps never started go to the folder list.
     */
    public void sort(final DesktopModel model, int minStartCount) {
        final List<ActivityItem> desktopItems = new ArrayList<ActivityItem>();
        final List<ActivityItem> folderItems = new ArrayList<ActivityItem>();
        List<ActivityItem> exclusionList = getExcludeItemsUpUntilPage(model, mUpperPageLimit);

        Set<ActivityItem> allApplications = mPackageHandler.getActivityItemSet();
        for (ActivityItem item : allApplications) {
            // List.contains uses equals, so an app matching any already placed or stage activity
            // is skipped.
            if (!exclusionList.contains(item)) {
                if (mStatisticsManager.getStartCount(item) > minStartCount) {
                    // Copies are placed and grouped rather than the package handler's own
                    // ActivityItem instances.
                    desktopItems.add(new ActivityItem(item));
                } else {
                    folderItems.add(new ActivityItem(item));
                }
            }
        }

        //Ensure we don't create a folder with one item only
        if (folderItems.size() == 1) {
            // For example, one leftover app moves to the desktop list, leaving the folder list
            // empty, so no folder is created.
            desktopItems.add(folderItems.remove(0));
        }

        if (mResourceHandler != null) {
            // We need to load resources before sorting.
            List<Item> itemsArray = new ArrayList<Item>(allApplications);
            // Resources are loaded for every installed app, not just the ones being placed, and
            // sorting waits for the batch callback.
            mResourceHandler.loadResources(itemsArray,
                    new ResourceHandler.OnResourceBatchLoadedCallback() {

                @Override
                public void onResourceBatchLoaded() {
                    sortAndAddActivities(model, desktopItems, folderItems);
                }

            }, mMainThreadHandler);
        } else {
            // With no resource handler, sorting and placement run at once on the calling thread,
            // and the comparators receive null resources.
            sortAndAddActivities(model, desktopItems, folderItems);
        }
    }
}
