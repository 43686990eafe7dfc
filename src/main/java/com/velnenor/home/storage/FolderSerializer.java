/*
 * Converts a FolderItem to ContentValues and back, saving its name, its location and page view,
 * and the value from getCustId in the arbitrary_data column. createItem passes that column back as
 * the second argument of the FolderItem constructor, so the two methods must agree on what it
 * holds.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * A class for {@link Item serializing} a {@link FolderItem}.
 */
public class FolderSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        FolderItem folderItem = (FolderItem) item;
        ContentValues values = new ContentValues();
        // As in the other serializers, _id appears only for an item that already has a storage id.
        if (folderItem.isStored()) {
            values.put("_id", folderItem.getStorageId());
        }
        values.put("name", folderItem.getName());
        values.put("page_index", folderItem.getLocation().page);
        values.put("page_position", folderItem.getLocation().position);
        values.put("cellx", folderItem.getLocation().grid.col);
        values.put("celly", folderItem.getLocation().grid.row);
        values.put("spanx", folderItem.getLocation().grid.colSpan);
        values.put("spany", folderItem.getLocation().grid.rowSpan);
        values.put("page_view", folderItem.getPageViewName());
        values.put("item_type", folderItem.getClass().getSimpleName());
        // arbitrary_data is the only column that carries folder data beyond the name and
        // placement.
        values.put("arbitrary_data", folderItem.getCustId());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        String folderName = cursor.getString(cursor.getColumnIndex(
                "name"));
        long storageId = cursor.getLong(cursor.getColumnIndex(
                "_id"));
        int positionPage = cursor.getInt(cursor.getColumnIndex(
                "page_index"));
        int positionPos = cursor.getInt(cursor.getColumnIndex(
                "page_position"));
        int col = cursor.getInt(cursor.getColumnIndex(
                "cellx"));
        int row = cursor.getInt(cursor.getColumnIndex(
                "celly"));
        String pageViewName = cursor.getString(cursor.getColumnIndex(
                "page_view"));
        // A null arbitrary_data column reaches the FolderItem constructor as null.
        String arbitraryData = cursor.getString(cursor.getColumnIndex(
                "arbitrary_data"));
        FolderItem folderItem = new FolderItem(folderName, arbitraryData);
        // The location is built with the page position and a span of 1 by 1, the same six-argument
        // form used for activities.
        ItemLocation location = new ItemLocation(positionPage, positionPos, col, row, 1, 1);
        folderItem.setStorageId(storageId);
        folderItem.setLocation(location);
        folderItem.setPageViewName(pageViewName);
        return folderItem;
    }
}
