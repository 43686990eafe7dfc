/*
 * Reads a stage item's location from the single integer key "position" and builds ItemLocation(0,
 * position). A missing or non-integer value goes to the exception handler with the layer name.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class StageItemLocationJsonParser extends ItemLocationJsonParser {

    private static final String TAG = StageItemLocationJsonParser.class.getSimpleName();

    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonStageItemLocationObject,
            String layer) throws ConfigException {

        ItemLocation itemLocation = null;
        try {
            int position = jsonStageItemLocationObject.getInt("position");
            // Range is not checked here; StageLayerJsonParser.verifyBounds checks the position
            // against the stage size later.
            itemLocation = new ItemLocation(0, position);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, null, layer);
        }
        return itemLocation;
    }
}
