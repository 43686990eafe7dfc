/*
 * Creates, upgrades and downgrades the home database's SQLite schema at version 7. onCreate builds
 * the full current schema through setUpAll, and onDowngrade does the same after removing
 * everything through dropAll. onUpgrade instead walks an old database forward one version at a
 * time, and each step increments oldVersion so the next if-block picks it up. Any SQLiteException
 * during the upgrade falls back to the same drop-and-recreate path. isNewDatabase reports whether
 * onCreate ran in this helper instance, so it means something only after the database has been
 * opened.
 */
package com.velnenor.home.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.UserManager;
import android.util.Log;

/**
 * Used for creating and upgrading instances of the home database.
 */
public class HomeSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Kept so onUpgrade can reach the UserManager when it stamps user serial numbers into existing
     * rows during the version 3 step.
     */
    private final Context mContext;

    /**
     * Written by onCreate on whichever thread opens the database and possibly read by
     * isNewDatabase on another thread, hence volatile. It stays false after a downgrade or a
     * failed-upgrade wipe, because only onCreate sets it.
     */
    private volatile boolean mNewDatabase = false;

    /**
     * Constructor that creates the default database.
     *
     * @param context The context to be used for accessing database.
     */
    public HomeSQLiteOpenHelper(Context context) {
        this("home_database.db", context);
    }

    /**
     * Constructor that creates a database with the provided name.
     *
     * @param databaseName The name of the database to be opened.
     * @param context The context to be used for accessing database.
     */
    public HomeSQLiteOpenHelper(String databaseName, Context context) {
        // SQLiteOpenHelper compares the 7 passed here with the stored version to choose onCreate,
        // onUpgrade or onDowngrade. Raising it needs a matching block in onUpgrade and the same
        // resulting schema in setUpAll. The null factory selects the default cursor factory.
        super(context, databaseName, null, 7);
        mContext = context;
    }

    /**
     * @return true if database was created anew.
     */
    public boolean isNewDatabase() {
        // Returns false until the database has actually been opened, because onCreate runs only on
        // the first getWritableDatabase or getReadableDatabase call that finds no stored version.
        return mNewDatabase;
    }

    /**
     * Removes the triggers and tables by name, including shortcut_table and settings_table, which
     * setUpAll does not create. IF EXISTS makes each statement a no-op when the object is absent,
     * so this works on a schema from any version.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS delete_id_folder_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_folder_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_application_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS item_removed_trigger");
        db.execSQL("DROP TABLE IF EXISTS application_table");
        db.execSQL("DROP TABLE IF EXISTS folders_table");
        db.execSQL("DROP TABLE IF EXISTS statistics_table");
        db.execSQL("DROP TABLE IF EXISTS badge_table");
        db.execSQL("DROP TABLE IF EXISTS shortcut_table");
        db.execSQL("DROP TABLE IF EXISTS settings_table");
        db.execSQL("DROP TABLE IF EXISTS popular_genres_table");
    }

    /**
     * Creates the version-7 schema from scratch. It assumes none of these tables exist, since the
     * CREATE TABLE statements have no IF NOT EXISTS, so it runs either on a brand-new file or
     * after dropAll.
     */
    private void setUpAll(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE application_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " page_index INTEGER," + " page_position INTEGER,"
                + " name TEXT," + " package_name TEXT," + " intent TEXT," + " page_view TEXT,"
                + " cellx INTEGER," + " celly INTEGER," + " spanx INTEGER," + " spany INTEGER,"
                + " item_type TEXT," + " item_id TEXT DEFAULT -1,"
                + " arbitrary_data TEXT DEFAULT NULL," + " image BLOB DEFAULT NULL,"
                + " package_resource_name TEXT DEFAULT NULL,"
                + " icon_resource_name TEXT DEFAULT NULL,"
                + " user_serial_number INTEGER);");
        // Folder contents: each row's folder_id holds the _id of a row in application_table, and
        // the trigger at the end of this method relies on that link.
        db.execSQL("CREATE TABLE folders_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " folder_id INTEGER," + " page_index INTEGER," + " page_position INTEGER,"
                + " name TEXT," + " package_name TEXT," + " intent TEXT," + " page_view TEXT,"
                + " cellx INTEGER," + " celly INTEGER," + " spanx INTEGER," + " spany INTEGER,"
                + " item_type TEXT," + " item_id TEXT DEFAULT -1,"
                + " image BLOB DEFAULT NULL," + " package_resource_name TEXT DEFAULT NULL,"
                + " icon_resource_name TEXT DEFAULT NULL,"
                + " user_serial_number INTEGER DEFAULT -1);");
        // ON CONFLICT REPLACE means that inserting a row whose name, package_name and
        // user_serial_number match an existing row deletes the old row and stores the new one.
        // Each component therefore keeps a single count row per user.
        db.execSQL("CREATE TABLE statistics_table (_id INTEGER PRIMARY KEY UNIQUE,"
                + " name TEXT,"
                + " package_name TEXT,"
                + " user_serial_number INTEGER DEFAULT -1,"
                + " start_count INTEGER,"
                + " UNIQUE (name, package_name, user_serial_number) ON CONFLICT REPLACE);");
        // Uses the same replace-on-conflict rule, but keyed on name and package_name only, so a
        // badge is stored at most once per component regardless of user.
        db.execSQL("CREATE TABLE badge_table (_id INTEGER PRIMARY KEY UNIQUE,"
                + " name TEXT,"
                + " package_name TEXT,"
                + " badge TEXT,"
                + " UNIQUE (name, package_name) ON CONFLICT REPLACE);");
        // genre must be unique and non-null, and clicks starts at 0 for rows inserted without it.
        db.execSQL("CREATE TABLE popular_genres_table (_id INTEGER PRIMARY KEY, "
                + "genre TEXT NOT NULL UNIQUE, "
                + "clicks INTEGER DEFAULT 0)");
        // Deleting an application_table row also deletes every folders_table row whose folder_id
        // equals the deleted row's _id, so removing a folder removes its contents too.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_id_folder_trigger AFTER DELETE"
                + " ON application_table"
                + " BEGIN"
                + "  DELETE FROM folders_table WHERE folder_id = old._id;"
                + " END;");
    }

    /**
     * Callback method from the parent class.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags the database as new for isNewDatabase; SQLiteOpenHelper calls onCreate only when
        // the file has no stored version.
        mNewDatabase = true;
        setUpAll(db);
    }

    /**
     * Callback method from the parent class.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("database", "Database downgrade from: " + oldVersion
                + " to " + newVersion + ". Wiping database.");
        // A downgrade is not migrated: every table is dropped and rebuilt empty, and mNewDatabase
        // is left unchanged.
        dropAll(db);
        setUpAll(db);
    }

    /**
     * Callback method from the parent class.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("database", "Database upgrade from " + oldVersion + " to " + newVersion);

        // Each block below moves the schema up exactly one version and increments oldVersion. For
        // example, a database at version 4 runs the 4, 5 and 6 blocks in turn and ends at 7. Any
        // SQLiteException jumps to the catch, which wipes and rebuilds the schema.
        try {
            // Version 1 is not migrated but rebuilt as the full version-7 schema. oldVersion then
            // becomes only 2, and because the version-2 case is an else-if, none of the later
            // blocks run against the fresh tables.
            if (oldVersion == 1) {
                dropAll(db);
                setUpAll(db);
                oldVersion++;
            } else if (oldVersion == 2) {
                //Application table
                db.execSQL("ALTER TABLE application_table ADD COLUMN image BLOB");
                db.execSQL("ALTER TABLE application_table ADD COLUMN package_resource_name TEXT");
                db.execSQL("ALTER TABLE application_table ADD COLUMN icon_resource_name TEXT");
                // Copies each shortcut's bitmap from shortcut_table into the application row that
                // references it through item_id. The EXISTS clause limits the update to rows with
                // a matching shortcut; other rows keep the NULL the new column starts with.
                db.execSQL("UPDATE application_table SET image = (SELECT shortcut_table.bitmap_blob"
                        + " FROM shortcut_table WHERE application_table.item_id=shortcut_table._id"
                        + " AND application_table.item_type='ShortcutItem') WHERE"
                        + " EXISTS (SELECT 1 FROM shortcut_table"
                        + " WHERE application_table.item_id=shortcut_table._id"
                        + " AND application_table.item_type='ShortcutItem')");
                db.execSQL("UPDATE application_table "
                        + "SET package_resource_name = (SELECT "
                        + "shortcut_table.package_resource_name FROM shortcut_table WHERE "
                        + "application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem') WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE application_table "
                        + "SET icon_resource_name = (SELECT "
                        + "shortcut_table.icon_resource_name FROM shortcut_table WHERE "
                        + "application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem') WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem');");
                // Must come after the three copies, because they join on item_id. Afterwards,
                // shortcut rows no longer point into shortcut_table.
                db.execSQL("UPDATE application_table SET item_id = -1"
                        + " WHERE application_table.item_type='ShortcutItem';");
                //Folder table
                db.execSQL("ALTER TABLE folders_table ADD COLUMN image BLOB;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN package_resource_name TEXT;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN icon_resource_name TEXT;");
                // Performs the same inline copy as for application_table, applied to shortcut rows
                // stored inside folders.
                db.execSQL("UPDATE folders_table SET image = (SELECT shortcut_table.bitmap_blob "
                        + "FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND"
                        + " folders_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 "
                        + "FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id AND "
                        + "folders_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE folders_table "
                        + "SET package_resource_name = (SELECT "
                        + "shortcut_table.package_resource_name FROM shortcut_table WHERE "
                        + "folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem') WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE folders_table "
                        + "SET icon_resource_name = (SELECT "
                        + "shortcut_table.icon_resource_name FROM shortcut_table WHERE "
                        + "folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem') WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE folders_table SET item_id = -1"
                        + " WHERE folders_table.item_type='ShortcutItem';");
                //Drop triggers and shortcut table
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_folder_item_trigger");
                // The triggers and shortcut_table are dropped only after both tables have copied
                // their shortcut data out of it.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_application_item_trigger");
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");
                oldVersion++;
            }
            if (oldVersion == 3) {
                // Rows that existed before this step are attributed to the user running this
                // process: its serial number is written into every application, folder and
                // statistics row.
                UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                long serialNumber = um.getSerialNumberForUser(android.os.Process.myUserHandle());
                // Add column to application table
                db.execSQL("ALTER TABLE application_table ADD COLUMN "
                        + "user_serial_number INTEGER DEFAULT -1;");
                // Overwrites the -1 column default for every existing row; the long serial number
                // is concatenated directly into the SQL text.
                db.execSQL("UPDATE application_table "
                        + "SET user_serial_number = " + serialNumber + ";");
                // Add column to folders table
                db.execSQL("ALTER TABLE folders_table ADD COLUMN "
                        + "user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE folders_table "
                        + "SET user_serial_number = " + serialNumber + ";");
                // Add column to statistics table
                db.execSQL("CREATE TABLE new_statistics_table (_id INTEGER PRIMARY KEY UNIQUE,"
                        + " name TEXT,"
                        + " package_name TEXT,"
                        + " user_serial_number INTEGER DEFAULT -1,"
                        + " start_count INTEGER,"
                        + " UNIQUE (name, package_name, user_serial_number) ON CONFLICT REPLACE);");
                // SQLite's ALTER TABLE cannot add a UNIQUE constraint, so statistics are rebuilt
                // in a new table with the version-7 definition and copied across.
                // user_serial_number is filled in by the UPDATE that follows.
                db.execSQL("INSERT INTO new_statistics_table "
                        + "(_id, name, package_name, start_count) "
                        + "SELECT _id, name, package_name, start_count "
                        + "FROM statistics_table");
                db.execSQL("UPDATE new_statistics_table "
                        + "SET user_serial_number = " + serialNumber + ";");
                // Dropping and then renaming leaves the rebuilt table under the name setUpAll
                // uses.
                db.execSQL("DROP TABLE statistics_table");
                db.execSQL("ALTER TABLE new_statistics_table RENAME TO statistics_table");
                oldVersion++;
            }
            if (oldVersion == 4) {
                // Nothing changed from version 4 -> 5.
                oldVersion++;
            }
            if (oldVersion == 5) {
                // Delete the content of the badge_table between version 5 and lower versions.
                db.execSQL("DROP TABLE badge_table");
                // Recreating badge_table discards every stored badge while keeping the same
                // definition as setUpAll.
                db.execSQL("CREATE TABLE badge_table (_id INTEGER PRIMARY KEY UNIQUE,"
                        + " name TEXT,"
                        + " package_name TEXT,"
                        + " badge TEXT,"
                        + " UNIQUE (name, package_name) ON CONFLICT REPLACE);");
                oldVersion++;
            }
            if (oldVersion == 6) {
                // Matches the popular_genres_table definition in setUpAll, so upgraded and freshly
                // created databases end up identical.
                db.execSQL("CREATE TABLE popular_genres_table (_id INTEGER PRIMARY KEY, "
                        + "genre TEXT NOT NULL UNIQUE, "
                        + "clicks INTEGER DEFAULT 0)");
                oldVersion++;
            }
            if (oldVersion == 7) {
                oldVersion++;
                // Nothing changed from version 7 and up.
            }
        } catch (SQLiteException e) {
            // On upgrade error, wipe the database.
            Log.e("database", "onUpgrade: SQLiteException, upgrading db. " + e);
            // Wipes and rebuilds the whole schema, which discards user data. If that also throws,
            // the error is only logged and onUpgrade still returns normally, so SQLiteOpenHelper
            // records the new version anyway.
            try {
                dropAll(db);
                setUpAll(db);
            } catch (SQLiteException e2) {
                Log.e("database", "onUpgrade: SQLiteException, failed to create db. ", e2);
            }
        }
    }

}
