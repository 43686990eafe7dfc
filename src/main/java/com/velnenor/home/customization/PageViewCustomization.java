package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for handling of customization in a PageView.
 */
public abstract class PageViewCustomization extends CustomizationBase {

    /**
     * Folder contents keyed by folder key. A key's list exists only after addFolder has run for
     * it, so folder entries in the customization must come after their folder or they are dropped.
     */
    protected final Map<String, List<Item>> mFolderItems = new HashMap<String, List<Item>>();

    private final FolderManager mFolderManager;

    protected final PackageHandler mPackageHandler;

    private final String[] mFolderLocalizedNames;

    private final String[] mCategories;

    /**
     * Instantiates a new PageView customization
     *
     * @param context The context.
     * @param packageHandler handler for package information
     * @param folderManager The FolderManager.
     */
    public PageViewCustomization(Context context, PackageHandler packageHandler, FolderManager folderManager) {
        super(context);
        // Both arrays are read once here and passed together to CustomizationUtils.getFolderName
        // to turn a category into a default folder name.
        Resources res = context.getResources();
        mPackageHandler = packageHandler;
        mFolderManager = folderManager;
        mCategories = res.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = res.getStringArray(R.array.home_folder_name_default_txt);
    }

    /**
     *
     * Adds an internal function to the page view.
     *
     * @param pane Pane page number.
     * @param position position within the pane.
     * @param x Column of where the function should be located.
     * @param y Row of where the function should be located.
     * @param type The function type.
     * @param context Context used for creating the InternalFunctionItem.
     * @return true if succeeded, false otherwise.
     */
    private boolean addInternalFunction(int pane, int position, int x,
            int y, String type, Context context) {
        // A null item is reported as failure without calling addItem, so no overlapping item is
        // removed for it.
        InternalFunctionItem info = CustomizationUtils.createInternalFunctionItem(getPageViewName(), pane, position,
                x, y, type, context);
        return info != null ? addItem(info) : false;
    }

    /**
     * Add an ActivityItem to the page view or to a folder.
     *
     * @param pane Pane page number.
     * @param position position within the pane.
     * @param x column of where the activity should be located.
     * @param y row of where the activity should be located.
     * @param folderKey key to the folder in which this item is located, if
     *            null, it will be added into the page view, otherwise into the
     *            folder.
     * @param className name of the activity item.
     * @param packageName name of the application item.
     *
     * @return false if the specified folder is unknown, true otherwise.
     */
    protected boolean addActivity(int pane, int position, int x, int y, String folderKey,
            String className, String packageName) {
        // The ActivityItem constructor throws IllegalArgumentException if either name is null, so
        // callers must pass both.
        ActivityItem info = new ActivityItem(packageName, className);
        ItemLocation location = new ItemLocation(pane, position, x, y, 1, 1);
        info.setLocation(location);

        // Folder entries skip isWithinBounds and removeOverlappingItems; their positions are
        // renumbered in storeData anyway.
        if (folderKey != null) {
            info.setPageViewName("folder");
            List<Item> folderItems = mFolderItems.get(folderKey);
            if (folderItems != null) {
                folderItems.add(info);
            } else {
                return false;
            }
        } else {
            info.setPageViewName(getPageViewName());
            addItem(info);
        }
        return true;
    }

    /**
     * Add a FolderItem to the page view.
     *
     * @param pane Pane page number.
     * @param folderKey key of the folder in the folder list, also used as its custom id.
     * @param name folder name.
     * @param category folder category.
     * @return always true.
     */
    protected boolean addFolder(int pane, int position, int x, int y, String folderKey,
            String name, String category) {
        // The folder key is stored as the folder's custom id, which is what storeData and
        // removeFolder later match on.
        ItemLocation location = new ItemLocation(pane, position, x, y, 1, 1);
        FolderItem info = new FolderItem(name, folderKey);
        info.setLocation(location);
        info.setPageViewName(getPageViewName());
        // Adding a folder with an existing key replaces its list, dropping any entries already
        // placed in it.
        mFolderItems.put(folderKey, new ArrayList<Item>());
        // The folder list is registered even if addItem rejects the folder; storeData then skips
        // that list because no FolderItem in the page view carries its key.
        addItem(info);
        return true;
    }

    protected abstract boolean onAddItem(Item item);

