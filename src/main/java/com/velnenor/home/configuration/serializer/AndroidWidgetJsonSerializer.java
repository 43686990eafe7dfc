package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;

/**
 * Serializer for converting an AndroidWidgetItem to a JSON object. Uses method from superclass
 * to create a base JSON object then adds additional attributes.
 */
public class AndroidWidgetJsonSerializer extends WidgetJsonSerializer {

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     */
    protected AndroidWidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * The item must be a WidgetItem. The cast below throws ClassCastException for any other type,
     * including AdvWidgetItem.
     */
    @Override
    public void addAttributes(Item widgetItem) throws JSONException {
        addComponent(widgetItem);
        // The numeric app widget id is stored as is under "item_id".
        int id = ((WidgetItem) widgetItem).getAppWidgetId();
        mJsonObject.put("item_id", id);
    }
}
