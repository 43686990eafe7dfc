/*
 * Copies, creates and releases home-screen items of the activity, shortcut, widget,
 * advanced-widget, folder and internal-function kinds. `createItem` and `createItemsSync` work
 * synchronously, dispatching on the runtime type to one private `create*` helper per kind. The
 * listener-based methods (`create`, `copy`, `createFolder`, `addItemToFolder`) instead deliver
 * their outcome through `ResultListener`, always posted onto the `Handler` the caller supplies.
 * Some of that work happens on a new background thread, and some in shortcut or widget manager
 * callbacks that arrive on `mMainThreadHandler`. Folder contents are persisted through the shared
 * `FolderManager`, and `destroyItem` releases widget ids and cached folders.
 */
package com.velnenor.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Creates, copies and destroys items. Operations that may take some time report back through
 * the {@link ItemCreator.ResultListener} callback once they are complete. The callback is
 * provided with the newly created item.
 */
public class ItemCreatorImpl implements ItemCreator {

    /**
     * Used to read string resources and to check whether a stored app widget id is still valid.
     */
    private final Context mContext;

    private final ShortcutManager mShortcutManager;

    private final FolderManager mFolderManager;

    /**
     * Label given to every folder built by createFolder, resolved once at construction.
     */
    private final String mDefaultFolderLabel;

    /**
     * Handed to the shortcut and widget managers as the thread for their callbacks; results from
     * those callbacks are then re-posted to the caller's own handler.
     */
    private final Handler mMainThreadHandler;

    /**
     * Set on the first createFolder run so that the folder manager's temporary folder is cleared
     * at most once per instance, before the first temporary folder is inserted.
     */
    private boolean mHasCleanupTempStorage = false;

    /**
     * @param context the context of the application
     * @param shortcutManager the shortcut manager to serve requests to create shortcuts to support
     * @param folderManager the folder manager that maintains cached information about folders
     */
    public ItemCreatorImpl(final Context context, final Handler uiThreadHandler,
            final ShortcutManager shortcutManager, final FolderManager folderManager) {
        mContext = context;
        mMainThreadHandler = uiThreadHandler;
        mShortcutManager = shortcutManager;
        mFolderManager = folderManager;

        // Takes the first entry of the default-name array, or an empty label when the array has no
        // entries.
        String[] predefinedNames =
                mContext.getResources().getStringArray(R.array.home_folder_name_default_txt);
        mDefaultFolderLabel = predefinedNames.length > 0 ? predefinedNames[0] : "";
    }

    /**
     * The ActivityItem needs no data fetching and can be created synchronously.
     *
     * @param item the given activity item
     * @return a copy of the activity item
     */
    private Item createActivityItem(final ActivityItem item) {
        return new ActivityItem(item);
    }