    /**
     * Adds the item if the location is valid and handles the case when it
     * overlaps with an existing item by removing the existing item.
     */
    protected boolean addItem(Item item) {
        // The bounds check runs first so that an out-of-bounds item never evicts an existing one.
        boolean success = false;
        if (isWithinBounds(item.getLocation())) {
            removeOverlappingItems(item);
            success = onAddItem(item);
        }
        if (!success) {
            Log.w("Customization", "addItem failed for " + getPageViewName() + ": " + item);
        }
        return success;
    }

    /**
     * Checks if the specified location is within the bounds of this page view.
     *
     * @param location The location to check.
     * @return <code>true</code> if the location is within bounds,
     *         <code>false</code> otherwise.
     */
    protected abstract boolean isWithinBounds(ItemLocation location);

    /**
     * Removes potential overlapping items.
     *
     * @param newItem The item that is about to be added.
     */
    protected abstract void removeOverlappingItems(Item newItem);

    /**
     * Adds the shortcut.
     *
     * @param name the shortcut name.
     * @param uriStr the uri for the shortcut.
     * @param iconPackageName icon package name
     * @param iconResourceName icon resource name
     * @param iconFileName icon filename
     * @param pane page number.
     * @param ordering position within the page.
     * @param x column of the shortcut.
     * @param y row of the shortcut.
     * @param folderKey key of the folder in the folder list, or null.
     * @return true if added
     */
    protected boolean addShortcut(String name, String uriStr, String iconPackageName,
            String iconResourceName, String iconFileName, int pane, int ordering, int x, int y,
            String folderKey) {
        // A null item or an unknown folder key returns false; a page view shortcut returns the
        // result of addItem.
        ShortcutItem info = createShortcutItem(name, uriStr, iconPackageName, iconResourceName,
                iconFileName, pane, ordering, x, y, folderKey);
        if (info != null) {
            if (folderKey != null) {
                List<Item> folderItems = mFolderItems.get(folderKey);
                if (folderItems != null) {
                    folderItems.add(info);
                    return true;
                }
            } else {
                return addItem(info);
            }
        }
        return false;
    }

    /**
     * Removes the registered shortcut.
     *
     * @param name shortcut name.
     * @param uri shortcut uri.
     * @param folderKey key of the folder in the folder list, or null.
     * @return true if shortcut was found.
     */
    protected boolean removeShortcut(String name, String uri, String folderKey) {
        // The probe item is found by indexOf, so matching depends on the shortcut item's equals,
        // not on its location.
        ShortcutItem info = createShortcutItem(name, uri);
        if (info != null) {
            if (folderKey != null) {
                List<Item> folderItems = mFolderItems.get(folderKey);
                if (folderItems != null) {
                    int index = folderItems.indexOf(info);
                    if (index >= 0) {
                        return folderItems.remove(folderItems.get(index));
                    }
                }
            } else {
                List<Item> items = getItems();
                int i = items.indexOf(info);
                if (i >= 0) {
                    return removeItem(items.get(i));
                }
            }
        }
        return false;
    }

    /**
     * Folder shortcuts get the page view name "folder", the same as folder activities in
     * addActivity.
     */
    private ShortcutItem createShortcutItem(String name, String uriStr,
            String iconPackageName, String iconResourceName, String iconFileName,
            int pane, int position, int x, int y, String folderKey) {
        String pageViewName;
        if (folderKey != null) {
            pageViewName = "folder";
        } else {
            pageViewName = getPageViewName();
        }
        return CustomizationUtils.createShortcutItem(pageViewName, name, uriStr, iconPackageName,
                pane, position, x, y, iconResourceName, iconFileName);
    }

    private ShortcutItem createShortcutItem(String name, String uriStr) {
        return CustomizationUtils.createShortcutItem(getPageViewName(), name, uriStr);
    }

    /**
     * Removes the FolderItem from this page view and corresponding items map if
     * present.
     */
    protected boolean removeFolder(String folderKey) {
        // The map lookup is an exact key match, while the page view search below ignores case.
        // Only the first matching folder is removed.
        List<Item> folderContent = mFolderItems.remove(folderKey);
        if (folderContent != null) {
            folderContent.clear();
        }

        FolderItem info = null;
        for (Item item : getItems()) {
            if (item != null && item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)item;
                if (folderKey.equalsIgnoreCase(folderItem.getCustId())) {
                    info = folderItem;
                    break;
                }
            }
        }

