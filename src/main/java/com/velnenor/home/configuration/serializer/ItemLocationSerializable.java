package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for serializing item location data to pre-existing JSON objects.
 */
public interface ItemLocationSerializable {
    /**
     * @param jsonObject JSON object which will get new location attributes
     * @param item Item to retrieve location attributes from
     * @throws JSONException If operations on the JSON object fail
     */
    void addLocationAttributes(JSONObject jsonObject, Item item)
            throws JSONException;
}