    /**
     * Returns null when no advanced-widget manager exists; otherwise keeps the source's id, or
     * draws a random UUID when it has none, so the copy always carries an id.
     */
    private Item createAdvWidgetItem(final AdvWidgetItem item) {
        Item createdItem = null;
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            UUID id = item.getId();
            if (id == null) {
                id = UUID.randomUUID();
            }
            AdvWidgetItem advWidgetItem = new AdvWidgetItem(item.getPackageName(),
                    item.getClassName(), id, item.getCustomization());
            advWidgetItem.setLocation(ItemLocation.copy(item.getLocation()));
            advWidgetItem.setPageViewName(item.getPageViewName());
            createdItem = advWidgetItem;
        }
        return createdItem;
    }

    /**
     * Besides copying, this registers the folder with the folder manager together with the
     * source's temporary items, so the new folder's contents are stored when it is created.
     */
    private Item createFolderItem(final FolderItem item) {
        FolderItem folderItem = new FolderItem(item);
        mFolderManager.insertFolder(folderItem, item.getTemporaryItems());
        return folderItem;
    }

    private Item createInternalFunctionItem(final InternalFunctionItem item) {
        return new InternalFunctionItem(item);
    }

    private Item createShortcutItem(final ShortcutItem item) {
        return new ShortcutItem(item);
    }

    /**
     * Reuses the source's app widget id only if the manager still accepts it as valid; otherwise
     * it registers a new id synchronously. Returns null when there is no manager or when the
     * resulting id is 0.
     */
    private Item createWidgetItem(final WidgetItem item) {
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager == null) {
            return null;
        }
        WidgetItem createdItem = null;
        int appWidgetId = item.getAppWidgetId();
        String packageName = item.getPackageName();
        String className = item.getClassName();
        UserHandle user = item.getUser();
        if (!HomeAppWidgetManager.isValidAppWidget(mContext, item)) {
            appWidgetId = manager.registerAppWidgetIdSync(packageName, className, user);
        }
        // An id of 0 marks a failed registration, so no widget item is produced and the caller
        // sees null.
        if (appWidgetId != 0) {
            WidgetItem widgetItem = new WidgetItem(appWidgetId, packageName, className, user);
            widgetItem.setLocation(ItemLocation.copy(item.getLocation()));
            widgetItem.setPageViewName(item.getPageViewName());
            createdItem = widgetItem;
        }
        return createdItem;
    }

    /**
     * Drops the folder's cached data from the folder manager.
     */
    private void destroyFolderItem(final FolderItem item) {
        mFolderManager.removeCachedFolder(item);
    }

    /**
     * Frees the widget's app widget id through the manager; nothing happens when no manager is
     * available.
     */
    private void destroyWidgetItem(final WidgetItem item) {
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager == null) {
            return;
        }
        int appWidgetId = item.getAppWidgetId();
        manager.deleteAppWidgetId(appWidgetId);
    }

    /**
     * Posts the failure instead of calling the listener directly, so onFailure runs on the
     * handler's thread whatever thread detected the error.
     */
    private void notifyFailure(final Handler handler, final ResultListener listener,
            final int errorResourceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(errorResourceId);
            }
        });
    }

    /**
     * Posts the result to the handler, so onResult always runs on the caller-chosen thread, even
     * when the item was built synchronously.
     */
    private void notifyListener(final Handler handler, final ResultListener listener,
            final Item newItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(newItem);
            }
        });
    }

    /**
     * Accepts only a folder target with an activity or shortcut to add; anything else returns
     * false and no callback follows. The added item is copied and stored on a new thread, and the
     * listener then receives the folder itself, not the copy.
     */
    @Override
    public boolean addItemToFolder(final Item item, final Item addedItem,
            final ItemCreator.ResultListener listener, final Handler handler) {
        if (item instanceof FolderItem && (addedItem instanceof ActivityItem
                || addedItem instanceof ShortcutItem)) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    FolderItem folderItem = (FolderItem) item;
                    Item saveItem = null;
                    if (addedItem instanceof ActivityItem) {
                        saveItem = new ActivityItem((ActivityItem) addedItem);
                    } else {
                        saveItem = new ShortcutItem((ShortcutItem) addedItem);
                    }
                    if (saveItem != null) {
                        mFolderManager.addItem(folderItem, saveItem);
                    }
                    // Reports the target folder, so callers refresh that folder rather than place
                    // the added entry.
                    notifyListener(handler, listener, item);
                }
            });
            thread.start();
            return true;
        }
        return false;
    }

    /**
     * Activity and internal-function items are copied at once but still delivered through the
     * handler. Shortcut and folder copies run on a new thread. Other types, such as widgets,
     * return false and never call the listener.
     */
    @Override
    public boolean copy(final Item item, final ResultListener listener, final Handler handler) {
        boolean result = false;
        if (item instanceof ActivityItem) {
            Item createdItem = new ActivityItem((ActivityItem) item);
            notifyListener(handler, listener, createdItem);
            result = true;
        } else if (item instanceof ShortcutItem) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    ShortcutItem original = (ShortcutItem) item;
                    ShortcutItem saved = new ShortcutItem(original);
                    notifyListener(handler, listener, saved);
                }
            });
            thread.start();
            result = true;
        } else if (item instanceof FolderItem) {
            final FolderItem folderItem = (FolderItem) item;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Deep-copies the folder's children as read from the folder manager. Entries
                    // that are neither shortcuts nor activities are dropped from the copy.
                    List<Item> list = new ArrayList<Item>();
                    for (Item sourceItem : mFolderManager.getFolderItems(folderItem)) {
                        Item newItem = null;
                        if (sourceItem instanceof ShortcutItem) {
                            newItem = new ShortcutItem((ShortcutItem) sourceItem);
                        } else if (sourceItem instanceof ActivityItem) {
                            newItem = new ActivityItem((ActivityItem) sourceItem);
                        }
                        if (newItem != null) {
                            list.add(newItem);
                        }
                    }
                    FolderItem newItem = new FolderItem(folderItem);
                    // The new folder and its copied children are stored before the listener is
                    // told about the folder.
                    mFolderManager.insertFolder(newItem, list);
                    notifyListener(handler, listener, newItem);
                }
            });
            thread.start();
            result = true;
        } else if (item instanceof InternalFunctionItem) {
            InternalFunctionItem functionItem = new InternalFunctionItem((InternalFunctionItem) item);
            notifyListener(handler, listener, functionItem);
            result = true;
        }
        return result;
    }

    /**
     * A null item, listener or handler throws NullPointerException. A true return means the
     * request was accepted and its outcome will reach the listener. A false return (unsupported
     * type, missing widget manager or no user) means no callback will come.
     */
    @Override
    public boolean create(final Item item, final ResultListener listener, final Handler handler) {
        if (item == null || listener == null || handler == null) {
            throw new NullPointerException("Can't create item");
        }

        if (item instanceof ActivityItem) {
            final Item createdItem = new ActivityItem((ActivityItem) item);
            notifyListener(handler, listener, createdItem);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem source = (ShortcutItem) item;
            // The shortcut is produced by launching a create-shortcut intent through the shortcut
            // manager. Its callback turns a null result, or a failure, into a silent failure code
            // of 0.
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.setClassName(source.getPackageName(), source.getLabel());
            mShortcutManager.launchShortcutIntent(intent,
                    new ShortcutManager.OnShortcutCreatedListener() {
                        @Override
                        public void onShortcutCreated(final ShortcutItem shortcutItem) {
                            if (shortcutItem != null) {
                                notifyListener(handler, listener, shortcutItem);
                            } else {
                                notifyFailure(handler, listener, 0);
                            }
                        }

                        @Override
                        public void onShortcutFailed() {
                            notifyFailure(handler, listener, 0);
                        }
                    }, mMainThreadHandler);
        } else if (item instanceof AdvWidgetItem) {
            // The advanced widget is loaded asynchronously under a new random UUID, so the copy
            // never reuses the source's id. The source's customization, location and page view
            // name are carried over.
            final String pkgName = ((AdvWidgetItem) item).getPackageName();
            final String clsName = ((AdvWidgetItem) item).getClassName();

            final HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (manager == null) {
                return false;
            }
            try {
                manager.loadWidgetAsync(pkgName, clsName, UUID.randomUUID(),
                        new HomeAdvWidgetManager.OnLoadListener() {

                            @Override
                            public void onAdvWidgetLoaded(final HomeAdvWidget advWidget) {
                                AdvWidgetItem createdItem = new AdvWidgetItem(
                                        advWidget.getPackageName(), advWidget.getClassName(),
                                        advWidget.getId(), ((AdvWidgetItem) item).getCustomization());
                                createdItem.setLocation(ItemLocation.copy(item.getLocation()));
                                createdItem.setPageViewName(item.getPageViewName());
                                notifyListener(handler, listener, createdItem);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailed(final String packageName,
                                    final String className, final UUID id) {
                                notifyFailure(handler, listener,
                                        R.string.home_error_adding_widget);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailedSilent(final String packageName,
                                    final String className, final UUID id) {
                                notifyFailure(handler, listener, 0);
                            }
                        }, mMainThreadHandler);
            } catch (IllegalArgumentException iae) {
                notifyFailure(handler, listener, R.string.home_error_adding_widget);
                AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA(
                        "AdvWidget", mContext, pkgName, clsName,
                        "Loading advanced widget failed due to ", iae);
            }
        } else if (item instanceof WidgetItem) {
            // Widget creation needs both the app widget manager and a user handle; without either,
            // create returns false.
            HomeAppWidgetManager manager = HomeWidgetManagerFactory
                    .getHomeAppWidgetManagerInstance();
            if (manager == null) {
                return false;
            }
            WidgetItem widget = (WidgetItem) item;
            final String packageName = widget.getPackageName();
            final String className = widget.getClassName();
            final UserHandle user = widget.getUser();

            if (user == null) {
                return false;
            }

            // Registration may finish later on mMainThreadHandler; the registered id becomes the
            // new item's id, and location and page view name are copied from the source.
            manager.registerAppWidgetAsync(packageName, className, user,
                    new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                        @Override
                        public void onAppWidgetRegistered(final ComponentName componentName,
                                final int id) {

                            WidgetItem createdItem = new WidgetItem(id, packageName, className,
                                    user);
                            createdItem.setLocation(ItemLocation.copy(item.getLocation()));
                            createdItem.setPageViewName(item.getPageViewName());
                            notifyListener(handler, listener, createdItem);
                        }

                        @Override
                        public void onAppWidgetRegistrationFailed(final boolean canceled) {
                            // A user cancel is silent (0); any other failure reports the
                            // loading-widget error.
                            int errorRes = canceled ? 0 : R.string.home_error_loading_widget;
                            notifyFailure(handler, listener, errorRes);
                        }
                    }, mMainThreadHandler);
        } else if (item instanceof InternalFunctionItem) {
            final InternalFunctionItem internalFunctionItem =
                    new InternalFunctionItem((InternalFunctionItem) item);
            notifyListener(handler, listener, internalFunctionItem);
        } else {
            return false;
        }
        return true;
    }

    /**
     * On a new thread, builds a folder with the default label, a random UUID string as its id,
     * location (0, 0) and page view name "temp_folder". Shortcut and activity items are copied
     * into slots numbered from 0 in list order, and other types are skipped. For example,
     * [activity, widget, shortcut] puts the activity at 0 and the shortcut at 1. Always returns
     * true.
     */
    @Override
    public boolean createFolder(final List<Item> items, final ResultListener listener,
            final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FolderItem folderItem = new FolderItem(mDefaultFolderLabel,
                        UUID.randomUUID().toString());
                List<Item> list = new ArrayList<Item>();
                int index = 0;

                // Runs before the folder is inserted, so the first temporary folder goes into a
                // cleared temporary store.
                if (!mHasCleanupTempStorage) {
                    mHasCleanupTempStorage = true;
                    mFolderManager.clearTempFolder();
                }

                folderItem.setLocation(new ItemLocation(0, 0));
                folderItem.setPageViewName("temp_folder");
                for (Item sourceItem : items) {
                    Item newItem = null;
                    if (sourceItem instanceof ShortcutItem) {
                        newItem = new ShortcutItem((ShortcutItem) sourceItem);
                    } else if (sourceItem instanceof ActivityItem) {
                        newItem = new ActivityItem((ActivityItem) sourceItem);
                    }
                    if (newItem != null) {
                        newItem.setPageViewName("folder");
                        // The index only advances for kept items, so the slots stay contiguous
                        // after a skipped type.
                        newItem.setLocation(new ItemLocation(0, index));
                        list.add(newItem);
                        index++;
                    }
                }
                mFolderManager.insertFolder(folderItem, list);
                notifyListener(handler, listener, folderItem);
            }
        });
        thread.start();
        return true;
    }

    /**
     * Synchronous counterpart of create, without listeners. TipItem and unknown types throw
     * IllegalArgumentException. A null item also reaches the else branch, where getClass throws
     * NullPointerException.
     */
    @Override
    public Item createItem(final Item item) {
        final Item createdItem;
        if (item instanceof ActivityItem) {
            createdItem = createActivityItem((ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            createdItem = createShortcutItem((ShortcutItem) item);
        } else if (item instanceof WidgetItem) {
            createdItem = createWidgetItem((WidgetItem) item);
        } else if (item instanceof AdvWidgetItem) {
            createdItem = createAdvWidgetItem((AdvWidgetItem) item);
        } else if (item instanceof FolderItem) {
            createdItem = createFolderItem((FolderItem) item);
        } else if (item instanceof InternalFunctionItem) {
            createdItem = createInternalFunctionItem((InternalFunctionItem) item);
        } else {
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }

        return createdItem;
    }

    /**
     * Keeps the input order but omits nulls, which come from a missing widget manager or a failed
     * widget registration. The result can therefore be shorter than the input.
     */
    @Override
    public List<Item> createItemsSync(final List<Item> items) {
        ArrayList<Item> createdItems = new ArrayList<Item>(items.size());
        for (Item item : items) {
            Item createdItem = createItem(item);
            if (createdItem != null) {
                createdItems.add(createdItem);
            }
        }
        return createdItems;
    }

    /**
     * Only widget and folder items hold anything to release. Every other listed type is a no-op,
     * and unlisted types throw IllegalArgumentException.
     */
    @Override
    public void destroyItem(final Item item) {
        if (item instanceof ActivityItem) {
            // Nothing to destroy
        } else if (item instanceof TipItem) {
            // Nothing to destroy
        } else if (item instanceof InternalFunctionItem) {
            // Nothing to destroy
        } else if (item instanceof ShortcutItem) {
            // Nothing to destroy
        } else if (item instanceof WidgetItem) {
            destroyWidgetItem((WidgetItem) item);
        } else if (item instanceof AdvWidgetItem) {
            // Nothing to destroy
        } else if (item instanceof FolderItem) {
            destroyFolderItem((FolderItem) item);
        } else {
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
    }
}