        if (info != null) {
            return removeItem(info);
        }
        return false;
    }

    /**
     * Removes an ActivityItem from pane or folder.
     *
     * @param className name of the activity item.
     * @param packageName name of the application item.
     * @return true if successful.
     */
    protected boolean removeActivityItem(String className, String packageName) {
        // |= instead of || so the folders are searched even after the page view removal succeeds.
        // ActivityItem equality ignores location, so any placement matches.
        boolean removed = false;
        ActivityItem info = new ActivityItem(packageName, className);
        removed |= removeItem(info);
        removed |= removeItemFromFolders(info);
        return removed;
    }

    /**
     * Removes an ActivityItem from a pane or folder.
     *
     * @param className name of the activity item.
     * @param packageName name of the application item.
     * @param folderKey the key to the containing folder.
     * @return true if successful.
     */
    protected boolean removeActivityItem(String className, String packageName, String folderKey) {
        // With a folder key only that folder is searched. An unknown key returns false.
        boolean removed = false;
        if (folderKey != null) {
            List<Item> folderItems = mFolderItems.get(folderKey);
            if (folderItems != null) {
                removed = folderItems.remove(new ActivityItem(packageName, className));
            }
        } else {
            ActivityItem info = new ActivityItem(packageName, className);
            removed = removeItem(info);
        }
        return removed;
    }

    /**
     * Removes the item from the page view by calling onRemoveItem.
     *
     * @param item The item to remove.
     * @return <code>true</code> if the item was removed, <code>false</code> if
     *         the item was not found.
     */
    protected boolean removeItem(Item item) {
        return onRemoveItem(item);
    }

    /**
     * Called in removeItem to perform subclass specific removal.
     *
     * @param item The item to notify.
     * @return <code>true</code> if an item was found and removed,
     *         <code>false</code> otherwise.
     */
    protected abstract boolean onRemoveItem(Item item);

    /**
     * Removes all items matching the specified item from all folders.
     *
     * @param item The item of which matching items should be removed.
     * @return <code>true</code> if something was removed, otherwise
     *         <code>false</code>.
     */
    protected boolean removeItemFromFolders(Item item) {
        // In each folder, List.remove drops only the first element equal to the item.
        boolean removed = false;
        for (String folderKey : mFolderItems.keySet()) {
            List<Item> folderItems = mFolderItems.get(folderKey);
            if (folderItems != null) {
                removed |= folderItems.remove(item);
            }
        }
        return removed;
    }

    /**
     * Gets a list of items in the page view.
     *
     * @return The items.
     */
    protected abstract List<Item> getItems();

    /**
     * Gets the name of the page view.
     *
     * @return The name.
     */
    protected abstract String getPageViewName();

    /**
     * Returns false only for unsupported groups. A supported group returns true even when its add
     * or remove had no effect. Groups not listed in the switch go to handleKey.
     */
    @Override
    protected final boolean handleSettingsGroup(String groupType, String groupId,
            HashMap<String, String> attributes) {
        if (!supportsGroup(groupType)) {
            return false;
        }

        String packageName;
        String className;
        String folderKey;
        String category;
        String customId;
        String folderName;
        String label;
        String type;
        int pane;
        int position;
        int x;
        int y;

        switch (groupType) {

        case "activities":
            className = attributes.get("name");
            packageName = attributes.get("package-name");
            className = CustomizationUtils.getQualifiedName(className, packageName);
            folderKey = attributes.get("folder");

            // Missing or unparsable values fall back to pane 0, position -1, column 0, row 0.
            pane = StringUtil.parseInt(attributes.get("pane"), 0);
            position = StringUtil.parseInt(attributes.get("position"), -1);
            x = StringUtil.parseInt(attributes.get("x"), 0);
            y = StringUtil.parseInt(attributes.get("y"), 0);
            // The qualified class name is used for the install check, so a short name given with a
            // package is resolved first.
            if (mPackageHandler.isActivityInstalled(packageName, className, Process.myUserHandle())) {
                addActivity(pane, position, x, y, folderKey, className, packageName);
            } else {
                String target = mPackageHandler.getTargetActivityName(className, packageName);
                // The component may forward to another activity; add that one instead
                if (target != null) {
                    addActivity(pane, position, x, y, folderKey, target, packageName);
                // Special case: STK
                } else if (className != null && packageName != null && packageName.equals("com.android.stk")) {
                    addActivity(pane, position, x, y, folderKey, className, packageName);
                }
            }
            break;
        case "internal-functions":
            type = attributes.get("type");
            pane = StringUtil.parseInt(attributes.get("pane"), 0);
            position = StringUtil.parseInt(attributes.get("position"), -1);
            x = StringUtil.parseInt(attributes.get("x"), 0);
            y = StringUtil.parseInt(attributes.get("y"), 0);
            addInternalFunction(pane, position, x, y, type, mContext);
            break;
        case "remove-activities":
            className = attributes.get("name");
            packageName = attributes.get("package-name");
            className = CustomizationUtils.getQualifiedName(className, packageName);
            folderKey = attributes.get("folder");
            if (!removeActivityItem(className, packageName, folderKey)) {
                String target = mPackageHandler.getTargetActivityName(className, packageName);
                if (target != null) {
                    removeActivityItem(target, packageName, folderKey);
                }
            }
            break;
        case "shortcuts":
            String iconPackageName;
            String iconResourceName;
            String iconFileName;
            label = attributes.get("name");
            String uri = attributes.get("uri");
            iconPackageName = attributes.get("icon-package-name");
            iconResourceName = attributes.get("icon-resource-name");
            iconFileName = attributes.get("icon-filename");
            folderKey = attributes.get("folder");

            pane = StringUtil.parseInt(attributes.get("pane"), 0);
            position = StringUtil.parseInt(attributes.get("position"), -1);
            x = StringUtil.parseInt(attributes.get("x"), 0);
            y = StringUtil.parseInt(attributes.get("y"), 0);
            addShortcut(label, uri, iconPackageName, iconResourceName, iconFileName,
                    pane, position, x, y, folderKey);
            break;
        case "remove-shortcuts":
            label = attributes.get("name");
            String uriStr = attributes.get("uri");
            folderKey = attributes.get("folder");
            removeShortcut(label, uriStr, folderKey);
            break;
        case "folders":
            folderName = attributes.get("name");

            category = attributes.get("category");
            customId = attributes.get("id");

            pane = StringUtil.parseInt(attributes.get("pane"), 0);
            position = StringUtil.parseInt(attributes.get("position"), -1);
            x = StringUtil.parseInt(attributes.get("x"), 0);
            y = StringUtil.parseInt(attributes.get("y"), 0);

            // With no explicit name, the folder's default name comes from its category.
            if (folderName == null) {
                folderName = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames, category);
            }
            // The custom id takes precedence as the key; without one the name is the key.
            // remove-folders uses the same fallback, so a folder added by name can be removed by
            // name.
            addFolder(pane, position, x, y, customId != null ? customId : folderName,
                    folderName, category);
            break;
        case "remove-folders":
            folderName = attributes.get("name");
            customId = attributes.get("id");
            folderKey = customId == null ? folderName : customId;
            removeFolder(folderKey);
            break;
        default:
            return handleKey(groupType, attributes);
        }
        return true;
    }

    /**
     * Stores all the items, call {@link #store()} once done.
     */
    @Override
    public final void storeData() {
        // Only folders still present in the page view with at least one entry are inserted. Lists
        // whose FolderItem was evicted or rejected are not stored.
        List<Item> items = getItems();
        if (items != null) {
            for (Item item : items) {
                if (item != null && item instanceof FolderItem) {
                    FolderItem folderInfo = (FolderItem)item;
                    List<Item> folderItems = mFolderItems.get(folderInfo.getCustId());
                    if (folderItems != null && folderItems.size() > 0) {

                        // Provide correct ordering of the folder items before
                        // inserting.
                        int ordering = 0;
                        // Positions from the customization are discarded and replaced by list
                        // order. For example, three entries with positions 5, -1 and 2 become 0, 1
                        // and 2.
                        for (Item folderItem : folderItems) {
                            folderItem.getLocation().position = ordering++;
                        }

                        mFolderManager.insertFolder(folderInfo, folderItems, true);
                    }
                }
            }
            // store() is skipped entirely when getItems returns null.
            store();
        }
    }

    /**
     * Store the data for the page view. Called once all items have been handled
     * (see {@link #storeData()}).
     */
    protected abstract void store();
}
