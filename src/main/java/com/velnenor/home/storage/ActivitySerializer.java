/*
 * Maps an ActivityItem to a database row of ContentValues and rebuilds it from a cursor row, using
 * the same column names in both directions. The item's user is stored as a UserManager serial
 * number rather than a handle, so both methods share mUserManager to convert between the two. An
 * activity always takes a single cell, so its span is written as 1 by 1 and read back the same
 * way.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * A class for {@link Item serializing} a {@link ActivityItem}.
 */
public class ActivitySerializer implements ItemSerializerFactory.Serializer {

    /**
     * Converts user handles to and from the serial numbers kept in the user_serial_number column.
     */
    private final UserManager mUserManager;

    public ActivitySerializer(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item item) {
        ActivityItem activityItem = (ActivityItem) item;
        ContentValues values = new ContentValues();
        // The _id column is set only for an item that already has a storage id, so the values for
        // an unstored item carry no _id.
        if (activityItem.isStored()) {
            values.put("_id", activityItem.getStorageId());
        }
        values.put("name", activityItem.getName());
        values.put("package_name", activityItem.getPackageName());
        UserHandle userHandle = activityItem.getUser();
        // A null user is written as -1, and createItem turns -1 back into a null user.
        long userSerialNumber = userHandle != null
                ? mUserManager.getSerialNumberForUser(userHandle) : -1;
        values.put("user_serial_number", userSerialNumber);
        values.put("page_index", activityItem.getLocation().page);
        values.put("page_position", activityItem.getLocation().position);
        values.put("cellx", activityItem.getLocation().grid.col);
        values.put("celly", activityItem.getLocation().grid.row);
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", activityItem.getPageViewName());
        // Records the runtime class's simple name, so a subclass instance writes its own name
        // rather than ActivityItem.
        values.put("item_type", activityItem.getClass().getSimpleName());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // The cursor must sit on a row that holds every column read here, because getColumnIndex
        // returns -1 for a missing column.
        String packageName = cursor.getString(cursor
                .getColumnIndex("package_name"));
        String activityName = cursor.getString(cursor
                .getColumnIndex("name"));
        long userSerialNumber = cursor.getLong(cursor
                .getColumnIndex("user_serial_number"));
        // getUserForSerialNumber returns null when no user has that serial number, so a removed
        // user also yields a null handle.
        UserHandle userHandle = userSerialNumber != -1
                ? mUserManager.getUserForSerialNumber(userSerialNumber) : null;
        long itemId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        int positionPage = cursor.getInt(cursor
                .getColumnIndex("page_index"));
        int positionPos = cursor.getInt(cursor
                .getColumnIndex("page_position"));
        int col = cursor.getInt(cursor
                .getColumnIndex("cellx"));
        int row = cursor.getInt(cursor
                .getColumnIndex("celly"));
        ItemLocation location = new ItemLocation(positionPage, positionPos, col, row, 1, 1);
        String pageViewName = cursor.getString(cursor
                .getColumnIndex("page_view"));
        ActivityItem activityItem = new ActivityItem(packageName, activityName, userHandle);
        activityItem.setStorageId(itemId);
        activityItem.setLocation(location);
        activityItem.setPageViewName(pageViewName);
        return activityItem;
   }
}
