package com.velnenor.home.data;

import android.os.Handler;

import java.util.List;

/**
 * Base interface for factory classes for items.
 */
public interface ItemCreator {
    /**
     * Listener for results of item operations such as create and add.
     */
    public interface ResultListener {
        /**
         * Per the contracts below, called outside the triggering call, on the Handler's thread
         * when one is given.
         */
        void onResult(Item item);
        /**
         * This interface defines no reason codes; their meaning is set by the creator that reports
         * them.
         */
        void onFailure(int reason);
    }

    /**
     * Create an item in the database.
     *
     * @param item An item representation including location info. The
     *        parameter is not guaranteed to be kept, a copy of t should be used
     *        if the specified item is retained in the methods implementation.
     * @param listener Listener for when the item has been created or there was
     *        an error. Always called else where than in create.
     * @param resultThread The Handler whose thread the listener should be
     *        called on. If null the listener is called on a thread of the
     *        creators choice.
     * @return <code>true</code> if the operation was successful,
     *         <code>false</code> if the assumptions needed for the operation
     *         was not met.
     */
    boolean create(Item item, ResultListener listener, Handler resultThread);

    /**
     * Create an item in the specified locations in the specified storage
     * directly, if the item is already created it will be duplicated.
     *
     * @param item The item to be copied.
     * @param listener Listener for when the item has been copied or there was a
     *        error. Always called else where than in create.
     * @param resultThread The Handler whose thread the listener should be
     *        called on. If null the listener is called on a thread of the
     *        creators choice.
     * @return <code>true</code> if the operation was successful,
     *         <code>false</code> if the assumptions needed for the operation
     *         was not met.
     */
    boolean copy(Item item, ResultListener listener,
            Handler resultThread);

    /**
     * Creates an item. An item is complete when it has been added to a
     * container such as a page view or folder.
     *
     * @param info An item representation including location info. The parameter
     *        is not guaranteed to be kept, a copy of t should be used if the
     *        specified item is retained in the methods implementation.
     * @return The created item or null if the item could not be created.
     */
    Item createItem(Item info);

    /**
     * Deletes the item and cleans up any resources associated with it. An item
     * should be manually destroyed only if the item has been created and never
     * been added to a container.
     *
     * @param info The item to delete.
     */
    void destroyItem(Item info);

    /**
     * This method creates new items from existing in a synchronous manner. Only
     * items of the same type as the implementation of this creator can be
     * created.
     *
     * @param items The original items to create from.
     * @return A list of created items with the same order as the original
     *         items.
     */
    List<Item> createItemsSync(List<Item> items);

    /**
     * Adds an item to the specified folder in the specified storage, also
     * creating the item if not already created and possibly duplicating the
     * created item if it was already created prior to this call.
     *
     * @param item An item representation including location info. The
     *        parameter is not guaranteed to be kept, a copy of t should be used
     *        if the specified item is retained in the methods implementation.
     * @param folder The folder to add the item to. May be from another profile.
     * @param listener Listener for when the operation has completed or there
     *        was an error. Always called else where than in the method that
     *        triggered the call, including this method if
     *        <code>false</code> is returned.
     * @param resultThread The Handler whose thread the listener should be
     *        called on. If null the listener is called on a thread of the
     *        creators choice.
     * @return <code>true</code> if the operation was successful,
     *         <code>false</code> if the assumptions needed for the operation
     *         was not met.
     */
    boolean addItemToFolder(Item item, Item folder,
            ResultListener listener, Handler resultThread);

    /**
     * Creates a folder in the provided items storage with the provided items as
     * folder content.
     *
     * @param items A list of items representation including location info. The
     *        list is not guaranteed to be kept, a copy of the values should be
     *        used if the specified items are retained in the methods
     *        implementation.
     * @param listener Listener for when the operation has completed or there
     *        was an error. Always called else where than in the method that
     *        triggered the call, including this method if
     *        <code>false</code> is returned.
     * @param resultThread The Handler whose thread the listener should be
     *        called on. If null the listener is called on a thread of the
     *        creators choice.
     * @return <code>true</code> if the operation was successful,
     *         <code>false</code> if the assumptions needed for the operation
     *         was not met.
     */
    boolean createFolder(List<Item> items, ResultListener listener,
            Handler resultThread);

}
