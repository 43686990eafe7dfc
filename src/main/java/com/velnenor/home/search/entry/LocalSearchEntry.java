package com.velnenor.home.search.entry;

import android.graphics.drawable.Drawable;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

/**
 * Data model class used in search result for the shortcut view item.
 */
public class LocalSearchEntry extends SearchEntry {
    private final Item mItem;

    /**
     * The caller-supplied id that the local result binder reports on click. It is separate from
     * SearchEntry.getId, which is generated.
     */
    private final int mId;
    private Drawable mIconDrawable;
    /**
     * Integer.MAX_VALUE is the lowest priority, so an entry never given a priority ranks below any
     * entry given a smaller value.
     */
    private int mSearchPriority = Integer.MAX_VALUE;
    /**
     * Stored as given: the item itself for associations and null for apps.
     */
    private final FolderItem mFolderInWhichItemIsLocated;

    /**
     * Constructor for LocalSearchEntry.
     *
     * @param id A unique id for this entry
     * @param item The item that this entry is representing.
     * @param sourceItem The item that the result can be found inside. For associations, this will be the item
     *                   itself. For apps, it will be null.
     */
    public LocalSearchEntry(int id, Item item, FolderItem sourceItem) {
        // Label and icon are null here, so getLabel and getIcon return null until they are set and
        // the item is the only data source.
        this(id, item, null, null, sourceItem);
    }

    /**
     * Constructor for LocalSearchEntry. This can be used to create a very minimal {@link SearchEntry} that just contains a label and icon.
     *
     * @param id A unique id for this entry
     * @param item The item that this entry is representing. If this is null, then label and icon
     *             cannot be null
     * @param label The label for this entry. This will be used if {@code item} is null.
     * @param icon The icon for this entry. This will be used if {@code item} is null.
     * @param sourceItem The item that the result can be found inside. For associations, this will be the item
     *                   itself. For apps, it will be null.
     */
    public LocalSearchEntry(int id, Item item, String label, Drawable icon, FolderItem sourceItem) {
        super(Type.LOCAL_SEARCH_RESULT,label);
        mId = id;
        mFolderInWhichItemIsLocated = sourceItem;
        mItem = item;
        // The icon is not final, so setIcon can replace it after construction.
        mIconDrawable = icon;
    }

    /**
     * For associations, it will get the item itself.
     * For apps, it will get the folderItem, since apps can be found inside folders
     * @return the folder in which the item supposedly is located
     */
    public FolderItem getAssociatedFolderItem() {
        return mFolderInWhichItemIsLocated;
    }

    /**
     * @return The icon of this entry, or null if none has been given in the constructor or
     * set with {@link #setIcon(Drawable)}.
     */
    public Drawable getIcon() {
        return mIconDrawable;
    }

    /**
     * @return get an associated item if any, {@code null} otherwise
     */
    public Item getModelItem() {
        return mItem;
    }


    /**
     * Gets the search priority. Higher priority means that this should be favored over other results
     * in certain circumstances like when selecting an app for the shortcut.
     *
     * @return an integer expressing the priority, lower values indicate higher priority
     */
    public int getSearchPriority() {
        return mSearchPriority;
    }

    /**
     * Gets the id that was provided in the constructor.
     *
     * @return The id.
     */
    public int getSuggestionId() {
        return mId;
    }

    /**
     * Sets the icon of this entry. This can be used if the entry is representing something that
     * does not have an actual {@link Item}. If so, the icon can be set here.
     *
     * @param icon The new icon for this entry.
     */
    public void setIcon(Drawable icon) {
        mIconDrawable = icon;
    }

    /**
     * Sets the search priority, see {@link #getSearchPriority()} for what this value does.
     * By default, all values have the lowest priority ({@link Integer#MAX_VALUE})
     * @param searchPriority the priority, lower values indicate higher priority
     */
    public void setSearchPriority(int searchPriority) {
        mSearchPriority = searchPriority;
    }
}
