/*
 * Converts widget items to and from database rows. createContentValues flattens a WidgetItem's
 * owner, component names, page, cell grid, page view name, type and app widget id into
 * ContentValues; createItem reads the same columns from a Cursor and rebuilds a WidgetItem. The
 * owning user is stored as a UserManager serial number rather than a UserHandle, so both
 * directions go through the UserManager fetched in the constructor, with -1 standing for no user.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

/**
 * An {@link ItemSerializerFactory.Serializer} for a {@link WidgetItem}.
 * <p>
 * Transforms data between <code>{@link Item}</code> and {@link ContentValues}.
 */
public class WidgetSerializer implements ItemSerializerFactory.Serializer {
    /**
     * Maps a UserHandle to its serial number when writing and a serial number back to a UserHandle
     * when reading.
     */
    private final UserManager mUserManager;

    public WidgetSerializer(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item item) {
        WidgetItem widgetItem = (WidgetItem) item;
        ContentValues values = new ContentValues();

        if (widgetItem.isStored()) {
            values.put("_id", widgetItem.getStorageId());
        }

        UserHandle user = widgetItem.getUser();
        // A null user is stored as -1, which createItem turns back into a null user.
        long serialNumber = user != null ? mUserManager.getSerialNumberForUser(user) : -1;
        values.put("user_serial_number", serialNumber);
        values.put("name", widgetItem.getClassName());
        values.put("package_name", widgetItem.getPackageName());
        values.put("page_index", widgetItem.getLocation().page);
        values.put("cellx", widgetItem.getLocation().grid.col); // Cell based
        values.put("celly", widgetItem.getLocation().grid.row); // Cell based
        values.put("spanx", widgetItem.getLocation().grid.colSpan); // Cell based
        values.put("spany", widgetItem.getLocation().grid.rowSpan); // Cell based
        values.put("page_view", widgetItem.getPageViewName());
        values.put("item_type", widgetItem.getClass().getSimpleName());
        values.put("item_id", String.valueOf(widgetItem.getAppWidgetId()));

        return values;
    }

    @Override
    public Item createItem(Cursor c) {
        long serialNumber = c.getLong(c.getColumnIndex("user_serial_number"));
        // -1 gives a null user; any other serial is looked up, and getUserForSerialNumber returns
        // null when no user has that serial.
        UserHandle user = serialNumber != -1 ?
                mUserManager.getUserForSerialNumber(serialNumber) : null;
        String packageName = c.getString(c.getColumnIndex("package_name"));
        String name = c.getString(c.getColumnIndex("name"));
        long storageId = c.getLong(c.getColumnIndex("_id"));
        int cellX = c.getInt(c.getColumnIndex("cellx"));
        int cellY = c.getInt(c.getColumnIndex("celly"));
        int spanX = c.getInt(c.getColumnIndex("spanx"));
        int spanY = c.getInt(c.getColumnIndex("spany"));
        int page = c.getInt(c.getColumnIndex("page_index"));
        String pageViewName = c.getString(c.getColumnIndex("page_view"));
        // item_id holds the app widget id as text; a null or non-numeric value throws
        // NumberFormatException.
        int appWidgetId = Integer.parseInt(c.getString(c.getColumnIndex("item_id")));
        // Five-argument constructor with no position, matching createContentValues, which writes
        // no page_position column.
        ItemLocation location = new ItemLocation(page, cellX, cellY, spanX, spanY);
        WidgetItem widgetItem = new WidgetItem(appWidgetId, packageName, name, user);

        widgetItem.setStorageId(storageId);
        widgetItem.setLocation(location);
        widgetItem.setPageViewName(pageViewName);

        return widgetItem;
    }
}
