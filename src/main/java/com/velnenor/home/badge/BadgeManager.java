package com.velnenor.home.badge;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class which encapsulates the badge cache and provides a method to update the persistent storage
 * of the badges.
 */
public class BadgeManager {
    private static final String BADGE_MAX_COUNT_STRING = String.valueOf(999)
            + "+";

    /**
     * The listeners which are registered.
     */
    private final ObserverList<OnBadgeChangeListener> mOnBadgeChangeListeners = new ObserverList<>();

    /**
     * The badge cache.
     */
    private final ConcurrentMap<Item, String> mBadgeMap = new ConcurrentHashMap<Item, String>();

    /**
     * The storage used to save the badges.
     */
    private final Storage mStorage;

    /**
     * The application context.
     */
    private final Context mContext;

    /**
     * {@code true} if the content of {@link #mBadgeMap} has been populated with cached data from the
     * storage.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Interface for listeners that wants to be notified of changes to the badges.
     */
    public interface OnBadgeChangeListener {

        /**
         * Called when the badge has been updated for the specified item.
         *
         * @param item the item for which there was a change of the badge.
         */
         public void onBadgeChanged(Item item);
    }

    /**
     * Creates an instance of {@link BadgeManager}.
     *
     * @param context the application context.
     * @param storage the storage where the badges should be saved.
     */
    public BadgeManager(Context context, Storage storage) {
        mContext = context;
        mStorage = storage;
    }


    /**
     * Adds or removes a badge for an item. If it was added the old badge will be replaced.
     * <p>
     * This is not allowed to be run on UI thread!
     *
     * @param activityItem the item for which the badge message should be added
     *         or removed.
     * @param badge the badge to add, or {@code null} if the badge
     *        should be removed.
     * @return {@code true} if the badge was updated, {@code false} if nothing changed.
     */
    private synchronized boolean addOrRemove(ActivityItem activityItem, String badge) {
        boolean result = false;
        if (!mIsInitialized.get()) {
            readFromStorage();
        }
        if (badge != null) {
            String oldBadge = mBadgeMap.get(activityItem);
            if (!badge.equals(oldBadge)) {
                result = true;
                mBadgeMap.put(activityItem, badge);
            }
        } else {
            if (mBadgeMap.remove(activityItem) != null) {
                result = true;
            }
        }

        if (result) {
            writeToStorage(badge, activityItem.getPackageName(), activityItem.getName(),
                    activityItem.getUser());
        }
        return result;
    }

    /**
     * Returns the maximum supported badge count.
     * @return the max count.
     */
    public static int getMaximumBadgeCount() {
        return 999;
    }

    /**
     * Returns the maximum supported badge text representation.
     * @return the max text.
     */
    public static String getMaximumBadgeText() {
        return BADGE_MAX_COUNT_STRING;
    }

    /**
     * Should be called when a badge changes for an item. The item is allowed to be an item that
     * we do not have stored, it will still be notified though.
     * @param item the item for which the change occurred.
     */
    private void notifyBadgeChanged(final Item item) {
        mOnBadgeChangeListeners.notifyObservers(
                new ObserverList.DispatchRunnable<OnBadgeChangeListener>() {
                    @Override
                    public void run(OnBadgeChangeListener observer) {
                        observer.onBadgeChanged(item);
                    }
                });
        mContext.getContentResolver().notifyChange(BadgeProviderContract.CONTENT_URI, null);
    }

    /**
     * Removes the given list of items from the storage and cache. Checks if the item is still
     * valid before removing.
     * <p>
     * This is not allowed to be run on UI thread!
     *
     * @param items the items to check if we should remove.
     * @param packageHandler the package handler to use when checking the validity of the entry.
     */
    private synchronized void remove(List<ActivityItem> items, PackageHandler packageHandler) {
        for (ActivityItem item : items) {
            if (!packageHandler.isActivityInstalled(item)) {
                mBadgeMap.remove(item);
                mStorage.deleteBadge(item.getPackageName(), item.getName(), item.getUser());
            }
        }
    }

    /**
     * Writes an entry to the storage, or deletes it if the badge is {@code null}.
     * <p>
     * This is not allowed to be run on UI thread!
     *
     * @param badge the badge to store, or {@code null} to delete the entry.
     * @param packageName the package name of the item.
     * @param activityName the activity name of the item.
     * @param userHandle the user handle of the item.
     */
    private void writeToStorage(String badge, String packageName, String activityName,
            UserHandle userHandle) {
        if (badge != null) {
            mStorage.insertBadge(badge, packageName, activityName, userHandle);
        } else {
            mStorage.deleteBadge(packageName, activityName, userHandle);
        }
    }

