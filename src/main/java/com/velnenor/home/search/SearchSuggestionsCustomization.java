/*
 * Builds the search suggestion items from the home customization XML (default and custom
 * resources), handling only the "activities" and "remove-activities" groups. Items with an
 * explicit position are inserted at that position in a linked list padded with null gaps, while
 * position -1 fills the first gap or goes to the end. getItems drops the gaps, renumbers positions
 * from 0 and caps the count at the online or offline maximum for the current user settings. store
 * writes that compacted list to Storage under "search_suggestions".
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implementation of PageViewCustomization specifically for search suggestions,
 * capable of parsing "remove-activities" and "activities" tags in Home's customization format.
 */
public class SearchSuggestionsCustomization extends PageViewCustomization {
    private final Storage mStorage;
    /**
     * Can hold null placeholders left by insert.
     */
    private final LinkedList<Item> mItems;

    private static final String[] SUPPORTED_TAGS = {
            "activities",
            "remove-activities"
    };

    private final int mMaxNbrOfItemsOffline;
    private final int mMaxNbrOfItemsOnline;
    private final UserSettings mUserSettings;

    /**
     * Creates a SearchSuggestionsCustomization.
     * Does not load anything from Storage.
     * @param context App context.
     * @param packageHandler Instance of package handler required for initializing
     *                       PageViewCustomization.
     * @param storage Home's storage implementation.
     * @param userSettings Instance of user settings class.
     */
    public SearchSuggestionsCustomization(Context context, PackageHandler packageHandler,
            Storage storage, UserSettings userSettings) {
        super(context, packageHandler, null);
        mStorage = storage;
        mItems = new LinkedList<>();
        Resources res = context.getResources();
        mMaxNbrOfItemsOffline = res.getInteger(R.integer.search_max_suggested_items_offline);
        mMaxNbrOfItemsOnline = res.getInteger(R.integer.search_max_suggested_items_online);
        mUserSettings = userSettings;
    }

    /**
     * Fills the first null gap, e.g. [A, null, B] plus C gives [A, C, B]; with no gap the item
     * goes to the end.
     */
    private void addInFirstAvailable(Item item) {
        boolean added = false;
        ListIterator<Item> iterator = mItems.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.set(item);
                added = true;
                break;
            }
        }
        if (!added) {
            mItems.add(item);
        }
    }

    private int getMaxNbrOfItems() {
        // Read on each call, so the limit follows the current setting.
        return mUserSettings.isOnlineSuggestionsEnabled()
                ? mMaxNbrOfItemsOnline : mMaxNbrOfItemsOffline;
    }

    /**
     * Pads with nulls up to pos, then inserts there, shifting any item already at pos one later;
     * e.g. an empty list and pos 2 gives [null, null, item].
     */
    private void insert(Item item) {
        int pos =  item.getLocation().position;
        while (mItems.size() < pos) {
            mItems.add(null);
        }
        mItems.add(pos, item);
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_search);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.search_suggestions_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_search);
    }

    @Override
    protected List<Item> getItems() {
        // Renumbers the stored items themselves, e.g. [null, A, null, B] gives A at 0 and B at 1.
        int size = getMaxNbrOfItems();
        List<Item> items = new ArrayList<Item>(size);
        int index = 0;
        for (Item item : mItems) {
            if (item != null) {
                item.setLocation(new ItemLocation(0, index++));
                items.add(item);
                // Items past the cap are neither returned nor stored.
                if (items.size() >= size) {
                    break;
                }
            }
        }
        return items;
    }

    @Override
    protected String getPageViewName() {
        return "search_suggestions";
    }

    @Override
    protected boolean isWithinBounds(ItemLocation itemLocation) {
        // -1 means automatic placement
        if (itemLocation.position == -1) {
            return true;
        }
        // Explicit positions must lie in 0 to max minus 1, e.g. 0 to 5 for a limit of 6.
        return itemLocation.position >= 0 && itemLocation.position < getMaxNbrOfItems();
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Removes an equal item first, so adding it again moves it instead of duplicating it.
        removeItem(item);
        if (item.getLocation().position != -1) {
            insert(item);
        } else {
            addInFirstAvailable(item);
        }
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        return mItems.remove(item);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems(getPageViewName(), getItems());
    }

    @Override
    protected boolean supportsGroup(String groupId) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupId);
    }
}
