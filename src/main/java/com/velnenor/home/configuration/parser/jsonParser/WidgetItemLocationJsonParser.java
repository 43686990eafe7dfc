package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetItemLocationJsonParser extends ItemLocationJsonParser {

    private static final String TAG = WidgetItemLocationJsonParser.class.getSimpleName();

    /**
     * All five keys must be present integers, or the error goes to the exception handler with
     * the layer name. No range checks happen here, and the layer's verifyBounds checks the values
     * later.
     */
    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonWidgetItemLocationObject,
            String layer) throws ConfigException {

        ItemLocation itemLocation = null;
        try {
            int panel = jsonWidgetItemLocationObject.getInt("panel");
            int x = jsonWidgetItemLocationObject.getInt("x");
            int y = jsonWidgetItemLocationObject.getInt("y");
            int width = jsonWidgetItemLocationObject.getInt("width");
            int height = jsonWidgetItemLocationObject.getInt("height");
            itemLocation = new ItemLocation(panel, x, y, width, height);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, null, layer);
        }
        return itemLocation;
    }
}
