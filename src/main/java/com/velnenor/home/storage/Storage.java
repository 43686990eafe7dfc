package com.velnenor.home.storage;

import android.os.UserHandle;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;

import java.util.List;
import java.util.Map;

/**
 * An interface defining the functionality needed to be able to store Item.
 */
public interface Storage {

    /**
     * Returns the items for a given page view.
     *
     * @param pageViewName the name of the page view for which to retrieve the items.
     * @return the items (could be an empty list).
     */
    List<Item> getPageViewItems(String pageViewName);

    /**
     * Get the statistics about the applications.
     */
    List<StatisticsItem> getApplicationStatistics();

    /**
     * Stores the provided items in persistent storage.
     *
     * @param pageViewName the page view that the items belong to.
     * @param items the actual items to store.
     */
    void insertPageViewItems(String pageViewName, List<Item> items);

    /**
     * Update changes from the in-memory page view items to persistent storage.
     *
     * @param pageViewName the page view that the items belong to.
     * @param newItems the items to insert or update.
     * @param removedItems the items to delete.
     */
    void syncPageViewItems(String pageViewName, List<Item> newItems, List<Item> removedItems);

    /**
     * Removes all items belonging to a page view.
     *
     * @param pageViewName the page view whose items to clear.
     */
    void clear(String pageViewName);

    /**
     * Reports whether the backing database was created fresh instead of opened with existing data.
     */
    boolean isNewDatabase();

    /**
     * Get the items in a FolderItem.
     *
     * @return a list of Item objects in a FolderItem.
     */
    List<Item> getFolderItems(FolderItem folder);

    /**
     * Insert the provided Items in FolderItems in persistent storage.
     *
     * @param folder the FolderItem the items belong to.
     * @param items the actual items to store.
     */
    void insertFolderItems(FolderItem folder, List<Item> items);

    /**
     * Update the Items inside folders.
     *
     * @param items the latest mutations of the FolderItems.
     */
    int updateFolderItems(List<Item> items);

    /**
     * Insert the provided item in persistent storage.
     *
     * @param statisticsItem the actual item to store.
     */
    long insertStatisticsItem(StatisticsItem statisticsItem);

    /**
     * Update the provided Item in persistent storage.
     *
     * @param item The updated item.
     */
    int updateItem(Item item);

    /**
     * Deletes the statistics for a specific package.
     *
     * @param packageName Name of the package
     * @param user The UserHandle of the application
     */
    void deleteStatistics(String packageName, UserHandle user);

    /**
     * Deletes the stored statistics row that matches this single item. The package-and-user
     * overload above removes all of a package's statistics.
     */
    void deleteStatisticsItem(StatisticsItem item);

    /**
     * Get the badge count for all apps.
     *
     * @return a map of {@link Item} and String.
     */
    Map<Item, String> getBadges();

    /**
     * Insert/ update the badge count.
     *
     * @param badge The badge count.
     * @param packageName The package name of the component.
     * @param name The name of the component.
     * @param user The UserHandle of the application
     */
    void insertBadge(String badge, String packageName, String name, UserHandle user);

    /**
     * Inserts the badges of several activities in one transaction.
     *
     * @param badges the badges to insert.
     */
    void insertBadges(List<BadgeData> badges);

    /**
     * Delete the badge count.
     *
     * @param packageName The package name of the component.
     * @param name The name of the component.
     * @param user The UserHandle of the application
     */
    int deleteBadge(String packageName, String name, UserHandle user);

    /**
     * Updates the launch count for the chosen genre.
     *
     * @param text is the text chosen for the genre suggestion
     */
    void updateGenre(String text);

    /**
     * Fetches the popular genres.
     *
     * @return List<String> all popular genres
     */
    List<String> getPopularGenres();

    /**
     * Delete an item from a page view.
     *
     * @param removedItem the item that should be deleted.
     * @return The number of removed rows.
     */
    int deletePageViewItem(Item removedItem);

    /**
     * This will delete items from the table for FolderItems
     *
     * @param removedItem the item that should be deleted.
     */
    void deleteFolderItem(Item removedItem);
}
