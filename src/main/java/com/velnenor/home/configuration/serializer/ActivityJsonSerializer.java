package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Serializer for converting an ActivityItem to a JSON object. Uses method from superclass to
 * create a base JSON object then adds additional attributes.
 */
public class ActivityJsonSerializer extends ItemSerializer {

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     */
    protected ActivityJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * Only ActivityItems get an "intent" key. Any other item is still serialized, just without it;
     * the base class adds profile and location afterwards.
     */
    @Override
    public void addAttributes(Item activityItem) throws JSONException {
        if (activityItem instanceof ActivityItem) {
            // toUri(0) turns the intent into a URI string. The intent is stored in that string
            // form.
            String intentUri = activityItem.getIntent().toUri(0);
            mJsonObject.put("intent", intentUri);
        }
    }
}
