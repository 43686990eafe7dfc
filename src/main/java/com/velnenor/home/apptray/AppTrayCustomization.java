/*
 * Collects app tray items read from customization XML into a paged cache whose page size is the
 * tray grid's columns times rows, then writes them to storage together with a sort mode. onAddItem
 * either appends an item or inserts it at its stored page and position. addActivity and addFolder
 * call a removal helper for the same activity or folder before handing off to the base class.
 * handleKey turns the app-tray tag's sorting-order attribute into mSortMode. store() first saves
 * the flattened result of getItems() under the "apptray" name and then saves that sort mode.
 */
package com.velnenor.home.apptray;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.PagedList;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customization for the apptray page view.
 */
public class AppTrayCustomization extends PageViewCustomization {

    /**
     * Only these group names make supportsGroup return true.
     */
    private static final String[] SUPPORTED_TAGS = {
        "activities", "app-tray", "folders", "remove-folders"
    };

    /**
     * Items in page order; each page holds columns times rows slots, so a 4 by 5 grid gives 20
     * slots per page.
     */
    private final PagedList<Item> mCache;

    private final int mColSpan;

    private final int mRowSpan;

    private final Storage mStorage;

    /**
     * Stays OWN_ORDER unless an app-tray tag carries a sorting-order attribute; store() persists
     * whatever value it holds.
     */
    private SortMode mSortMode = SortMode.OWN_ORDER;

    /**
     * Creates a new {@code AppTrayCustomization} object.
     *
     * @param context
     *            The surrounding context.
     * @param packageHandler
     *            The {@link PackageHandler} used to find the
     *            {@link android.content.pm.PackageManager PackageManager} to handle installation
     *            status.
     * @param folderManager
     *            A {@link FolderManager} instance used by this customization.
     * @param storage
     *            The Storage instance where settings can be extracted.
     * @param resources
     *                    The {@link ResourceManager} instance to use for reading resources.
     */
    public AppTrayCustomization(
            Context context,
            PackageHandler packageHandler,
            FolderManager folderManager,
            Storage storage,
            ResourceManager resources) {
        super(context, packageHandler, folderManager);

        mColSpan = resources.getInteger(R.integer.apptray_grid_columns);
        mRowSpan = resources.getInteger(R.integer.apptray_grid_rows);

        mStorage = storage;

        mCache = new PagedList<Item>(mColSpan * mRowSpan);
    }

    /**
     * Returns a constant, so onAddItem always appends position-less items to the end of the cache.
     */
    private boolean addNewItemsLast() {
        // Always add new items at the last position
        return true;
    }

    /**
     * Any unrecognised string falls through every branch and yields OWN_ORDER, the same value that
     * "free" gives.
     */
    private SortMode convertSortMode(String sortString) {
        SortMode sortMode = SortMode.OWN_ORDER;
        if ("free".equals(sortString)) {
            sortMode = SortMode.OWN_ORDER;
        } else if ("alpha".equals(sortString)) {
            sortMode = SortMode.ALPHABETICAL;
        } else if ("most-used".equals(sortString)) {
            sortMode = SortMode.MOST_USED;
        } else if ("recent-inst".equals(sortString)) {
            sortMode = SortMode.RECENTLY_INSTALLED;
        } else if ("work".equals(sortString)) {
            sortMode = SortMode.WORK;
        }

        return sortMode;
    }

    private void storeSortOrder(SortMode sortMode) {
        AppTrayPreferenceManager.storeCustomizationSortOrderSync(mContext, sortMode);
    }

    @Override
    protected boolean addActivity(int page, int position, int colSpan, int rowSpan, String title,
            String packageName, String activityName) {
        // The removal runs before the base add, so a later entry for the same package and activity
        // is not kept next to an earlier one.
        removeActivityItem(packageName, activityName);
        return super.addActivity(page, position, colSpan, rowSpan, title, packageName, activityName);
    }

    @Override
    protected boolean addFolder(int page, int position, int colSpan, int rowSpan, String title,
            String folderId, String folderType) {
        // A FolderItem carrying the same id, title and page view name is built only to be passed
        // to removeItem before the base add.
        FolderItem folderItem = new FolderItem(folderId, title);
        folderItem.setPageViewName(getPageViewName());
        removeItem(folderItem);

        return super.addFolder(page, position, colSpan, rowSpan, title, folderId, folderType);
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_apptray);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_apptray);
    }

    @Override
    protected List<Item> getItems() {
        List<Item> items = new ArrayList<Item>();
        // Slots at or past the page size, or past the page's list length, are skipped. Null slots
        // are dropped.
        int maxSize = mCache.getMaxPageSize();
        for (int page = 0; page < mCache.getNumberOfPages(); page++) {
            List<Item> pageItems = mCache.getPage(page);
            if (pageItems != null) {
                for (int position = 0; position < maxSize
                        && position < pageItems.size(); position++) {
                    Item item = mCache.get(page, position);
                    if (item != null) {
                        // Each kept item's location is rewritten to its slot with grid column and
                        // row zeroed, so the stored locations follow cache order rather than the
                        // parsed values.
                        ItemLocation location = item.getLocation();
                        location.page = page;
                        location.position = position;
                        location.grid.col = 0;
                        location.grid.row = 0;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected String getPageViewName() {
        return "apptray";
    }

    @Override
    protected boolean handleKey(String keyTag, HashMap<String, String> attributes) {
        boolean isHandled = false;

        if ("app-tray".equals(keyTag)) { // XML tag
            isHandled = true;

            String sortValue = attributes.get("sorting-order");
            if (sortValue != null) {
                mSortMode = convertSortMode(sortValue); // 'free', 'alpha', 'most-used',
                // 'recent-inst', 'work'
            }
        }
        return isHandled;
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // && binds tighter than ||, so a position passes when it lies in 0 to slots-1 or is
        // exactly -1; with 20 slots, 19 passes and 20 fails. The page is not checked.
        boolean result = location.position >= 0 && location.position < mColSpan * mRowSpan
                || location.position == -1;
        // fancy way of saying : if within matrix range or at default order

        return result;
    }

    @Override
    protected boolean onAddItem(Item item) {
        boolean result = true;
        ItemLocation location = item.getLocation();

        // A missing location or a position of -1 means the item has no slot of its own and is
        // placed by order.
        if (location == null || item.getLocation().position == -1) {
            // No location position indicate order dependent action
            if (addNewItemsLast()) {
                mCache.addLast(item);
            } else {
                mCache.addInFirstAvailableLocation(item);
            }

        } else {
            // An item with an explicit slot is inserted at its stored page and position.
            mCache.expandInsert(location.page, location.position, item);
        }

        return result;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        boolean modified = false;
        // Loops until remove reports false, so every copy goes; the result is true if at least one
        // was removed.
        while (mCache.remove(item)) {
            // We must remove possible duplicated items
            modified = true;
        }
        return modified;
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // Nothing to remove; items are ordered by page position, not by screen position
    }

    @Override
    protected void store() {
        // The items are written before the sort order.
        mStorage.insertPageViewItems(getPageViewName(), getItems());

        // Save sort order
        storeSortOrder(mSortMode);
    }

    @Override
    protected boolean supportsGroup(String groupName) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupName);
    }
}
