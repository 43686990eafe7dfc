package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import com.velnenor.home.data.Item;

import java.util.Map;

/**
 * A class for creating {@link ContentValues} from various types of items.
 */
public class ItemSerializerFactory {

    /**
     * This interface is implemented by classes capable of converting between various types of
     * items and ContentValues.
     */
    public interface Serializer {
        /**
         * Used for creating a {@link ContentValues} with all the fields that belong to this type of
         * {@link Item}.
         * @param item {@link Item} to take data from.
         * @return a {@link ContentValues} with relevant fields from the {@link Item}.
         */
        public ContentValues createContentValues(Item item);

        /**
         * Used for creating an {@link Item} from a {@link Cursor}.
         * @param cursor {@link Cursor} to get data from.
         * @return a new instance of an {@link Item}.
         */
        public Item createItem(Cursor cursor);
    }

    /**
     * Shared by the whole process. ArrayMap is not thread-safe and reads here are not
     * synchronized, so all registration (done in StorageManager.getStorage) must finish before
     * items are serialized.
     */
    private static final Map<String, Serializer> mSerializers =
            new ArrayMap<String, Serializer>();

    /**
     * Creates a ContentValues containing the data of an item. Needed data from the item has to be
     * synced with what ItemSerializerFactory.Serializer expects for the corresponding item type.
     * @param item the Item that will be saved with the ContentValues.
     * @return a ContentValues with the item information to be saved to the database.
     */
    public static ContentValues createContentValueFromItem(Item item) {
        // The key is the exact simple name. A subclass with a different simple name finds no
        // serializer, and two Item classes with the same simple name in different packages share
        // one.
        String itemClassName = item.getClass().getSimpleName();
        Serializer serializer = mSerializers.get(itemClassName);
        // Returns null for an unregistered type, so callers must check before writing the values.
        return serializer != null ? serializer.createContentValues(item) : null;
    }

    /**
     * Creates an item from the current row in the provided cursor. This is done using the
     * registered item factories.
     *
     * Note: This method will not update the cursor position.
     *
     * @param className the simple class name of the Item.
     * @param cursor the cursor from which the item will be created.
     * @return an Item.
     *
     * @see #registerSerializer(String, Serializer)
     */
    public static Item createItem(String className, Cursor cursor) {
        Serializer serializer = mSerializers.get(className);
        Item item = null;
        if (serializer != null) {
            item = serializer.createItem(cursor);
        } else {
            // An unknown item_type is logged and yields null instead of throwing, so one bad row
            // does not stop loading the rest.
            Log.w("ItemSerializerFactory", "serializer is null for class name " + className);
        }
        return item;
    }

    /**
     * Registers an item factory for a given class. If there is a previous factory for the
     * provided class name, it will simply be replaced.
     *
     * @param className the simple name of the Item class.
     * @param serializer the factory to register.
     */
    public static void registerSerializer(String className, Serializer serializer) {
        mSerializers.put(className, serializer);
    }
}
