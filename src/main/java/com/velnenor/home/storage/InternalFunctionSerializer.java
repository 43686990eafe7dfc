/*
 * Converts internal function items to and from database rows. The item's type string is stored in
 * arbitrary_data, and createItem rebuilds the item from that string with the held Context.
 * createContentValues writes the simple class name to item_type, the key ItemSerializerFactory
 * uses to route a row back to its serializer.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * A serializer for converting between internal function items and ContentValues.
 */
public class InternalFunctionSerializer implements ItemSerializerFactory.Serializer {

    private static final String TAG = InternalFunctionSerializer.class.getSimpleName();

    /**
     * Passed to every InternalFunctionItem that createItem builds.
     */
    private final Context mContext;

    /**
     * @param context for accessing application resources.
     */
    public InternalFunctionSerializer(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues createContentValues(Item item) {
        InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
        ContentValues values = new ContentValues();
        // Only items that are already stored carry _id, so a new row gets its id assigned by the
        // database on insert.
        if (internalFunctionItem.isStored()) {
            values.put("_id", internalFunctionItem.getStorageId());
        }
        values.put("page_index", internalFunctionItem.getLocation().page);
        values.put("page_position",
                internalFunctionItem.getLocation().position);
        values.put("cellx", internalFunctionItem.getLocation().grid.col);
        values.put("celly", internalFunctionItem.getLocation().grid.row);
        // These items always occupy one cell, and createItem likewise rebuilds a 1x1 location
        // without reading spanx or spany.
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", internalFunctionItem.getPageViewName());
        values.put("item_type", item.getClass().getSimpleName());
        values.put("arbitrary_data", internalFunctionItem.getType());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Stays null if any column is missing or malformed, so callers must handle a null result.
        InternalFunctionItem item = null;
        try {
            long storageId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id"));
            int pageIndex = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_index"));
            int position = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_position"));
            int col = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int row = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageViewName =
                    cursor.getString(cursor.getColumnIndexOrThrow("page_view"));
            ItemLocation location = new ItemLocation(pageIndex, position, col, row, 1, 1);
            String arbitraryData =
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "arbitrary_data"));
            item = new InternalFunctionItem(arbitraryData, mContext);
            item.setStorageId(storageId);
            item.setLocation(location);
            item.setPageViewName(pageViewName);
        } catch (NumberFormatException e) {
            // NumberFormatException extends IllegalArgumentException, so it has to be caught
            // first. getColumnIndexOrThrow raises IllegalArgumentException when a column is
            // missing, which lands in the next catch.
            Log.e(TAG, "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't recreate item from cursor (corrupt data)");
        }
        return item;
    }
}
