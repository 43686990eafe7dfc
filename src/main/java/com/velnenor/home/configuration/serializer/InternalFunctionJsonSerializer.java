package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Serializer for converting an InternalFunctionItem to a JSON object.
 * Uses method from superclass to create a base JSON object then adds additional attributes.
 */
public class InternalFunctionJsonSerializer extends ItemSerializer {

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     */
    protected InternalFunctionJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * @param intent Intent to get from
     * @return the internal function type string, or null if not an internal function intent
     */
    public static String getInternalFunctionTypeFromIntent(Intent intent) {
        String type = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velnenor.home.INTERNAL_FUNCTION".equals(action)) {
                type = intent.getStringExtra("type");
            }
        }
        return type;
    }

    /**
     * @param intent Intent to check
     * @return true if the intent is an internal function intent and false otherwise
     */
    public static boolean isInternalFunction(Intent intent) {
        // The type string is read from the same action and "type" extra that addAttributes writes,
        // so a serialized intent can be recognized again here.
        String internalFunctionType = getInternalFunctionTypeFromIntent(intent);
        return InternalFunctionItem.isTypeSupported(internalFunctionType);
    }

    /**
     * The intent is rebuilt from the item's type rather than read from the item. It holds only the
     * internal function action and the "type" extra.
     */
    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof InternalFunctionItem) {
            InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
            Intent intent = new Intent("com.velnenor.home.INTERNAL_FUNCTION")
                    .putExtra("type", internalFunctionItem.getType());
            String intentString = intent.toUri(0);
            mJsonObject.put("intent", intentString);
        }
    }
}
