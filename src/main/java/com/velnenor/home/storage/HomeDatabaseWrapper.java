/*
 * Stores the home screen's layout and related data in SQLite: items of each page view in
 * application_table, folder contents in folders_table, launch statistics, badges and popular
 * genres. Every public method except isNewDatabase is synchronized on the wrapper and gets the
 * writable database from the helper. Every write runs inside a transaction that ends through
 * endTransactionSafely, except insertFolderItems, which calls endTransaction directly. Rows become
 * Item objects through ItemSerializerFactory, keyed on item_type. New row ids are written back
 * into items after inserts, and the id is reset to Integer.MIN_VALUE after a confirmed delete.
 * SQLiteFullException is logged and the method returns its starting value, such as an empty list,
 * 0 or -1.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around operations on the storage layer.
 */
public class HomeDatabaseWrapper implements Storage {

    private static final String TAG = "HomeDatabaseWrapper";

    /**
     * Columns read when getPageViewItems loads the "apptray" page view. It leaves out the intent,
     * span and icon columns, so ItemSerializerFactory.createItem only sees the columns listed
     * here.
     */
    private static final String[] APP_TRAY_PROJECTION = {
            "_id",
            "page_view",
            "page_index",
            "page_position",
            "item_type",
            "name",
            "package_name",
            "cellx",
            "celly",
            "arbitrary_data",
            "user_serial_number"
    };

    /**
     * Columns for "desktop", "desktop_automatic" and "search_suggestions". They add the intent,
     * span, image and icon resource columns that the tray projection lacks.
     */
    private static final String[] DESKTOP_PROJECTION = {
            "_id",
            "item_type",
            "page_index",
            "page_position",
            "name",
            "package_name",
            "intent",
            "page_view",
            "cellx",
            "celly",
            "spanx",
            "spany",
            "item_id",
            "arbitrary_data",
            "image",
            "package_resource_name",
            "icon_resource_name",
            "user_serial_number"
    };

    /**
     * Like the desktop columns, but with folder_id and without arbitrary_data. getFolderItems
     * reads folders_table with these.
     */
    private static final String[] FOLDERS_PROJECTION = {
            "_id",
            "folder_id",
            "item_type",
            "page_index",
            "page_position",
            "name",
            "package_name",
            "intent",
            "page_view",
            "cellx",
            "celly",
            "spanx",
            "spany",
            "item_id",
            "image",
            "package_resource_name",
            "icon_resource_name",
            "user_serial_number"
    };

    /**
     * createStatisticsItemFromCursor looks each column up by name, so the order here does not
     * matter.
     */
    private static final String[] STATISTICS_PROJECTION = {
            "package_name",
            "name",
            "user_serial_number",
            "start_count"
    };

    /**
     * Badge rows carry no user column, so getBadges supplies the user itself.
     */
    private static final String[] BADGE_PROJECTION = {
            "package_name",
            "name",
            "badge"
    };

    /**
     * Used for "stage" and "stage_dynamic". Unlike the desktop set it has item_id and intent but
     * no span columns.
     */
    private static final String[] STAGE_PROJECTION = {
            "_id",
            "page_view",
            "page_index",
            "page_position",
            "item_type",
            "item_id",
            "name",
            "package_name",
            "cellx",
            "celly",
            "intent",
            "arbitrary_data",
            "image",
            "package_resource_name",
            "icon_resource_name",
            "user_serial_number"
    };

    private static final String[] POPULAR_APP_GENRE_PROJECTION = {
            "genre"
    };

    /**
     * getDatabase asks this helper for the writable database on every call instead of keeping one.
     */
    private final HomeSQLiteOpenHelper mHomeSQLiteOpenHelper;

    /**
     * Converts between a UserHandle and the long serial number kept in user_serial_number columns.
     */
    private final UserManager mUserManager;

