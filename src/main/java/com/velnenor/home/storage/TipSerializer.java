/*
 * Converts tip items to and from database rows. createContentValues flattens a TipItem's storage
 * id, location, page view name, type and tip id into ContentValues, and createItem rebuilds a
 * TipItem from a Cursor row using the same column names. The two methods must agree on column
 * names and on item_id holding the tip id as decimal text.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;

/**
 * An {@link ItemSerializerFactory.Serializer} for a {@link TipItem}.
 * <p>
 * Transforms data between <code>{@link Item}</code> and {@link ContentValues}.
 */
public class TipSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        // Any Item that is not a TipItem throws ClassCastException here, so this serializer must
        // only be given tip items.
        TipItem tipItem = (TipItem) item;
        ContentValues values = new ContentValues();

        // _id is put only for items already stored, so an unsaved item yields values with no _id
        // column.
        if (tipItem.isStored()) {
            values.put("_id", tipItem.getStorageId());
        }

        values.put("page_index", tipItem.getLocation().page);
        values.put("page_position", tipItem.getLocation().position);
        values.put("cellx", tipItem.getLocation().grid.col);
        values.put("celly", tipItem.getLocation().grid.row);
        values.put("spanx", tipItem.getLocation().grid.colSpan);
        values.put("spany", tipItem.getLocation().grid.rowSpan);
        values.put("page_view", tipItem.getPageViewName());
        values.put("item_type", tipItem.getClass().getSimpleName());
        // The tip id is written as text, e.g. 42 becomes "42"; createItem parses it back with
        // Integer.parseInt.
        values.put("item_id", String.valueOf(tipItem.getTipId()));

        return values;
    }

    @Override
    public Item createItem(Cursor c) {
        long storageId = c.getLong(c.getColumnIndex("_id"));
        int page = c.getInt(c.getColumnIndex("page_index"));
        int position = c.getInt(c.getColumnIndex("page_position"));
        int cellx = c.getInt(c.getColumnIndex("cellx"));
        int celly = c.getInt(c.getColumnIndex("celly"));
        int spanx = c.getInt(c.getColumnIndex("spanx"));
        int spany = c.getInt(c.getColumnIndex("spany"));
        String pageViewName = c.getString(c.getColumnIndex("page_view"));
        String tipItemIdString = c.getString(c.getColumnIndex("item_id"));
        // A null or non-numeric item_id makes this throw NumberFormatException.
        int tipItemId = Integer.parseInt(tipItemIdString);
        TipItem tipItem = new TipItem(tipItemId);
        ItemLocation location = new ItemLocation(page, position, cellx, celly, spanx, spany);

        tipItem.setStorageId(storageId);
        tipItem.setLocation(location);
        tipItem.setPageViewName(pageViewName);

        return tipItem;
    }
}
