package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer for to add location attributes to JSON objects used in the stage configuration.
 */
public class StageItemLocationSerializer implements ItemLocationSerializable {

    /**
     * Stage items carry only a "position" key. There is no grid, panel or size.
     */
    @Override
    public void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException {
        jsonObject.put("position", item.getLocation().position);
    }

}