    /**
     * Constructor.
     * @param context A context for accessing system services.
     * @param homeSQLiteOpenHelper The SQLiteOpenHelper class.
     */
    public HomeDatabaseWrapper(Context context, HomeSQLiteOpenHelper homeSQLiteOpenHelper) {
        mHomeSQLiteOpenHelper = homeSQLiteOpenHelper;
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public synchronized void clear(String pageView) {
        // Only SQLiteFullException is caught, here and in the other methods; any other
        // SQLiteException still reaches the caller.
        try {
            SQLiteDatabase db = getDatabase();
            // If setTransactionSuccessful is not reached, ending the transaction rolls the delete
            // back.
            db.beginTransaction();
            try {
                String tableName = "application_table";
                String where = "page_view = ?";
                String[] whereArgs = new String[]{pageView};
                // Removes every row of the given page view in one statement; a page view with no
                // rows deletes nothing.
                db.delete(tableName, where, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void deleteFolderItem(Item item) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                String tableName = "folders_table";
                String where = "_id = ?";
                // The row is matched by storage id alone, and the item's own id is left unchanged,
                // unlike in deletePageViewItem.
                String[] whereArgs = new String[]{String.valueOf(item.getStorageId())};
                db.delete(tableName, where, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized int deletePageViewItem(Item item) {
        int result = 0;
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                String tableName = "application_table";
                String where = "_id = ?";
                String[] whereArgs = new String[]{String.valueOf(item.getStorageId())};
                result = db.delete(tableName, where, whereArgs);
                // The id is reset only when a row was actually removed; Integer.MIN_VALUE is the
                // same value syncPageViewItems uses after its deletes.
                if (result > 0) {
                    item.setStorageId(Integer.MIN_VALUE);
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized List<StatisticsItem> getApplicationStatistics() {
        List<StatisticsItem> statistics = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            String tableName = "statistics_table";
            String[] columns = STATISTICS_PROJECTION;
            // There is no selection and no order, so every statistics row comes back in table
            // order.
            Cursor c = db.query(tableName, columns, null, null, null, null, null);
            // A null cursor yields the empty list.
            if (c == null) {
                return statistics;
            }
            try {
                while (c.moveToNext()) {
                    StatisticsItem item = createStatisticsItemFromCursor(c);
                    statistics.add(item);
                }
            } finally {
                c.close();
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return statistics;
    }

    @Override
    public synchronized Map<Item, String> getBadges() {
        Map<Item, String> itemsBadges = new HashMap<>();
        try {
            Cursor c = null;
            SQLiteDatabase db = getDatabase();
            try {
                c = db.query("badge_table", BADGE_PROJECTION, null, null,
                        null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String packageName = c.getString(c.getColumnIndex(
                                "package_name"));
                        String name = c.getString(c.getColumnIndex(
                                "name"));
                        // Every badge is given the user running this process, because the table
                        // stores no user.
                        UserHandle user = Process.myUserHandle();
                        String badge = c.getString(c.getColumnIndex(
                                "badge"));
                        // Keys are new ActivityItem objects, so lookups rely on ActivityItem's
                        // equals and hashCode; if a package/name pair appears twice, the badge
                        // read last wins.
                        itemsBadges.put(new ActivityItem(packageName, name, user), badge);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return itemsBadges;
    }

    @Override
    public synchronized List<Item> getFolderItems(FolderItem folder) {
        List<Item> items = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            Cursor c = null;
            try {
                // Selects the children of one folder by its storage id and sorts them by
                // page_position, so the list follows the folder's order.
                c = db.query("folders_table", FOLDERS_PROJECTION,
                        "folder_id = ?",
                        new String[]{String.valueOf(folder.getStorageId())}, null, null,
                        "page_position");
                if (c != null) {
                    while (c.moveToNext()) {
                        Item item = createItemFromCursor(c);
                        // A row the factory turns into null is dropped, and the rest of the load
                        // continues.
                        if (item != null) {
                            items.add(item);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return items;
    }

    @Override
    public synchronized List<Item> getPageViewItems(String pageView) {
        List<Item> items = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            // An unrecognised page view gets a null projection, which makes SQLiteDatabase.query
            // return all columns.
            String[] projection = getProjectionForPageView(pageView);
            String order = null;
            // Only the tray is sorted, first by page and then by position within that page; other
            // page views come back unordered.
            if ("apptray".equals(pageView)) {
                order = "page_index"
                        + "," + "page_position";
            }
            Cursor c = db.query("application_table",
                    projection,
                    "page_view = ?",
                    new String[]{pageView}, null, null, order);
            if (c == null) {
                return items;
            }
            try {
                while (c.moveToNext()) {
                    Item item = createItemFromCursor(c);
                    if (item != null) {
                        items.add(item);
                    }
                }
            } finally {
                c.close();
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return items;
    }

    @Override
    public synchronized List<String> getPopularGenres() {
        SQLiteDatabase db = getDatabase();
        // query takes its limit as a string, so at most three genres are returned, most-clicked
        // first.
        String limit = String.valueOf(3);
        List<String> genres = new ArrayList<>();
        Cursor cursor = getLoadGenresCursor(db, POPULAR_APP_GENRE_PROJECTION,
                "clicks DESC", limit);
        try {
            final int index = cursor.getColumnIndex("genre");
            while (cursor.moveToNext()) {
                genres.add(cursor.getString(index));
            }
        } finally {
            cursor.close();
        }
        return genres;
    }

    @Override
    public synchronized void insertBadge(String badge, String packageName, String name,
                                                UserHandle user) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("package_name", packageName);
                values.put("name", name);
                values.put("badge", badge);
                // The user argument is not written; the row holds only package, activity name and
                // badge, which are the same two columns deleteBadge matches on.
                db.insert("badge_table", null, values);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    /**
     * Each badge goes through insertBadge, whose transaction nests inside the one started here, so
     * the badges are committed together.
     */
    @Override
    public synchronized void insertBadges(List<BadgeData> badges) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // insertBadge catches SQLiteFullException itself, so the loop keeps going after a
                // failed badge. Android rolls back the outer transaction when a nested one ends
                // without success. An empty list commits an empty transaction.
                for (BadgeData badge : badges) {
                    insertBadge(badge.getBadge(), badge.getPackageName(),
                            badge.getActivityClassName(), badge.getUser());
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void insertFolderItems(FolderItem folder, List<Item> items) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                for (Item item : items) {
                    ContentValues values =
                            ItemSerializerFactory.createContentValueFromItem(item);
                    // If an item cannot be serialized, the whole batch is aborted. The exception
                    // skips setTransactionSuccessful, so earlier inserts roll back, and the
                    // NullPointerException reaches the caller.
                    if (values == null) {
                        throw new NullPointerException("ContentValues is null");
                    }
                    // Ties the row to its parent folder through the folder's storage id, which
                    // getFolderItems later selects on.
                    values.put("folder_id", folder.getStorageId());
                    // With CONFLICT_REPLACE, a row that clashes on a unique constraint replaces
                    // the old one. The returned row id, or -1 on failure, is stored in the item.
                    long storageId = db.insertWithOnConflict("folders_table",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    item.setStorageId(storageId);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void insertPageViewItems(String pageView, List<Item> items) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // The pageView argument is not used in the write; each row gets whatever columns
                // the serializer produces for its item.
                doInsertOrUpdateItems(db, items);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized long insertStatisticsItem(StatisticsItem item) {
        // Stays -1 when the database is full; a failed insert also returns -1 from the helper
        // below.
        long id = -1;
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                id = insertStatisticsItem(db, item);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return id;
    }

    @Override
    public boolean isNewDatabase() {
        // Not synchronized; it only forwards to the helper.
        return mHomeSQLiteOpenHelper.isNewDatabase();
    }

    @Override
    public synchronized void syncPageViewItems(String pageView, List<Item> newItems,
                                                      List<Item> removedItems) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // Deletes run before inserts in the same transaction, so either all of the changes
                // commit or none do. Items that were never stored are skipped.
                for (Item item : removedItems) {
                    if (item.isStored()) {
                        int deleteCount = db.delete("application_table",
                                "_id = ?",
                                new String[]{String.valueOf(item.getStorageId())});
                        if (deleteCount > 0) {
                            item.setStorageId(Integer.MIN_VALUE);
                        }
                    }
                }
                // The surviving and new items are updated or inserted exactly as in
                // insertPageViewItems.
                doInsertOrUpdateItems(db, newItems);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized int updateFolderItems(List<Item> items) {
        int changedItems = 0;
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                for (Item item : items) {
                    ContentValues values =
                            ItemSerializerFactory.createContentValueFromItem(item);
                    // Adds the rows affected for each item; an item whose storage id matches no
                    // row adds zero to the total.
                    int count = db.update("folders_table", values,
                            "_id = ?",
                            new String[] {String.valueOf(item.getStorageId())});
                    changedItems += count;
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return changedItems;
    }

    @Override
    public synchronized void updateGenre(String genre) {
        // The two steps form an upsert. For example, if genre "x" is absent, the update matches
        // nothing and the insert creates it with 1 click. On the next call the update raises it to
        // 2 and the insert is ignored. This needs genre to be unique in popular_genres_table;
        // otherwise the insert would add a second row.
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            updatePopularGenre(genre, db);
            insertPopularGenre(genre, db);
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafely(db);
        }
    }

    @Override
    public synchronized int updateItem(Item item) {
        int changedItems = 0;
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                ContentValues values = ItemSerializerFactory.createContentValueFromItem(item);
                changedItems = db.update("application_table", values,
                        "_id = ?",
                        new String[] {String.valueOf(item.getStorageId())});
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return changedItems;
    }

    @Override
    public synchronized void deleteStatistics(String packageName, UserHandle user) {
        try {
            // The serial number is looked up before the transaction. It is stored as a long, so
            // the where argument is its decimal string.
            long serialNumber = mUserManager.getSerialNumberForUser(user);
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                String where = "package_name=? AND "
                        + "user_serial_number=?";
                db.delete("statistics_table", where,
                        new String[]{packageName, Long.toString(serialNumber)});
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void deleteStatisticsItem(StatisticsItem item) {
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // Matches on package and activity name only, so rows for every user are removed.
                String where = "package_name=? AND "
                        + "name =?";
                db.delete("statistics_table", where,
                        new String[]{item.getPackageName(), item.getName()});
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized int deleteBadge(String packageName, String name, UserHandle user) {
        int result = 0;
        try {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // The user parameter is not part of the match, just as insertBadge stores no user;
                // the count of deleted rows is returned.
                String where = "package_name =? AND "
                        + "name =?";
                result = db.delete("badge_table", where,
                        new String[]{packageName, name});
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return result;
    }

    /**
     * Used in place of a bare endTransaction. If ending fails, the error is logged, reported
     * through TrackingUtil, and the database is closed.
     */
    private static void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not end transaction, closing database. ", e);
            TrackingUtil.trackException(Thread.currentThread(), e);
            try {
                db.close();
            } catch (SQLiteException exception) {
                // A failed close is only logged, so this method never throws SQLiteException.
                Log.w(TAG, "Could not close database. ", exception);
            }
        }
    }

    private Item createItemFromCursor(Cursor cursor) {
        // The item_type string lets the factory choose the concrete Item to build. Callers drop a
        // null result.
        String type = cursor.getString(cursor.getColumnIndex("item_type"));
        return ItemSerializerFactory.createItem(type, cursor);
    }

    private StatisticsItem createStatisticsItemFromCursor(Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndex(
                "package_name"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int count = cursor.getInt(
                cursor.getColumnIndex("start_count"));
        long serialNumber = cursor.getLong(
                cursor.getColumnIndex("user_serial_number"));
        // A stored serial of -1 means no user, so the item gets a null user. Any other value, such
        // as 0, is resolved through the UserManager.
        UserHandle user = null;
        if (serialNumber != -1) {
            user = mUserManager.getUserForSerialNumber(serialNumber);
        }
        return new StatisticsItem(packageName, name, user, count);
    }

    private void doInsertOrUpdateItems(SQLiteDatabase db, List<Item> items) {
        for (Item item : items) {
            ContentValues values = ItemSerializerFactory.createContentValueFromItem(item);
            // A stored item is updated by its id and exactly one row is expected. Any other count
            // is logged, and the loop goes on to the next item.
            if (item.isStored()) {
                String tableName = "application_table";
                String where = "_id = ?";
                String[] whereArgs = new String[]{String.valueOf(item.getStorageId())};
                int count = db.update(tableName, values, where, whereArgs);
                if (count != 1) {
                    Log.w(TAG, "Updating of item data for " + item.toString() + " failed");
                }
            } else {
                // After a successful insert, the new row id goes back into the item, so later
                // updates and deletes by _id can find the row. A failed insert returns -1, which
                // is logged and leaves the item's id unchanged.
                long id = db.insert("application_table", null, values);
                if (id != -1L) {
                    item.setStorageId(id);
                } else {
                    Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                }
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        // Called at the start of every operation; opening and upgrading the database are left to
        // the helper.
        return mHomeSQLiteOpenHelper.getWritableDatabase();
    }

    private Cursor getLoadGenresCursor(SQLiteDatabase db, String[] projection, String sortBy,
            String limit) {
        return db.query("popular_genres_table", projection, null,
                null, null, null, sortBy, limit);
    }

    private String[] getProjectionForPageView(String pageView) {
        // The string switch throws NullPointerException for a null pageView.
        switch (pageView) {
            case "apptray":
                return APP_TRAY_PROJECTION;
            case "desktop":
            case "desktop_automatic":
            case "search_suggestions":
                return DESKTOP_PROJECTION;
            case "stage":
            case "stage_dynamic":
                return STAGE_PROJECTION;
            default:
                return null;
        }
    }

    private void insertPopularGenre(String name, SQLiteDatabase db) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("genre", name);
        // A new genre starts at one click. CONFLICT_IGNORE leaves an existing row, and the count
        // updatePopularGenre just raised, untouched.
        initialValues.put("clicks", 1);
        db.insertWithOnConflict("popular_genres_table", null,
                initialValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private long insertStatisticsItem(SQLiteDatabase db, StatisticsItem item) {
        long id;
        ContentValues values = new ContentValues();
        values.put("package_name", item.getPackageName());
        values.put("name", item.getName());
        values.put("user_serial_number",
                mUserManager.getSerialNumberForUser(item.getUser()));
        values.put("start_count", item.getStartCount());
        String tableName = "statistics_table";
        // CONFLICT_REPLACE makes an insert that clashes with an existing row's unique key
        // overwrite that row, so start_count is replaced rather than added to.
        id = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1L) {
            Log.w(TAG, "Inserting of statistics data for "
                    + item.getPackageName() + " failed");
        }
        return id;
    }

    private void updatePopularGenre(String genreName, SQLiteDatabase db) {
        // UPDATE OR IGNORE leaves genres that have no row alone; insertPopularGenre creates those
        // afterwards in the same transaction.
        db.execSQL("UPDATE OR IGNORE popular_genres_table"
                        + " SET clicks = clicks + 1"
                        + " WHERE genre=?",
                new String[]{genreName});
    }
}
