/*
 * Holds the items of one paged launcher desktop in memory and keeps them consistent with the page
 * preferences, installed packages, widget ids and loaded graphics. The page range and home page
 * live in a DesktopPreferenceManager. Items go through the base model and are persisted by
 * doStoreModel, which writes both preferences and item changes. Loading starts in doLoadModel;
 * when packages finish loading, DesktopOnPackagesLoadedListener reconciles page bounds, compresses
 * items after a grid change, syncs and deduplicates items, starts resource loading and marks the
 * model loaded. Page edits, item moves and the package, shortcut and widget-id callbacks then
 * mutate mItems, notify model listeners and write changes back, while a static helper writes
 * shortcuts straight to storage without a model.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.UserHandle;
import android.widget.Toast;

import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.UpgradeChangeGridSizeDialogFragment;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.itemorganizer.GroupItemMover;
import com.velnenor.home.model.AddSyncable;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class DesktopModel extends Model {
    private static final String TAG = DesktopModel.class.getSimpleName();

    private final DesktopPreferenceManager mPreferences;
    protected final UpgradePreferenceManager mUpgradePreferences;
    /**
     * Set when updateResources is called while a resource request is still pending. The batch
     * callback clears it and reruns updateResources once, so several calls made during one load
     * collapse into a single follow-up request.
     */
    private boolean mNeedsResourceUpdate = false;
    /**
     * Non-null while a request started by loadAllResources or updateResources is in flight.
     * updateResources starts a new request only when this is null, and the batch callback resets
     * it.
     */
    private ResourceHandler.LoadRequest mPendingLoadRequest;
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback
    = new ResourceHandler.OnResourceBatchLoadedCallback() {
        @Override
        public void onResourceBatchLoaded() {
            // The pending request must be cleared before updateResources is called; otherwise
            // updateResources would see a request still pending, set the flag again and never
            // start the deferred update.
            mPendingLoadRequest = null;
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }

            // External listeners run after any deferred update has been requested, so by then
            // mPendingLoadRequest may already refer to that new request.
            if (mOnResourceBatchLoadedListeners != null) {
                for (ResourceHandler.OnResourceBatchLoadedCallback listener : mOnResourceBatchLoadedListeners) {
                    listener.onResourceBatchLoaded();
                }
            }
        }
    };

    /**
     * Created lazily by addOnResourceBatchLoadedListener, so it stays null until the first
     * listener is added and every reader checks for null.
     */
    private ArrayList<ResourceHandler.OnResourceBatchLoadedCallback> mOnResourceBatchLoadedListeners;
    protected final Context mContext;
    private final ResourceManager mResourceManager;

    private final ShortcutManager mShortcutManager;
    private final ShortcutManager.OnShortcutEventListener mOnShortcutEventListener;
    private final int mRowSpan;
    private final int mColSpan;
    /**
     * Removal rule handed to SyncHelper and used by removeDuplicateWidgets. It returns whether
     * removeItem succeeded, except that items whose package name is "com.android.stk" are kept and
     * reported as not removed.
     */
    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            if ("com.android.stk".equals(item.getPackageName())) {
                return false;
            } else {
                return removeItem(item);
            }
        }
    };
    private final TipManager mTipManager;
    private final UserSettings mUserSettings;
    private final ArrayList<UpdateAppWidgetIdsListener> mUpdateWidgetIdsListeners;
    /**
     * Copies of home page items taken off the desktop during grid compression and waiting for the
     * stage page view. handleItemsToPutOnStage fills it lazily, and getItemsToPutOnStage hands it
     * over and clears it.
     */
    private ArrayList<Item> mItemsToPutOnStage;
    /**
     * When true, compressItemsIfNeeded does not show the grid-size change dialog after compressing
     * or displacing items.
     */
    private final boolean mStageAddedDuringUpgrade;
    /**
     * True only when stageAddedDuringUpgrade is true and the move_items_from_desktop_to_stage
     * resource flag is set; it gates moving home page items to the stage during compression.
     */
    private final boolean mMoveDesktopItemsToStage;
    /**
     * Items that belong on the stage. When compression is pending, removeStageItemsFromDesktop
     * removes every desktop occurrence of them and then sets this to null, so the removal runs
     * once per list.
     */
    protected List<Item> mUpgradeStageItems;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param storage The data persistence handler.
     * @param packageHandler The package handler.
     * @param resourceHandler The handler for application graphics and labels.
     * @param badgeManager The manager for application badges.
     * @param folderManager The folder manager.
     * @param tipManager The manager for tips.
     * @param resourceManager The resource manager.
     * @param itemCreator The item creator.
     */
    public DesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ShortcutManager shortcutManager, TipManager tipManager,
            ResourceManager resourceManager, ItemCreator itemCreator, boolean stageAddedDuringUpgrade,
            String pageViewName, DesktopPreferenceManager preferences,
            UserSettings userSettings) {
        super(pageViewName, storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mStageAddedDuringUpgrade = stageAddedDuringUpgrade;
        mMoveDesktopItemsToStage = stageAddedDuringUpgrade &&
                context.getResources().getBoolean(R.bool.move_items_from_desktop_to_stage);
        mPreferences = preferences;
        mUpgradePreferences = UpgradePreferenceManager.getInstance(context);
        mContext = context;
        mResourceManager = resourceManager;
        mShortcutManager = shortcutManager;
        mTipManager = tipManager;

        // The package, package-change and resource callbacks are built through overridable factory
        // methods and stored in base class fields. The shortcut listener is registered at once
        // together with mMainThreadHandler, and onDestroy unregisters it.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mOnShortcutEventListener = createOnShortcutEventListener();
        mShortcutManager.addOnShortcutEventListener(mOnShortcutEventListener, mMainThreadHandler);

        // Grid dimensions are read once from resources and stay fixed for the model's lifetime;
        // isWithinBounds, the item movers and createConfig all rely on them.
        mRowSpan = resourceManager.getInteger(R.integer.desktop_grid_rows);
        mColSpan = resourceManager.getInteger(R.integer.desktop_grid_columns);

        mUserSettings = userSettings;
        mUpdateWidgetIdsListeners = new ArrayList<UpdateAppWidgetIdsListener>();
    }

    private ShortcutManager.OnShortcutEventListener createOnShortcutEventListener() {
        return new DesktopOnShortcutEventListener();
    }

    @Override
    protected boolean isWithinBounds(ItemLocation itemLocation) {
        // An item fits when its rectangle lies inside the grid and its page lies between the left
        // and right page ids inclusive. With 5 rows, row 3 and rowSpan 2 give 3 + 2 = 5, which
        // fits; row 4 and rowSpan 2 give 6, which is rejected. A span of 0 is rejected even at row
        // 0.
        return itemLocation.grid.row >= 0
                && itemLocation.grid.col >= 0
                && itemLocation.grid.rowSpan >= 1
                && itemLocation.grid.colSpan >= 1
                && itemLocation.grid.row + itemLocation.grid.rowSpan <= mRowSpan
                && itemLocation.grid.col + itemLocation.grid.colSpan <= mColSpan
                && itemLocation.page >= mPreferences.getLeftPageId()
                && itemLocation.page <= mPreferences.getRightPageId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor, so a destroyed model stops receiving
        // shortcut events.
        mShortcutManager.removeOnShortcutEventListener(mOnShortcutEventListener);
    }

    @Override
    public void configureModel(Config modelConfig, final OnConfigCompletedCallback callback)
            throws ConfigException {
        // Only a DesktopConfig is accepted; any other type is handed to trackAndThrowException
        // with a ConfigException before the cast below.
        if (!(modelConfig instanceof DesktopConfig)) {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Wrong config type"), TAG, modelConfig);
        }
        final DesktopConfig desktopConfig = (DesktopConfig) modelConfig;
        List<Item> configItems = desktopConfig.getItems();
        // saveOldState snapshots page count, left page id and home page id; updateState overwrites
        // them with the config's page count and default page and resets the left page to 0;
        // restoreSavedState writes the snapshot back. The base configureModel receives this object
        // together with the config's items.
        Model.ModelStateConfigurable stateConfigurable = new Model.ModelStateConfigurable() {
            private int mOldNumberOfPages;
            private int mOldLeftPageId;
            private int mOldHomePageId;

            @Override
            public void updateState() {
                mPreferences.setNumberOfPages(desktopConfig.getNumberOfPages());
                mPreferences.setLeftPageId(0);
                mPreferences.setHomePageId(desktopConfig.getDefaultPage());
            }

            @Override
            public void restoreSavedState() {
                mPreferences.setNumberOfPages(mOldNumberOfPages);
                mPreferences.setLeftPageId(mOldLeftPageId);
                mPreferences.setHomePageId(mOldHomePageId);
            }

            @Override
            public void saveOldState() {
                mOldNumberOfPages = mPreferences.getNumberOfPages();
                mOldLeftPageId = mPreferences.getLeftPageId();
                mOldHomePageId = mPreferences.getHomePageId();
            }
        };
        configureModel(configItems, stateConfigurable, callback);
    }

    @Override
    public Config createConfig() {
        // The config captures the current page layout, grid size and page view name, then receives
        // the model's items from getConfigItems.
        DesktopConfig config = new DesktopConfig(getPageCount(), getHomePageId(),
                mColSpan, mRowSpan, getLeftPageId(), getPageViewName());
        config.addItems(getConfigItems());
        return config;
    }

    /**
     * Reads the preferences and loads the items of this page view from storage.
     */
    @Override
    protected List<Item> doLoadModel() {
        readPreferences();
        // For a new database the compression flag is cleared and stored at once, so
        // compressItemsIfNeeded does nothing later. For an existing database,
        // prepareToCompressItemsIfNeeded, empty here, lets subclasses prepare before the items are
        // read.
        if (mStorage.isNewDatabase()) {
            mUpgradePreferences.setShouldCompressDesktopItems(false);
            mUpgradePreferences.store();
        } else {
            prepareToCompressItemsIfNeeded();
        }
        return mStorage.getPageViewItems(mPageViewName);
    }

    /**
     * Template method that will be called to prepare an upgrade of the desktop.
     * Each class extending this class can override this method to perform actions before an upgrade
     * of the desktop.
     */
    protected void prepareToCompressItemsIfNeeded() {
        // Do nothing
    }

    protected void readPreferences() {
        mPreferences.read();
        mUpgradePreferences.read();
    }

    @Override
    public void setResourceHandler(ResourceHandler resourceHandler) {
        // The loaded callback is detached from the previous handler first, so it is not left
        // registered with two handlers.
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }

        mResourceHandler = resourceHandler;
        if (mResourceHandler != null) {
            // Before the model is loaded nothing is registered or loaded here;
            // DesktopOnPackagesLoadedListener registers the callback and calls loadAllResources
            // once packages are loaded. Passing null leaves the model without a handler, which
            // updateResources and warmUpWidgets check for.
            if (isLoaded()) {
                mResourceHandler.addOnResourceLoadedCallback( mOnResourceLoadedCallback,
                        mMainThreadHandler);
                loadAllResources();
            }
        }
    }

    @Override
    protected void doStoreModel(List<Item> addItems, List<Item> deleteItems) {
        // Preferences and item changes are both written here; the item sync passes only the added
        // and deleted lists to storage for this page view.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, addItems, deleteItems);
    }

    /**
     * Stores the desktop preferences.
     * This should not be done on the UI-thread!
     */
    protected void storePreferences() {
        mPreferences.store();
        mUpgradePreferences.store();
    }

    /**
     * Stores the desktop preferences asynchronously.
     */
    public void storePreferencesAsync() {
        // Page edits such as appendPage and setHomePageId use this, so the write runs on the
        // storage executor instead of the calling thread; no completion callback is offered.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());

    }

    protected abstract void addAllNewlyInstalledApps(String packageName, UserHandle userHandle);

    protected AddSyncable getAddSyncable() {
        // No add syncable by default; subclasses may provide one.
        return null;
    }

    private void replaceItemsIfNeededAsync(final List<Item> items) {
        final List<Item> replaceableItems = new ArrayList<Item>();

        // Nothing is scheduled for an empty list or a destroyed model, and only items that
        // DesktopReplacementManager reports as replaceable are considered.
        if (!items.isEmpty() && !mIsDestroyed) {
            for (Item item : items) {
                if (DesktopReplacementManager.isItemReplaceable(item)) {
                    replaceableItems.add(item);
                }
            }
        }

        if (!replaceableItems.isEmpty()) {
            // createReplacementManager returns null when either home widget manager is missing, in
            // which case the replaceable items are left as they are.
            final DesktopReplacementManager manager = createReplacementManager(mContext, mPackageHandler);
            if (manager != null) {
                manager.findReplacingItemsAsync(replaceableItems, R.xml.default_replacements_desktop,
                        new ReplacementManager.ReplacementListener() {
                            @Override
                            public void onReplacingItemsFound(final List<Item> replacingItems) {
                                // The result arrives asynchronously, so the destroyed state is
                                // checked again; replacing items found after destruction are
                                // unregistered instead of added.
                                if (mIsDestroyed) {
                                    manager.unregisterItems(replacingItems);
                                } else {
                                    // addItems returns the items it rejected; those are
                                    // unregistered, and only the rest trigger resource loading, a
                                    // change notification and a storage write. When every
                                    // replacing item is rejected, nothing is notified or written.
                                    List<Item> notAddedItems = addItems(replacingItems);
                                    if (!notAddedItems.isEmpty()) {
                                        // Items that could not be added are unregistered again.
                                        replacingItems.removeAll(notAddedItems);
                                        manager.unregisterItems(notAddedItems);
                                    }

                                    if (!replacingItems.isEmpty()) {
                                        if (mResourceHandler != null) {
                                            mResourceHandler.loadResources(
                                                    new ArrayList<Item>(replacingItems));
                                        }
                                        notifyOnModelChanged();
                                        writeModelToStorage();
                                    }
                                }
                            }
                        });
                // Shutdown is requested right after the only search is submitted; each call to
                // this method builds its own manager.
                manager.shutdownWhenFinished();
            }
        }
    }

    public boolean addItemAtFirstVacantLocation(Item item, int colSpan, int rowSpan, int pageId) {
        boolean success = false;
        // getPages returns null until the model is loaded, so this method returns false before
        // loading without touching the item. The search can go beyond pageId, because
        // getFirstVacantLocation hands SearchUtil every page id with pageId as the preferred
        // start.
        final int[] pages = getPages();
        if (pages != null) {
            ItemLocation location = getFirstVacantLocation(colSpan, rowSpan, pageId);
            if (location != null) {
                item.setLocation(location);

                success = addItemToDesktop(item);
            }
        }
        return success;
    }

    public boolean addItemAtLastVacantLocation(Item item, int colSpan, int rowSpan, int pageId) {
        boolean success = false;
        final int[] pages = getPages();
        if (pages != null) {
            // Unlike the first-vacant search, only the requested page is searched, so a full page
            // makes the method return false.
            ItemLocation location = getLastVacantLocation(colSpan, rowSpan, pageId);
            if (location != null) {
                item.setLocation(location);

                success = addItemToDesktop(item);
            }
        }
        return success;
    }

    /**
     * Adds an item to the desktop if its location is within bounds.
     *
     * @param item The item
     */
    public boolean addItemToDesktop(Item item) {
        boolean added = false;
        // The location must already be set on the item; one outside the grid or page range is
        // rejected without calling addItem. Listeners are notified and storage is written only
        // when addItem reports success.
        if (isWithinBounds(item.getLocation())) {
            added = addItem(item);
        }

        if (added) {
            notifyOnModelChanged();
            writeModelToStorage();
        }
        return added;
    }

    public void addOnResourceBatchLoadedListener(ResourceHandler.OnResourceBatchLoadedCallback listener) {
        if (mOnResourceBatchLoadedListeners == null) {
            mOnResourceBatchLoadedListeners = new ArrayList<ResourceHandler.OnResourceBatchLoadedCallback>();
        }
        mOnResourceBatchLoadedListeners.add(listener);
    }

    public void addUpdateWidgetIdsListener(UpdateAppWidgetIdsListener listener) {
        mUpdateWidgetIdsListeners.add(listener);
    }

    public int appendPage() {
        // Integer.MAX_VALUE signals that the page limit was reached and nothing changed;
        // moveItemToNextPage and setFirstAvailableLocation compare against it.
        int rightPage = Integer.MAX_VALUE;
        if (canAddNewPage()) {
            // The new page is added on the right: only the count grows, and the right page id is
            // read back from the preferences after the count changes.
            int newPageCount = mPreferences.getNumberOfPages() + 1;
            mPreferences.setNumberOfPages(newPageCount);
            rightPage = mPreferences.getRightPageId();

            notifyOnModelChanged();
            storePreferencesAsync();
        }
        return rightPage;
    }

    public int prependPage() {
        // Returns the same Integer.MAX_VALUE as appendPage when no page can be added.
        int leftPage = Integer.MAX_VALUE;
        if (canAddNewPage()) {
            int newPageCount = mPreferences.getNumberOfPages() + 1;
            // Prepending lowers the left page id instead of renumbering items, so existing items
            // keep their page ids. With left page 0 and 3 pages, the result is left page -1 with 4
            // pages, and -1 is returned.
            leftPage = mPreferences.getLeftPageId() - 1;
            mPreferences.setLeftPageId(leftPage);
            mPreferences.setNumberOfPages(newPageCount);

            notifyOnModelChanged();
            storePreferencesAsync();
        }
        return leftPage;
    }

    public boolean canAddNewPage() {
        return mPreferences.getNumberOfPages() < mPreferences.getMaxNumberOfPages();
    }

    public void setHomePageId(int pageId) {
        mPreferences.setHomePageId(pageId);
        storePreferencesAsync();
    }

    public void setPageCount(int pageCount) {
        // Counts outside 1 to the maximum are ignored. Otherwise the left page is reset to 0 and
        // the home page goes to the middle: 5 pages give home page 5 / 2 = 2, and 4 pages give 2
        // as well.
        if (pageCount > 0 && pageCount <= mPreferences.getMaxNumberOfPages()) {
            mPreferences.setNumberOfPages(pageCount);
            mPreferences.setLeftPageId(0);
            mPreferences.setHomePageId(pageCount / 2);

            notifyOnModelChanged();
            storePreferencesAsync();
        }
    }

    /**
     * Clears all items of this model and sets a given number of pages.
     */
    public void configureVerizonDesktop(VerizonDesktopConfig desktopConfig,
            final OnWriteCompletedCallback callback) {
        // The model is emptied and its page count set before items are built; setPageCount ignores
        // a count outside 1 to the maximum, leaving the old count in place.
        clear();
        setPageCount(desktopConfig.getNumberOfPages());
        final List<Item> items = desktopConfig.getItems();
        // Items are created on the storage executor; onPostExecute runs back on the main thread,
        // where the model is changed.
        AsyncTask<Void, Void, List<Item>> task = new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(Void... params) {
                return mItemCreator.createItemsSync(items);
            }

            @Override
            protected void onPostExecute(List<Item> result) {
                // The parsed items name the manual desktop; each model stores them as its own.
                for (Item item : result) {
                    item.setPageViewName(mPageViewName);
                }
                // When addItemsAndUpdatePersistentStorage returns false, the callback is called
                // here, so the caller hears back in that case too.
                if (!addItemsAndUpdatePersistentStorage(result, callback)) {
                    callback.onWriteCompleted();
                }
            }
        };
        task.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    public void deleteItem(Item item, OnWriteCompletedCallback callback) {
        // A null item is ignored, and the callback is not called.
        if (item == null) {
            return;
        }

        // Storage receives only the deleted item, as a one-element list, together with the
        // callback.
        List<Item> items = new ArrayList<Item>();
        deleteItem(item);
        notifyOnModelChanged();
        items.add(item);

        writeModelToStorage(items, callback);
    }

    public void deleteItems(List<Item> items, OnWriteCompletedCallback callback) {
        for (Item item : items) {
            deleteItem(item);
        }
        notifyOnModelChanged();
        writeModelToStorage(items, callback);
    }

    public void deletePage(int pageId) {
        List<Item> itemsToRemove = new ArrayList<Item>();
        // Items on the page are collected first and deleted in a second loop, so mItems is not
        // changed while it is being iterated.
        for (Item item : mItems) {
            if (item.getLocation().page == pageId) {
                itemsToRemove.add(item);
            }
        }

        for (Item item : itemsToRemove) {
            deleteItem(item);
        }

        // Decrement page number for items following the deleted page
        if (pageId != getLeftPageId() && pageId != getRightPageId()) {
            // Runs only when the deleted page is neither the leftmost nor the rightmost; for an
            // edge page the range shrinks at that end instead, and other items keep their page
            // ids.
            for (Item item : mItems) {
                int pageOfItem = item.getLocation().page;
                if (pageOfItem > pageId) {
                    item.getLocation().page = pageOfItem - 1;
                }
            }
        }

        // Deleting the leftmost page moves the left page id up by one and, if it was also the home
        // page, moves home with it. Any other deletion at or before the home page shifts home down
        // by one. With pages 0 to 3, home 2 and page 1 deleted, items on pages 2 and 3 become 1
        // and 2, home becomes 1, and the count drops to 3.
        int leftPageId = getLeftPageId();
        int homePageId = getHomePageId();
        if (pageId == leftPageId) {
            mPreferences.setLeftPageId(leftPageId + 1);
            if (pageId == homePageId) {
                setHomePageId(homePageId + 1);
            }
        } else {
            if (homePageId >= pageId) {
                setHomePageId(homePageId - 1);
            }
        }

        // The count is lowered without its own preference write; setHomePageId above is the only
        // step in this method that stores preferences asynchronously.
        mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() - 1);

        notifyOnModelChanged();
        //No callback from store operation nessecary, all data is alrady refresh
        //in the UI.
        writeModelToStorage(itemsToRemove); // Store the data asynchronously
    }

    public void deletePagesAfter(int startPageId) {
        // Pages are deleted from the rightmost one down to startPageId + 1. With right page 4 and
        // start 2, page 4 and then page 3 are deleted; a start at or past the right page deletes
        // nothing.
        int currentPageId = getRightPageId();
        while (currentPageId > startPageId) {
            deletePage(currentPageId);
            currentPageId--;
        }
    }

    public AdvWidgetItem findAdvWidgetItemWithUuid(UUID appWidgetId) {
        // Linear scan that returns the first advanced widget whose id equals the UUID, or null.
        for (Item item : mItems) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widgetItem = (AdvWidgetItem) item;
                if (widgetItem.getId().equals(appWidgetId)) {
                    return widgetItem;
                }
            }
        }
        return null;
    }

    public int getColumnSpan() {
        return mColSpan;
    }

    public int getHomePageId() {
        return mPreferences.getHomePageId();
    }

    public int getLeftPageId() {
        return mPreferences.getLeftPageId();
    }

    public int getMaxNumberOfPages() {
        return mPreferences.getMaxNumberOfPages();
    }

    public int getPageCount() {
        return mPreferences.getNumberOfPages();
    }

    public abstract String getStagePageViewName();

    public int[] getPages() {
        // Null until the model is loaded, so callers of this instance method must handle null; the
        // static overload always returns an array.
        return isLoaded() ? getPages(mPreferences) : null;
    }

    /**
     * Returns the ids of all pages, from the leftmost page and up. At least one page is returned.
     */
    public static int[] getPages(DesktopPreferenceManager preferences) {
        // With left page -1 and 3 pages the result is [-1, 0, 1]. A stored count of 0 or less
        // still yields one page, holding only the left page id.
        int leftPageId = preferences.getLeftPageId();
        int pageCount = Math.max(1, preferences.getNumberOfPages());
        int[] pages = new int[pageCount];
        pages[0] = leftPageId;
        for (int i = 1; i < pageCount; i++) {
            pages[i] = pages[i - 1] + 1;
        }
        return pages;
    }

    /**
     * Returns the index of the page with the given id, or -1 if not found.
     */
    private int getPageIndex(int pageId) {
        // With pages [-1, 0, 1], page id 0 gives index 1. An unknown id, or a model that is not
        // loaded yet, gives -1.
        final int[] pages = getPages();
        for (int i = 0; pages != null && i < pages.length; i++) {
            if (pages[i] == pageId) {
                return i;
            }
        }
        return -1;
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    public DesktopPreferences getPreferences() {
        return mPreferences;
    }

    public int getRightPageId() {
        return mPreferences.getRightPageId();
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * Check whether the item is allowed to be removed from the model.
     * <p>
     * An example for this could be a widget which has been configured in a way that
     * it is illegal to remove.
     *
     * @param item the item which the caller is interested about.
     * @return true if it is allowed to be removed from the model, false otherwise.
     */
    public boolean isItemRemovable(Item item) {
        // All items are currently removable.
        return true;
    }

    /**
     * Moves the item to the first available location on a page following its current page.
     * Items that spill over are moved on to the following pages, appending pages if needed.
     *
     * @param item Item to move.
     * @return List of items which are changed as a result of the move.
     */
    public List<Item> moveItemToNextPage(Item item) {
        // One mover sized to the grid is used for the whole move, and each page search resets it
        // with that page's items.
        GroupItemMover mover = new GroupItemMover(mColSpan, mRowSpan);
        int pageId = item.getLocation().page;
        List<Item> modifiedItems = new ArrayList<Item>();

        // Get start index for search
        int index = getPageIndex(pageId);
        // The search starts on the page after the item's own. If the item's page is not in the
        // page range, the item goes to the first vacant location searched from its own page, and
        // only that placement is reported.
        if (index < 0) {
            // Something is wrong. Lets put the item on the first vacant location on the desktop.
            setFirstVacantLocationFor(item, modifiedItems);
            return modifiedItems;
        } else {
            index++;
        }

        // Search for close vacant location
        List<Item> targetItems = setFirstAvailableLocation(mover, index, item.getLocation());
        // On success the item's location already points at the reserved cell, possibly on a newly
        // appended page, so the index is recomputed from that page before the page is packed.
        if (targetItems != null) {
            modifiedItems.add(item);
            index = getPageIndex(item.getLocation().page);
            // After packing, removeSpillOverItem returns an item that no longer fits, or null;
            // each such item is carried to the next page, where packing may spill another one in
            // turn.
            mover.packItems(targetItems, true);

            // Get spill over items
            Item spillOverItem = mover.removeSpillOverItem();
            while (spillOverItem != null) {

                // Get next page index
                index++;
                // Past the last page a new page is appended; at the page limit the spilled item
                // falls back to the first vacant location anywhere and the loop ends.
                if (index >= getPages().length) {
                    // Add new page
                    if (appendPage() == Integer.MAX_VALUE) {
                        setFirstVacantLocationFor(spillOverItem, modifiedItems);
                        break;
                    }
                    // The appended page is the last one, so its index is the array length minus
                    // one.
                    index = getPages().length - 1;
                }

                // Find available location for item
                targetItems = setFirstAvailableLocation(
                        mover, index, spillOverItem.getLocation());

                // If we didn't find an available location after adding new page,
                // the item should be put on the first vacant location.
                if (targetItems == null) {
                    setFirstVacantLocationFor(spillOverItem, modifiedItems);
                    break;
                }

                // Add modified page items
                modifiedItems.add(spillOverItem);
                mover.packItems(targetItems, true);

                // Check for spill over
                spillOverItem = mover.removeSpillOverItem();
            }
        } else {
            // There was no vacant location to the right of the original page. Let's
            // find the closest vacant location
            setFirstVacantLocationFor(item, modifiedItems);
        }

        return modifiedItems;
    }

    /**
     * Reserves the first available location on the pages from the given index and up,
     * appending a page if none is found, and writes it to the location.
     *
     * @return the items on the page of the reserved location, or null if none was found.
     */
    private List<Item> setFirstAvailableLocation(GroupItemMover mover, int index, ItemLocation location) {
        List<Item> items = null;
        GridRect rect = null;

        // Pages are searched from index to the right end; the first page with a free cell wins,
        // and the location is updated in place.
        final int pages[] = getPages();
        for (int i = index; i < pages.length; i++) {
            int targetPage = pages[i];
            items = getItemsOnPage(targetPage);
            rect = reserveFirstAvailableLocationOnPage(mover, items);
            if (rect != null) {
                location.page = targetPage;
                location.grid.set(rect);
                break;
            }
        }

        // If we haven't found available location, then append new page
        if (rect == null && appendPage() != Integer.MAX_VALUE) {
            // If no page had room, one page is appended when the limit allows and tried on its
            // own; a failed append leaves rect null.
            int targetPageId = getRightPageId();
            items = getItemsOnPage(targetPageId);
            rect = reserveFirstAvailableLocationOnPage(mover, items);
            if (rect != null) {
                location.page = targetPageId;
                location.grid.set(rect);
            }
        }

        // The location is written only when a cell was found; otherwise callers get null and an
        // unchanged location. The returned list holds the target page's items as read from the
        // model, which the caller then packs.
        return rect == null ? null : items;
    }

    /**
     * Reserves the first free single cell on a page, scanning row by row.
     *
     * @return the reserved cell, or null if the page is full.
     */
    private GridRect reserveFirstAvailableLocationOnPage(GroupItemMover mover, List<Item> items) {
        // The mover is loaded with the page's current items before probing, so occupied cells fail
        // reserveLocation.
        mover.resetWidgetAndIconLocations(items, null);
        GridRect rect = new GridRect();
        rect.col = 0;
        rect.row = 0;
        rect.colSpan = 1;
        rect.rowSpan = 1;
        // Cells are tried row by row, left to right: with 4 columns, a first free cell at row 1,
        // column 2 is found on the seventh probe. The same rect object is reused for every probe
        // and returned once a reservation succeeds.
        for (int row = 0; row < mRowSpan; row++) {
            for (int col = 0; col < mColSpan; col++) {
                rect.col = col;
                rect.row = row;
                if (mover.reserveLocation(rect, false)) {
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * Moves the item to the first vacant location and adds it to the list.
     * @param item
     * @param addedItems
     * @return true if a vacant location was found, false otherwise.
     */
    private boolean setFirstVacantLocationFor(Item item, List<Item> addedItems) {
        // The search keeps the item's own spans and starts from its current page.
        ItemLocation firstVacantLocation = getFirstVacantLocation(
                item.getLocation().grid.colSpan, item.getLocation().grid.rowSpan,
                item.getLocation().page);

        boolean replacedNoneFreeLocation = false;
        if (firstVacantLocation != null) {
            // The found location is applied to the item's existing location through set, and the
            // item is recorded as modified; when nothing is vacant, the item and the list are left
            // unchanged.
            item.getLocation().set(firstVacantLocation);
            addedItems.add(item);
            replacedNoneFreeLocation = true;
        }
        return replacedNoneFreeLocation;
    }

    /**
     * Checks whether there is a vacant location of the given size on any page.
     */
    public boolean isSpaceAvailable(Grid grid, int colSpan, int rowSpan) {
        // Returns false before the model is loaded; afterwards every page is searched, starting
        // with the leftmost.
        int[] pages = getPages();
        if (pages == null) {
            return false;
        }
        return SearchUtil.getFirstVacantLocation(
                colSpan, rowSpan, mItems, pages[0], pages, grid) != null;
    }

    public boolean packItemsOnPage(List<Item> items, Item targetItem) {
        // The target item's rectangle is passed to the mover as the moving area while the page
        // items are loaded; the result is true only when restore returns a non-null value.
        final GridRect movingRect = targetItem.getLocation().grid;
        GroupItemMover mover = new GroupItemMover(mColSpan, mRowSpan);
        mover.resetWidgetAndIconLocations(items, movingRect);
        return mover.restore(items, null) != null;
    }

    /**
     * Reserves the location of the item on its page, packs the other items on that page
     * and returns the closest vacant location to the item's location.
     * @param targetItem
     * @return
     */
    public GridRect reserveLocationAndPackItems(Item targetItem) {
        GridRect actualLocation = null;
        GridRect targetLocation = null;

        // A null item or location gives null. Otherwise the target rectangle is reserved first,
        // the page's other items are packed around it, and the vacant rectangle closest to the
        // target is returned.
        if (targetItem != null && targetItem.getLocation() != null) {
            targetLocation = targetItem.getLocation().grid;
            int pageId = targetItem.getLocation().page;

            GroupItemMover mover = new GroupItemMover(mColSpan, mRowSpan);

            List<Item> items = getItemsOnPage(pageId);
            mover.resetWidgetAndIconLocations(items, null);
            mover.reserveLocation(targetLocation, false);
            mover.packItems(items, false);
            actualLocation = mover.getClosestVacantLocation(targetLocation);
        }

        return actualLocation;
    }

    private ItemLocation getFirstVacantLocation(int colSpan, int rowSpan,
            int preferredPageId) {
        // The grid is built from resources on each call; using the static getPages with the
        // preferences lets this search work even before the model is loaded.
        Grid grid = DesktopPresenter.createDesktopGrid(mResourceManager);
        return SearchUtil.getFirstVacantLocation(colSpan, rowSpan, mItems, preferredPageId,
                getPages(mPreferences), grid);
    }

    private ItemLocation getLastVacantLocation(int colSpan, int rowSpan,
            int preferredPageId) {
        Grid grid = DesktopPresenter.createDesktopGrid(mResourceManager);
        // Only the preferred page is searched here, unlike the first-vacant search, which covers
        // all pages.
        return SearchUtil.getLastVacantLocationOnPage(colSpan, rowSpan, mItems, preferredPageId, grid);
    }

    public abstract void prepareToActivateModel(boolean useAsStartupModel);

    public abstract void activateModel();

    /**
     * Updates resources (graphics and labels) of the items in this model,
     * only if all previously requested loads are completed.
     */
    public void updateResources() {
        // Nothing happens before loading, after destruction or without a resource handler.
        if (!isLoaded() || mIsDestroyed || mResourceHandler == null) {
            return;
        }

        // Only one request is in flight at a time: while one is pending, the update is deferred
        // through mNeedsResourceUpdate and rerun by the batch callback.
        if (mPendingLoadRequest == null) {
            List<Item> filteredItems = new ArrayList<Item>();
            for (Item item : mItems) {
                // Activity items are left out of this refresh.
                if (!(item instanceof ActivityItem)) {
                    filteredItems.add(item);
                }
            }
            if (!filteredItems.isEmpty()) {
                // No request is made when every item is an activity item, so mPendingLoadRequest
                // stays null.
                mPendingLoadRequest = mResourceHandler.updateResources(filteredItems,
                        mOnResourceBatchLoadedCallback, mMainThreadHandler);
            }
        } else {
            mNeedsResourceUpdate = true;
        }
    }

    public void removeOnResourceBatchLoadedListener(ResourceHandler.OnResourceBatchLoadedCallback listener) {
        if (mOnResourceBatchLoadedListeners != null) {
            mOnResourceBatchLoadedListeners.remove(listener);
        }
    }

    public void removeUpdateWidgetIdsListener(UpdateAppWidgetIdsListener listener) {
        mUpdateWidgetIdsListeners.remove(listener);
    }

    /**
     * Updates any app-widget ids to the latest version.
     *
     * Widget items whose old id is remapped to a new id of the same provider are replaced
     * by a copy using the new id.
     *
     * @param oldIds An array of widget-ids that have changed.
     * @param newIds An array of new widget-ids that the old id's should be remapped to.
     *                   The widget-id oldIds[index] is remapped to newIds[index].
     */
    public void updateAppWidgetIds(int[] oldIds, int[] newIds, OnWriteCompletedCallback callback) {
        //Store all widget-items in a separate list to be able to look them up by app-widget-id.
        ArrayList<WidgetItem> list = new ArrayList<WidgetItem>();
        // Widget ids are matched against a working copy, so a matched widget can be dropped from
        // it without disturbing any iteration over mItems.
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                list.add((WidgetItem) item);
            }
        }
        List<Item> items = mapOldWidgetsToNewWidgets(oldIds, newIds, list);
        boolean store = false;
        // Listeners hear that an update started only when at least one widget was actually
        // remapped.
        if (!items.isEmpty()) {
            notifyWidgetUpdateStarted();
            store = true;
        }
        // Items are synced with installed packages only once the package handler has loaded, and a
        // sync that changes anything also triggers a store. When nothing needs storing, the
        // callback, if any, is called directly.
        if (mPackageHandler.isLoaded()) {
            store |= syncItems(items);
        }
        if (store) {
            notifyOnModelChanged();
            writeModelToStorage(items, callback);
        } else if (callback != null) {
            callback.onWriteCompleted();
        }
    }

    @Override
    protected boolean syncItems(Collection<Item> tempItems) {
        // The sync uses this model's removal rule and the subclass's add rule, which is null by
        // default.
        return SyncHelper.sync(mRemoveSyncable, getAddSyncable(), mItems,
                mPackageHandler, mFolderManager, tempItems);
    }

    private boolean syncPreferences() {
        // Widens the page range until every item's page lies inside it and moves the home page
        // back into range; returns true if any preference changed. With left page 0, right page 2
        // and items on pages -1 and 4, the left page becomes -1 and the count grows by 1 and then
        // by 2, giving six pages from -1 to 4.
        int leftPageId = mPreferences.getLeftPageId();
        int rightPageId = mPreferences.getRightPageId();
        int leftestPageId = Integer.MAX_VALUE;
        int rightestPageId = Integer.MIN_VALUE;
        int pageId;
        boolean modifyPreferences = false;

        // With no items the extremes stay at MAX_VALUE and MIN_VALUE, so neither bound changes and
        // only the home page check applies.
        for (Item item : mItems) {
            pageId = item.getLocation().page;
            if (pageId < leftestPageId) {
                leftestPageId = pageId;
            }

            if (pageId > rightestPageId) {
                rightestPageId = pageId;
            }
        }

        if (leftestPageId < leftPageId) {
            mPreferences.setLeftPageId(leftestPageId);
            mPreferences.setNumberOfPages(
                    mPreferences.getNumberOfPages() + (leftPageId - leftestPageId));
            leftPageId = leftestPageId;
            modifyPreferences = true;
        }

        if (rightPageId < rightestPageId) {
            mPreferences.setNumberOfPages(
                    mPreferences.getNumberOfPages() + (rightestPageId - rightPageId));
            rightPageId = rightestPageId;
            modifyPreferences = true;
        }

        int homePageId = mPreferences.getHomePageId();
        if (homePageId < leftPageId || homePageId > rightPageId) {
            // A home page outside the range moves to the middle, rounding toward zero: pages -1 to
            // 4 give (-1 + 4) / 2 = 1.
            int newHomePageId = (leftPageId + rightPageId) / 2;
            mPreferences.setHomePageId(newHomePageId);
            modifyPreferences = true;
        }
        return modifyPreferences;
    }

    private boolean compressItemsIfNeeded(List<Item> removedItems) {
        boolean itemsCompressed = false;
        // The flag is cleared before any work, so a later call with the same preferences skips
        // compression.
        if (mUpgradePreferences.shouldCompressDesktopItems()) {
            // Set flag to store that we have already checked the state of the items.
            mUpgradePreferences.setShouldCompressDesktopItems(false);

            List<Item> displacedItems = new ArrayList<Item>();
            ArrayList<DesktopGridSizeChangeHelper.ResizableItem> resizableItems;
            // The helper estimates the grid size the items were laid out for; then, page by page,
            // fixed-size widgets are scaled and items compressed or resized, and those that no
            // longer fit are collected in displacedItems.
            DesktopGridSizeChangeHelper helper = new DesktopGridSizeChangeHelper(this, mItems);
            helper.estimatePreviousGridSize();

            List<Item> itemsOnCurrentPage;
            for (int currentPageId : getPages(mPreferences)) {
                itemsOnCurrentPage = getItemsOnPage(currentPageId);
                if (!itemsOnCurrentPage.isEmpty()) {
                    // On the home page, items on the configured stage row are first taken off the
                    // page list and queued for the stage, so the compression below does not see
                    // them.
                    if (mMoveDesktopItemsToStage && currentPageId == getHomePageId()) {
                        itemsCompressed |= handleItemsToPutOnStage(
                                itemsOnCurrentPage.iterator(), removedItems);
                    }
                    // Each page gets a fresh list of resizable items. The non-short-circuit |
                    // makes both helper steps run even when the first one already reports a
                    // change.
                    resizableItems = new ArrayList<DesktopGridSizeChangeHelper.ResizableItem>();
                    itemsCompressed |=
                            helper.calculateNeededSpaceAndScaleFixedSizeWidgets(
                                    itemsOnCurrentPage, displacedItems, resizableItems)
                            | helper.compressAndResizeItems(itemsOnCurrentPage, displacedItems,
                                    resizableItems);
                }
            }
            // Any item still outside the grid or page range is taken out of mItems and treated as
            // displaced, along with the items the helper displaced.
            Iterator<Item> iterator = mItems.iterator();
            Item item;
            while (iterator.hasNext()) {
                item = iterator.next();
                if (!isWithinBounds(item.getLocation())) {
                    displacedItems.add(item);
                    iterator.remove(); // Not within bounds - remove it
                }
            }

            // The dialog is shown only when something changed and the stage was not added during
            // the upgrade.
            if ((itemsCompressed || !displacedItems.isEmpty()) && !mStageAddedDuringUpgrade) {
                DialogFactory.showDialog(DialogFactory.Action.UPGRADE_CHANGE_GRID_SIZE.getTag(),
                        UpgradeChangeGridSizeDialogFragment.newInstance());
            }

            // Displaced items are placed in widening passes: their own page only, all pages
            // starting from their own, all pages from the leftmost, and then new pages appended
            // while the limit allows. Whatever is still left goes to removedItems.
            if (!displacedItems.isEmpty()) {
                Grid grid = DesktopPresenter.createDesktopGrid(mResourceManager);
                // A one-element page array limits the first pass to the item's own page, which
                // serves as both start page and only page searched.
                int[] preferredPage = new int[1];

                // First: check if there is space for the item on its current page.
                for (Iterator<Item> iter = displacedItems.iterator(); iter.hasNext();) {
                    item = iter.next();
                    ItemLocation itemLocation = item.getLocation();
                    preferredPage[0] = itemLocation.page;
                    ItemLocation location = SearchUtil.getFirstVacantLocation(
                            itemLocation.grid.colSpan, itemLocation.grid.rowSpan,
                            mItems, preferredPage[0], preferredPage, grid);
                    if (location != null) {
                        item.setLocation(location);
                        mItems.add(item);
                        iter.remove();
                    }
                }
                // Second: check any page, starting from the item's current page
                int[] allPages = getPages(mPreferences);
                for (Iterator<Item> iter = displacedItems.iterator(); iter.hasNext();) {
                    item = iter.next();
                    ItemLocation itemLocation = item.getLocation();
                    ItemLocation location = SearchUtil.getFirstVacantLocation(
                            itemLocation.grid.colSpan, itemLocation.grid.rowSpan,
                            mItems, itemLocation.page, allPages, grid);
                    if (location != null) {
                        item.setLocation(location);
                        mItems.add(item);
                        iter.remove();
                    }
                }
                // Third: check any page, starting from the leftmost page
                allPages = getPages(mPreferences);
                for (Iterator<Item> iter = displacedItems.iterator(); iter.hasNext();) {
                    item = iter.next();
                    ItemLocation itemLocation = item.getLocation();
                    ItemLocation location = SearchUtil.getFirstVacantLocation(
                            itemLocation.grid.colSpan, itemLocation.grid.rowSpan,
                            mItems, allPages[0], allPages, grid);
                    if (location != null) {
                        item.setLocation(location);
                        mItems.add(item);
                        iter.remove();
                    }
                }

                int[] pages = new int[1];

                while (!displacedItems.isEmpty()) {
                    // Create new page if it is allowed
                    final int NEW_PAGE_COUNT = mPreferences.getNumberOfPages() + 1;
                    // Each round appends one page and offers it to every remaining item. An item
                    // that does not fit while the new page is still empty cannot fit any new page
                    // of the same grid, so it goes to removedItems; other misfits wait for the
                    // next round. The loop ends when every item is placed or the limit stops page
                    // creation.
                    if (NEW_PAGE_COUNT <= mPreferences.getMaxNumberOfPages()) {
                        mPreferences.setNumberOfPages(NEW_PAGE_COUNT);
                        // The page just added is the rightmost one, so its id is read from the
                        // right page id.
                        int newPageId = mPreferences.getRightPageId();
                        for (Iterator<Item> iter = displacedItems.iterator(); iter.hasNext();) {
                            item = iter.next();
                            ItemLocation itemLocation = item.getLocation();
                            pages[0] = newPageId;
                            ItemLocation location = SearchUtil.getFirstVacantLocation(
                                    itemLocation.grid.colSpan, itemLocation.grid.rowSpan,
                                    mItems, pages[0], pages, grid);
                            if (location != null) {
                                item.setLocation(location);
                                mItems.add(item);
                                iter.remove();
                            } else {
                                if (isPageEmpty(newPageId)) {
                                    removedItems.add(item);
                                    iter.remove();
                                }
                                continue;
                            }
                        }
                    } else {
                        break;
                    }
                }
                // Items left over once the page limit stopped page creation are removed as well.
                if (!displacedItems.isEmpty()) {
                    for (Iterator<Item> iter = displacedItems.iterator(); iter.hasNext();) {
                        removedItems.add(iter.next());
                        iter.remove();
                    }
                }
                return true;
            }
            // Reached only when nothing was displaced; stores the cleared compression flag.
            mUpgradePreferences.store();
        }
        return itemsCompressed;
    }

    /**
     * Moves eligible items on the stage row to the list of items to put on stage.
     *
     * @param iterator The items to handle
     * @param deletedItems The list that all deleted items will be added to.
     * @return true if any item was moved.
     */
    private boolean handleItemsToPutOnStage(Iterator<Item> iterator, List<Item> deletedItems) {
        // The stage row index comes from resources and is compared with each item's row.
        final int row =
                mContext.getResources().getInteger(R.integer.move_items_to_stage_from_row_index);
        boolean itemsChanged = false;

        while (iterator.hasNext()) {
            Item item = iterator.next();
            // Activity items, shortcuts and folders qualify, folders only when a folder manager
            // exists, since their contents are fetched from it.
            if ((item instanceof ActivityItem
                    || item instanceof ShortcutItem
                    || item instanceof FolderItem && mFolderManager != null)
                    && item.getLocation().grid.row == row) {
                // The folder's contents are attached as temporary items before the folder is
                // copied for the stage.
                if (item instanceof FolderItem) {
                    FolderItem folderItem = (FolderItem) item;
                    folderItem.addTemporaryItems(
                            mFolderManager.getFolderItems(folderItem));
                }
                // The stage receives a new item made by the item creator, given a location built
                // from 0 and the original column and named for the stage page view. The original
                // is recorded as deleted, removed from the caller's page list through the iterator
                // and removed from the model by id.
                Item copy = mItemCreator.createItem(item);
                copy.setLocation(new ItemLocation(0, item.getLocation().grid.col));
                copy.setPageViewName(getStagePageViewName());
                if (mItemsToPutOnStage == null) {
                    mItemsToPutOnStage = new ArrayList<Item>();
                }
                mItemsToPutOnStage.add(copy);

                deletedItems.add(item);
                iterator.remove();
                removeItemWithId(item.getUniqueId());
                itemsChanged = true;
            }
        }

        return itemsChanged;
    }

    /**
     * Returns the items to put on stage and clears them from this model.
     *
     * @return the items to put on stage, or null if there are none.
     */
    public final ArrayList<Item> getItemsToPutOnStage() {
        // The first call after compression returns the list and clears it; later calls return null
        // until new stage items are queued.
        ArrayList<Item> stageItems = mItemsToPutOnStage;
        mItemsToPutOnStage = null;
        return stageItems;
    }

    private boolean packItems(List<Item> items) {
        boolean itemsChanged = false;
        // Auto-packing needs both the user setting and the desktop preference. Each affected page
        // is packed once, around the first changed item found on it, and the page's items are
        // reread only when the page differs from the previous item's page.
        if (mUserSettings.isAutoPackItemsEnabled() && mPreferences.allowAutoPackingOfItems()) {
            int pageId = Integer.MAX_VALUE;
            List<Item> pageItems = null;
            ArrayList<Integer> pagesHandled = new ArrayList<Integer>();

            for (Item item : items) {
                int currentPageId = item.getLocation().page;
                if (currentPageId != pageId || pageItems == null) {
                    pageId = currentPageId;
                    pageItems = getItemsOnPage(pageId);
                }

                if (!pagesHandled.contains(pageId)) {
                    itemsChanged |= packItemsOnPage(pageItems, item);
                    pagesHandled.add(pageId);
                }
            }
        }
        return itemsChanged;
    }

    private boolean removeStageItemsFromDesktop(List<Item> outRemovedItems) {
        // A null list means nothing to remove, and the list is cleared after use, so the removal
        // is one-shot.
        if (mUpgradeStageItems == null) {
            return false;
        }

        boolean changed = false;
        for (Item item : mUpgradeStageItems) {
            changed |= removeAllOccurrences(item, outRemovedItems);
        }
        mUpgradeStageItems = null;
        return changed;
    }

    /**
     * Loads the resources of all items, closest to the home page first.
     */
    private void loadAllResources() {
        // A copy is sorted, so the order of the model's own item list is left unchanged.
        ArrayList<Item> tempItems = new ArrayList<Item>(mItems);
        sortItemsBasedOnDistanceToHomePage(tempItems);
        mPendingLoadRequest =
                mResourceHandler.loadResources(tempItems, mOnResourceBatchLoadedCallback,
                        mMainThreadHandler);
    }

    private void sortItemsBasedOnDistanceToHomePage(ArrayList<Item> items) {
        final int currentHomePage = getHomePageId();
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                // Items are ordered by how many pages they are from the home page: with home page
                // 2, items on page 2 load first, then pages 1 and 3, then 0 and 4.
                // Collections.sort is stable, so items at the same distance keep model order.
                return Integer.compare(Math.abs(item1.getLocation().page - currentHomePage),
                        Math.abs(item2.getLocation().page - currentHomePage));
            }
        });
    }

    /**
     * Creates a resource loader callback listened to events from the resource loader.
     */
    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                // Each loaded resource triggers a per-item change notification instead of a full
                // model change.
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new DesktopOnPackageChangeListener();
    }

    private class DesktopOnPackageChangeListener implements OnPackageChangeListener {

        @Override
        public void onPackagesAvailable(String[] names, UserHandle user) {
            // Availability changes in both directions go through the same resync.
            handleAvailabilityChange(names, user);
        }

        @Override
        public void onPackagesUnavailable(String[] names, UserHandle user) {
            handleAvailabilityChange(names, user);
        }

        @Override
        public void onPackageChanged(String name, UserHandle user) {
            ArrayList<Item> tempItems = new ArrayList<Item>();
            // Changed items are packed and written only when the sync changed something, while
            // listeners are notified in every case.
            if (syncPackageChange(name, tempItems, user)) {
                packItems(tempItems);
                writeModelToStorage(tempItems);
            }
            notifyOnModelChanged();
        }

        @Override
        public void onPackageRemoved(String name, UserHandle user) {
            ArrayList<Item> tempItems = new ArrayList<Item>();
            // Removal uses the model's removal rule, so "com.android.stk" items stay; the changes
            // are packed and passed to updateModel.
            if (SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems, name, user, tempItems)) {
                packItems(tempItems);
                updateModel(tempItems);
            }
        }

        @Override
        public void onPackageAdded(String name, UserHandle user) {
            // Placing newly installed apps is left to the subclass.
            addAllNewlyInstalledApps(name, user);
        }

        private void handleAvailabilityChange(String[] names, UserHandle user) {
            // Each package is synced in turn with a fresh list, and all changes are collected into
            // one write. Listeners are notified even when nothing changed.
            List<Item> changedItems = new ArrayList<Item>();
            boolean needsStore = false;
            for (String name : names) {
                ArrayList<Item> tempItems = new ArrayList<Item>();
                needsStore |= syncPackageChange(name, tempItems, user);
                changedItems.addAll(tempItems);
            }
            notifyOnModelChanged();
            if (needsStore) {
                writeModelToStorage(changedItems);
            }
        }

        private boolean syncPackageChange(String name, List<Item> outModifiedItems,
                UserHandle user) {
            PackageHandler packageHandler = mPackageHandler;
            // The package's current activities for the user, the unavailable apps and the known
            // widgets are read from the package handler and passed to SyncHelper with this model's
            // removal and add rules.
            Set<ActivityItem> items = packageHandler.getActivityItemSet(name, user);
            Set<UserPackage> unavailable = packageHandler.getUnavailableApps();
            Set<UserComponentName> widgets = packageHandler.getWidgets();
            Set<ComponentName> advancedWidgets = packageHandler.getAdvancedWidgets();
            return SyncHelper.syncPackageChanged(mRemoveSyncable, getAddSyncable(),
                    mItems, items, unavailable, widgets, advancedWidgets, name, user,
                    outModifiedItems);
        }
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new DesktopOnPackagesLoadedListener();
    }

    private class DesktopOnPackagesLoadedListener implements PackageHandler.OnPackagesLoadedListener {
        @Override
        public void onPackagesLoaded() {
            ArrayList<Item> tempItems = new ArrayList<Item>();
            ArrayList<Item> deletedReplaceableItems = new ArrayList<Item>();

            // Widening the page range first keeps items on pages beyond the stored range from
            // being treated as out of bounds by compressItemsIfNeeded.
            boolean needsStore = syncPreferences();

            // Checked before compressItemsIfNeeded runs, because that method clears this flag.
            if (mUpgradePreferences.shouldCompressDesktopItems()) {
                needsStore |= removeStageItemsFromDesktop(deletedReplaceableItems);
            }

            needsStore |= compressItemsIfNeeded(deletedReplaceableItems);
            // Both calls run because of the non-short-circuit |; the range is then widened again
            // to cover any page the sync left items on.
            needsStore |= syncItems(tempItems) | removeDuplicateWidgets(tempItems);
            needsStore |= syncPreferences();

            // Items touched by the sync are checked for replacements in the background.
            if (!tempItems.isEmpty()) {
                replaceItemsIfNeededAsync(tempItems);
            }

            if (!deletedReplaceableItems.isEmpty()) {
                // The removal rule here only takes items off deletedReplaceableItems; what remains
                // is added to tempItems for the storage write and then destroyed through the item
                // creator on a separate thread.
                SyncHelper.sync(new RemoveSyncable() {
                    @Override
                    public boolean removeDuringSync(Item item) {
                        return deletedReplaceableItems.remove(item);
                    }
                }, null, deletedReplaceableItems, mPackageHandler, mFolderManager, tempItems);
                tempItems.addAll(deletedReplaceableItems);

                // Now they are just items that needs to be cleaned up properly
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Item item : deletedReplaceableItems) {
                            mItemCreator.destroyItem(item);
                        }
                    }
                }).start();

            }

            // Resources must be restored.
            if (mResourceHandler != null) {
                // The resource callback is registered and all resources are loaded only now, after
                // the item set is final.
                mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                        mMainThreadHandler);
                loadAllResources();
            }

            // Tip items are registered with the tip manager under their tip id.
            for (Item item : mItems) {
                if (item instanceof TipItem) {
                    TipItem tipItem = (TipItem) item;
                    mTipManager.registerTipItem(tipItem.getTipId(), tipItem);
                }
            }
            // The model is marked loaded only after items are synced and resources requested, and
            // the folder listener is added afterwards.
            setModelLoaded();

            mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

            notifyOnModelChanged();

            // All changes from this load, including removed items, go out in one write.
            if (needsStore) {
                writeModelToStorage(tempItems);
            }
        }

    }

    private void notifyWidgetUpdateStarted() {
        for (UpdateAppWidgetIdsListener listener : mUpdateWidgetIdsListeners) {
            listener.onUpdateWidgetIdsStarted();
        }
    }

    private List<Item> mapOldWidgetsToNewWidgets(int[] oldIds,
            int[] newIds, ArrayList<WidgetItem> widgets) {

        // An old item is replaced only when the new id belongs to the same provider;
        // AppWidgetManager.getAppWidgetInfo returns null for an id with no bound widget, which
        // fails the provider check. newIds must be at least as long as oldIds. The old items are
        // returned for the storage write.
        List<Item> tempItems = new ArrayList<Item>();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);

        // For each remapped widget of the same provider, replace the old item with a copy
        // using the new id and collect the old item.
        for (int i = 0; i < oldIds.length; i++) {
            int oldId = oldIds[i];
            int newId = newIds[i];
            WidgetItem oldWidget = findWidgetById(widgets, oldId);
            if (oldWidget != null
                    && widgetProvidersAreEqual(oldWidget, widgetManager.getAppWidgetInfo(newId))) {
                WidgetItem newWidget = recreateWidgetWithNewId(oldWidget, newId);
                // Dropping the old item from the working list keeps it from matching a second old
                // id.
                widgets.remove(oldWidget);
                removeItem(oldWidget);
                tempItems.add(oldWidget);
                addItem(newWidget);
            }
        }
        return tempItems;
    }

    private WidgetItem recreateWidgetWithNewId(WidgetItem oldWidget, int newId) {
        // The copy keeps package, class, user, page view name and location, changing only the
        // widget id.
        WidgetItem newWidget = new WidgetItem(newId, oldWidget.getPackageName(),
                oldWidget.getClassName(), oldWidget.getUser());
        newWidget.setLocation(ItemLocation.copy(oldWidget.getLocation()));
        newWidget.setPageViewName(oldWidget.getPageViewName());
        return newWidget;
    }

    private WidgetItem findWidgetById(List<WidgetItem> widgets, int id) {
        for (WidgetItem item : widgets) {
            if (item.getAppWidgetId() == id) {
                return item;
            }
        }
        return null;
    }

    private boolean widgetProvidersAreEqual(WidgetItem oldWidget, AppWidgetProviderInfo info) {
        // A null provider info never matches.
        return info != null && (oldWidget.getPackageName().equals(info.provider.getPackageName()) &&
                oldWidget.getClassName().equals(info.provider.getClassName()));
    }

    public static boolean writeShortcutToStorage(ShortcutItem item, boolean forceAdd, Storage storage,
            Context context, final Grid grid, final Handler mainThreadHandler,
            String pageViewName) {

        // Works on storage directly, without a model instance; the page view name decides which
        // preferences are read and whether the automatic desktop rules apply.
        boolean isAutomaticDesktop = "desktop_automatic".equals(pageViewName);
        List<Item> pageViewItems = storage.getPageViewItems(pageViewName);
        // An existing shortcut with the same intent, or an activity item with the same action,
        // component and categories, counts as a duplicate.
        Item existingItem = findShortcutDuplicate(item, pageViewItems);
        // On the automatic desktop, an activity shortcut with no matching activity item is also
        // checked against the package's launcher activities; a shared component means the shortcut
        // counts as already present. Elsewhere only an activity-item duplicate counts.
        boolean activityShortcutExists = isAutomaticDesktop && !(existingItem instanceof ActivityItem) && item.isActivityShortcut()
                ? containsActivityDuplicate(item,
                HomeApplication.getPackageHandler(context)
                        .getLauncherActivityInfo(item.getPackageName(), item.getUser()))
                : existingItem instanceof ActivityItem;
        boolean result = false;

        // On the automatic desktop, an already present activity shortcut is reported as success
        // with no storage write and no message.
        final boolean isShortcutAvailableAlready = isAutomaticDesktop && activityShortcutExists;
        // forceAdd writes the shortcut even when a duplicate exists.
        if (!isShortcutAvailableAlready && (forceAdd || existingItem == null)) {
            DesktopPreferenceManager config;
            if (isAutomaticDesktop) {
                config = new AutomaticDesktopPreferenceManager(context);
            } else {
                config = new ManualDesktopPreferenceManager(context);
            }
            config.read();
            final int colSpan = 1;
            final int rowSpan = 1;
            // A 1x1 location is searched over all pages starting from the home page, using the
            // preferences just read.
            ItemLocation location = SearchUtil.getFirstVacantLocation(colSpan, rowSpan,
                    pageViewItems, config.getHomePageId(), getPages(config), grid);

            String itemLabel = null;
            // When no cell is free, nothing is written and the desktop-full message is shown.
            if (location != null) {
                item.setLocation(location);
                item.setPageViewName(pageViewName);
                itemLabel = item.getLabel();
                List<Item> items = new ArrayList<Item>(1);
                items.add(item);
                storage.insertPageViewItems(pageViewName, items);
                result = true;

            }
            displayShortCutAddedMessage(result, mainThreadHandler, context, itemLabel);
        } else {
            // A duplicate without forceAdd returns false and shows the already-exists message
            // through the main-thread handler.
            if (!isShortcutAvailableAlready) {
                result = false;
                mainThreadHandler.post(new Runnable() {
                    public void run() {
                        String toastText = context.getString(R.string.home_shortcut_already_exists_txt, item.getLabel());
                        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                result = true;
            }
        }

        return result;
    }

    private static void displayShortCutAddedMessage(final boolean shortcutAdded,
            final Handler mainThreadHandler, final Context context, final String shortcutLabel) {
        // Both messages are posted through the main-thread handler, so the caller's thread does
        // not matter.
        if (shortcutAdded) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String desktopAddedString =
                            context.getString(R.string.home_shortcut_created_txt, shortcutLabel);
                    Toast.makeText(context, desktopAddedString, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.home_error_desktop_full_txt,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static Item findShortcutDuplicate(ShortcutItem item, List<Item> items) {
        // A null item or intent means no duplicate.
        if (item == null || item.getIntent() == null) {
            return null;
        }
        for (Item unknownItem : items) {
            if (unknownItem instanceof ShortcutItem) {
                ShortcutItem addedItemToDesktop = (ShortcutItem) unknownItem;
                if (addedItemToDesktop.hasSameIntent(item)) {
                    return unknownItem;
                }
            }
            if (unknownItem instanceof ActivityItem) {
                Intent intent = unknownItem.getIntent();
                Intent otherIntent = item.getIntent();
                // An activity item matches only a shortcut whose intent has no extras.
                if (intent != null && otherIntent.getExtras() == null &&
                        Utils.equals(intent.getAction(), otherIntent.getAction()) &&
                        Utils.equals(intent.getComponent(), otherIntent.getComponent()) &&
                        Utils.equals(intent.getCategories(), otherIntent.getCategories())) {
                    return unknownItem;
                }
            }
        }
        return null;
    }

    /**
     * Convenience method for checking whether a list of application info contains
     * an item which matches the desired shortcut item.
     */
    private static boolean containsActivityDuplicate(
            ShortcutItem item, List<LauncherActivityInfo> apps) {
        // Matches any launcher activity whose component equals the shortcut intent's component.
        Intent intent = item.getIntent();
        for (LauncherActivityInfo app : apps) {
            ComponentName appComponentName = app.getComponentName();
            if (appComponentName != null) {
                if (appComponentName.equals(intent.getComponent())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean removeDuplicateWidgets(Collection<Item> modifiedItems) {
        ArrayList<WidgetItem> widgetItems = new ArrayList<WidgetItem>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                widgetItems.add((WidgetItem) item);
            }
        }
        boolean itemsChanged = false;
        // The first widget with a given id is kept; later ones with the same id are removed
        // through mRemoveSyncable and reported. With ids 7, 9, 7 the third item is removed. A
        // duplicate the rule keeps is not reported.
        List<Integer> validWidgetIds = new ArrayList<Integer>();
        for (WidgetItem item : widgetItems) {
            int appWidgetId = item.getAppWidgetId();
            if (!validWidgetIds.contains(appWidgetId)) {
                // Appwidget is used only once, it's valid.
                validWidgetIds.add(appWidgetId);
            } else if (mRemoveSyncable.removeDuringSync(item)) {
                // Widget is duplicate and we're allowed to remove it.
                itemsChanged = true;
                modifiedItems.add(item);
            }
        }

        return itemsChanged;
    }

    private DesktopReplacementManager createReplacementManager(Context context, PackageHandler packageHandler) {
        DesktopReplacementManager replacementManager = null;

        final HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();

        final HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();

        // Without both widget managers, no replacement manager is made and null is returned.
        if (appWidgetManager != null && advWidgetManager != null) {
            DesktopReplacementsXmlParser parser = new DesktopReplacementsXmlParser(context);

            replacementManager = new DesktopReplacementManager(context,
                    packageHandler, parser, appWidgetManager, advWidgetManager,
                    this);
        }

        return replacementManager;
    }

    public void warmUpWidgets() {
        // Refreshes widgets whose host view was last updated for a different orientation than the
        // current one; an undefined update orientation is left alone. Nothing happens without a
        // resource handler.
        final int orientation = mContext.getResources().getConfiguration().orientation;
        if (mResourceHandler == null) {
            return;
        }
        for (Item item : mItems) {
            if (!(item instanceof WidgetItem) && !(item instanceof AdvWidgetItem)) {
                continue;
            }
            ResourceItem resourceItem = mResourceHandler.getResource(item);
            if (!(resourceItem instanceof AppWidgetResource)) {
                continue;
            }
            AppWidget widget = ((AppWidgetResource) resourceItem).getWidget();
            if (widget == null) {
                continue;
            }
            HomeAppWidgetHostView hostView =
                    (HomeAppWidgetHostView) widget.getAppWidgetHostView();
            if (hostView != null && hostView.getUpdateOrientation() != Configuration.ORIENTATION_UNDEFINED
                    && hostView.getUpdateOrientation() != orientation) {
                mResourceHandler.updateResources(item);
            }
        }
    }

    /**
     * Notified by updateAppWidgetIds before any remapped items are synced and stored.
     */
    public interface UpdateAppWidgetIdsListener {
        void onUpdateWidgetIdsStarted();
    }

    private class DesktopOnShortcutEventListener implements ShortcutManager.OnShortcutEventListener {
        @Override
        public void onShortcutAdded(ShortcutItem item) {
            // Only notifies listeners; no storage write is made here. Both desktop models listen,
            // and only the one the shortcut was stored for takes it.
            if (getPageViewName().equals(item.getPageViewName()) && addItem(item)) {
                notifyOnModelChanged();
            }
        }
    }

}
