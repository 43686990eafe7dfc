package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Serializer for converting an AdvWidgetItem to a JSON object. Uses method from superclass
 * to create a base JSON object then adds additional attributes.
 */
public class AdvWidgetJsonSerializer extends WidgetJsonSerializer {

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     */
    protected AdvWidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * The item must be an AdvWidgetItem. The cast below throws ClassCastException otherwise, and
     * addComponent throws JSONException for non-widget items.
     */
    @Override
    public void addAttributes(Item advWidgetItem) throws JSONException {
        addComponent(advWidgetItem);
        // The UUID is written as its string form under "item_uuid".
        String itemUUID = ((AdvWidgetItem) advWidgetItem).getId().toString();
        mJsonObject.put("item_uuid", itemUUID);
    }
}
