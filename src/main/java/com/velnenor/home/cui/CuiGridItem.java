package com.velnenor.home.cui;

import android.content.pm.ResolveInfo;

import com.velnenor.home.data.Item;

/**
 * One item of a ConfigUI grid: its type, the resources it shows, the home item it stands for and
 * the span it takes when placed on the desktop. Items are equal only to themselves.
 */
public class CuiGridItem {

    /** The kinds of grid items. */
    public enum CuiGridItemType {
        ITEM_MAIN_MENU_WIDGETS_AND_APPS,
        ITEM_MAIN_MENU_WALLPAPERS,
        ITEM_MAIN_MENU_THEMES,
        ITEM_MAIN_MENU_SETTINGS,
        ITEM_APP_LEAF,
        ITEM_SHORTCUT_LEAF,
        ITEM_WIDGET_LEAF,
        ITEM_WIDGETS_GROUP,
        ITEM_WIDGETS_MORE_APP_GROUP,
        ITEM_WIDGETS_MORE_SHORTCUT_GROUP,
        ITEM_WALLPAPER_LEAF,
        ITEM_WALLPAPERS_MORE_PICKER
    }

    private final CuiGridItemType mGridItemType;
    private final Item mItem;
    private final ResolveInfo mResolveInfo;
    private final int mRowSpan;
    private final int mColSpan;
    /**
     * The only state that changes after construction: the model swaps in a new resource once the
     * item's bitmaps are loaded.
     */
    private CuiGridResource mResource;

    /**
     * Constructor
     *
     * @param type The type of the item.
     * @param resource The resources shown by the item.
     * @param item The home item this grid item stands for, or null.
     * @param rowSpan The number of desktop rows the item takes.
     * @param colSpan The number of desktop columns the item takes.
     */
    public CuiGridItem(CuiGridItemType type, CuiGridResource resource, Item item, int rowSpan,
            int colSpan) {
        this(type, resource, item, null, rowSpan, colSpan);
    }

    /**
     * Constructor
     *
     * @param type The type of the item.
     * @param resource The resources shown by the item.
     * @param item The home item this grid item stands for, or null.
     * @param resolveInfo The activity the item was resolved from, or null.
     * @param rowSpan The number of desktop rows the item takes.
     * @param colSpan The number of desktop columns the item takes.
     */
    public CuiGridItem(CuiGridItemType type, CuiGridResource resource, Item item,
            ResolveInfo resolveInfo, int rowSpan, int colSpan) {
        mGridItemType = type;
        mResource = resource;
        mItem = item;
        mResolveInfo = resolveInfo;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
    }

    public CuiGridItemType getGridItemType() {
        return mGridItemType;
    }

    public CuiGridResource getResource() {
        return mResource;
    }

    public void setResource(CuiGridResource resource) {
        mResource = resource;
    }

    /**
     * @return The home item, or null for items that stand for none, such as main menu entries.
     */
    public Item getItem() {
        return mItem;
    }

    /**
     * @return The activity the item was resolved from, or null.
     */
    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    public int getColSpan() {
        return mColSpan;
    }
}
