package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Item {
    /**
     * Unique ids are handed out as -1, -2, -3 and so on, atomically, so they stay distinct across
     * threads and negative.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(-1);

    private final long mUniqueId;

    /**
     * Starts negative so isStored is false until setStorageId assigns a value of zero or more.
     */
    private long mStorageId = Integer.MIN_VALUE;

    private ItemLocation mLocation;

    protected String mPageViewName;

    /**
     * Creates a new Item.
     */
    public Item() {
        mUniqueId = sIdCounter.getAndDecrement();
    }

    /**
     * Creates a new Item from an existing Item.
     *
     * @param item The existing item.
     */
    protected Item(Item item) {
        // Calls this() so the copy receives its own unique id rather than the source's.
        this();
        // The location goes through ItemLocation.copy, so the copy's location is separate from the
        // source item's.
        mLocation = ItemLocation.copy(item.mLocation);
        mPageViewName = item.mPageViewName;
    }

    /**
     * Gets the intent to associate with this Item.
     *
     * @return The intent.
     */
    public abstract Intent getIntent();

    public ItemLocation getLocation() {
        return mLocation;
    }

    /**
     * Gets the package name of the Item. Not using component name here since
     * not all items has an associated component but they all are package
     * specific.
     *
     * @return The package name.
     */
    public abstract String getPackageName();

    protected String getPageViewLocationString() {
        StringBuilder builder = new StringBuilder();
        builder.append(mPageViewName);
        builder.append('@');
        builder.append(mLocation != null ? mLocation.toString() : " null ");
        return builder.toString();
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Gets the storage id of the item.
     *
     * @return The item's storage id or a negative value if the item has not
     *         been given a storage id.
     */
    public final long getStorageId() {
        return mStorageId;
    }

    public final long getUniqueId() {
        return mUniqueId;
    }

    public abstract UserHandle getUser();

    /**
     * @return <code>true</code> if the Item is stored on disk,
     *         <code>false</code> if not.
     */
    public boolean isStored() {
        return mStorageId >= 0;
    }

    public void setLocation(ItemLocation location) {
        this.mLocation = location;
    }

    public void setPageViewName(String pageViewName) {
        this.mPageViewName = pageViewName;
    }

    /**
     * Sets the storage id of the item.
     *
     * @param id The storage id.
     */
    public void setStorageId(long id) {
        this.mStorageId = id;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [");
        builder.append("id=").append(mUniqueId).append(" ");
        builder.append(getPageViewLocationString());
        builder.append(']');
        return builder.toString();
    }
}
