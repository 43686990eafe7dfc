/*
 * Converts an AdvWidgetItem to ContentValues and back, saving its class and package names, its
 * grid cell and span, and its UUID as a string in item_id. Unlike an activity row, this row
 * carries no page_position, and the widget's own spans are stored and restored.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

/**
 * A class for {@link Item serializing} a {@link AdvWidgetItem}.
 */
public class AdvWidgetSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        AdvWidgetItem itm = (AdvWidgetItem) item;
        ContentValues values = new ContentValues();
        // _id is written only once the item has a storage id.
        if (itm.isStored()) {
            values.put("_id", itm.getStorageId());
        }
        values.put("name", itm.getClassName());
        values.put("package_name", itm.getPackageName());
        values.put("page_index", itm.getLocation().page);
        values.put("cellx", itm.getLocation().grid.col);
        values.put("celly", itm.getLocation().grid.row);
        values.put("spanx", itm.getLocation().grid.colSpan);
        values.put("spany", itm.getLocation().grid.rowSpan);
        values.put("page_view", itm.getPageViewName());
        values.put("item_type", itm.getClass().getSimpleName());
        // The UUID is kept in its canonical string form so that createItem can parse it with
        // UUID.fromString.
        values.put("item_id", itm.getId().toString());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndex(
                "package_name"));
        String className = cursor.getString(cursor.getColumnIndex(
                "name"));
        long storageId = cursor.getLong(cursor.getColumnIndex(
                "_id"));
        int col = cursor.getInt(cursor.getColumnIndex(
                "cellx"));
        int row = cursor.getInt(cursor.getColumnIndex(
                "celly"));
        int spanX = cursor.getInt(cursor.getColumnIndex(
                "spanx"));
        int spanY = cursor.getInt(cursor.getColumnIndex(
                "spany"));
        int positionPage = cursor.getInt(cursor.getColumnIndex(
                "page_index"));
        String pageViewName = cursor.getString(cursor.getColumnIndex(
                "page_view"));
        // A row whose item_id is null or not a valid UUID string makes UUID.fromString throw, so
        // createItem fails instead of returning an item.
        String serializedId = cursor.getString(cursor.getColumnIndex(
                "item_id"));
        AdvWidgetItem advWidgetItem = new AdvWidgetItem(
                packageName, className, UUID.fromString(serializedId));
        // This five-argument form takes no in-page position, which matches the columns
        // createContentValues writes: page, column, row and both spans.
        ItemLocation location = new ItemLocation(positionPage, col, row, spanX, spanY);
        advWidgetItem.setStorageId(storageId);
        advWidgetItem.setLocation(location);
        advWidgetItem.setPageViewName(pageViewName);
        return advWidgetItem;
    }
}
