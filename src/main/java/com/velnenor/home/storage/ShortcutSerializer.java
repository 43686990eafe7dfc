/*
 * Converts shortcut items to and from database rows. The launch Intent is stored as an
 * intent-scheme URI string, and the image blob and resource names are stored inline beside the
 * location columns. createItem reads the current cursor row without moving the cursor and returns
 * null when the row cannot be rebuilt.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * A serializer for converting between shortcut items and ContentValues.
 */
public class ShortcutSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        ContentValues values = new ContentValues();
        // Only stored items include _id, which lets the database assign one on first insert.
        if (shortcutItem.isStored()) {
            values.put("_id", shortcutItem.getStorageId());
        }
        values.put("name", shortcutItem.getLabel());
        values.put("package_name", shortcutItem.getPackageName());
        values.put("page_index", shortcutItem.getLocation().page);
        values.put("page_position", shortcutItem.getLocation().position);
        values.put("cellx", shortcutItem.getLocation().grid.col);
        values.put("celly", shortcutItem.getLocation().grid.row);
        // Shortcuts are fixed at 1x1, and createItem ignores the stored spans.
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", shortcutItem.getPageViewName());
        // item_type holds the simple class name, the key ItemSerializerFactory uses to pick this
        // serializer when it reads rows back.
        values.put("item_type", shortcutItem.getClass().getSimpleName());
        // Serialized with URI_INTENT_SCHEME so that parseUri with the same flag in createItem
        // restores the Intent.
        values.put("intent", shortcutItem.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        values.put("image", shortcutItem.getImageData());
        values.put("package_resource_name", shortcutItem.getPackageResourceName());
        values.put("icon_resource_name", shortcutItem.getIconResourceName());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        ShortcutItem item = null;
        try {
            long storageId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"));
            String packageName = cursor.getString(
                    cursor.getColumnIndexOrThrow("package_name"));
            int pageIndex = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_index"));
            int position = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_position"));
            int col = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int row = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageViewName =
                    cursor.getString(cursor.getColumnIndexOrThrow("page_view"));
            String intentUri =
                    cursor.getString(cursor.getColumnIndexOrThrow("intent"));
            // A malformed stored URI throws URISyntaxException here, and the method then returns
            // null.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            ItemLocation location = new ItemLocation(pageIndex, position, col, row, 1, 1);
            // A NULL image column comes back as a null array and is passed on to setShortcutData
            // as is.
            byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
            String packageResourceName =
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "package_resource_name"));
            String iconResourceName =
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "icon_resource_name"));
            // Every column is read before the item is constructed, so a failing read leaves item
            // null rather than partly filled.
            item = new ShortcutItem(packageName, name, intent);
            item.setStorageId(storageId);
            item.setLocation(location);
            item.setPageViewName(pageViewName);
            item.setShortcutData(image, packageResourceName, iconResourceName);
        } catch (URISyntaxException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad uri)");
        } catch (NumberFormatException e) {
            // Caught before IllegalArgumentException, its superclass, which covers columns that
            // getColumnIndexOrThrow cannot find.
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException e) {
            // This may happen if cursor is not what we expect, fail gently
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (corrupt data)");
        }
        return item;
    }
}