    /**
     * Registers a listener which will be notified on badge changes.
     * @param listener the listener to register.
     * @param handler the handler to invoke the callbacks on.
     */
    public void addOnBadgeChangeListener(OnBadgeChangeListener listener, Handler handler) {
        mOnBadgeChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Returns the badge message for the given item.
     * @param item the item to get the badge message for.
     * @return the badge message.
     */
    public String getBadgeMessage(Item item) {
        if (!mIsInitialized.get()) {
            readFromStorage();
        }
        return mBadgeMap.get(item);
    }

    /**
     * Publicly accessible method for updating a badge. Listeners are notified if the badge
     * changed.
     * @param packageName the package name of the application which badge data is held in.
     * @param activityName the activity name of the activity within that application which badge
     *            data is held in.
     * @param userHandle the user handle.
     * @param visible {@code true} if the badge should be shown, {@code false} if it should not.
     * @param value the value of the badge. May be {@code null}.
     * @return {@code true} if a badge changed as a result of this call, {@code false} otherwise.
     */
    public boolean handleNewBadge(final String packageName, final String activityName,
            UserHandle userHandle, boolean visible, String value) {
        ActivityItem item = new ActivityItem(packageName, activityName, userHandle);
        String badge = visible ? value : null;
        boolean result = addOrRemove(item, badge);
        if (result) {
            notifyBadgeChanged(item);
        }
        return result;
    }

    /**
     * Handles broadcasts/intents received for badge updates.
     * The incoming intent will have the following extras:
     * <ul>
     * <li>{@code com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME} - Package name for the
     * app.</li>
     * <li>{@code com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME} - Class name for the
     * activity.</li>
     * <li>{@code com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE} - boolean flag for
     * showing the badge. Optional. Default is true.</li>
     * <li>{@code com.sonyericsson.home.intent.extra.badge.MESSAGE} - String with callers message,
     * for example the unread item count. Optional.</li>
     * </ul>
     * @param intent the intent used for updating badges.
     * @return {@code true} if a badge changed as a result of this intent.
     */
    public boolean onReceive(Intent intent) {
        boolean result = false;
        if (intent != null) {
            String packageName = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
            String activityName = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
            boolean visible = intent.getBooleanExtra(
                    "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
            String value = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.MESSAGE");

            if (packageName != null && activityName != null) {
                if (visible && value != null) {
                    // Only positive numbers are kept as the badge value, anything else is
                    // treated as no value.
                    try {
                        if (Integer.parseInt(value) < 1) {
                            value = null;
                        }
                    } catch (NumberFormatException e) {
                        value = null;
                    }
                }
                result = handleNewBadge(packageName, activityName, Process.myUserHandle(), visible,
                        value);
            }
        }
        return result;
    }

    /**
     * Reads the cached old badges from the storage into the badge map. The content from the
     * storage will always have lowest priority when map is concurrently modified.
     * <p>
     * Only the first call to this method will read the badges, for all the consecutive calls it
     * will return immediate.
     * <p>
     * This is not allowed to be run on UI thread!
     */
    public synchronized void readFromStorage() {
        if (!mIsInitialized.get()) {
            for (Map.Entry<Item, String> entry : mStorage.getBadges().entrySet()) {
                mBadgeMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
            mIsInitialized.set(true);
        }
    }

    /**
     * Unregisters a listener from this badge manager.
     * @param listener the listener to unregister.
     */
    public void removeOnBadgeChangeListener(OnBadgeChangeListener listener) {
        mOnBadgeChangeListeners.unregisterObserver(listener);
    }

    /**
     * Check the stored badges and remove the entries for items that are no longer installed.
     * <p>
     * The removal from the storage is done asynchronously.
     *
     * @param packageHandler the package handler to use when checking the validity of the entry.
     */
    public void sync(PackageHandler packageHandler) {
        sync(packageHandler, new ArrayList<ActivityItem>());
    }

    /**
     * Check the stored badges and remove the entries for items that are no longer installed.
     * <p>
     * The supplied item list will be filled with all items which no longer exists.
     * <p>
     * The check is done on the calling thread; the removal is queued on the storage executor,
     * where each item is checked again before it is removed.
     *
     * @param packageHandler the package handler to use when checking the validity of the entry.
     * @param items the invalid items are added to this list.
     */
    public void sync(PackageHandler packageHandler, List<ActivityItem> items) {
        for (Item item : mBadgeMap.keySet()) {
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                if (!packageHandler.isActivityInstalled(activityItem)) {
                    items.add(activityItem);
                }
            }
        }

        if (!items.isEmpty()) {
            final List<ActivityItem> removedItems = new ArrayList<ActivityItem>(items);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    remove(removedItems, packageHandler);
                    return null;
                }
            }.executeOnExecutor(StorageManager.getStorageExecutor());
        }
    }
}
