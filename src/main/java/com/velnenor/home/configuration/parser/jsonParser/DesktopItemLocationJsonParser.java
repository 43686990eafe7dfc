/*
 * Reads a desktop item's grid position from a JSON object. The required integer keys "panel", "x"
 * and "y" become an ItemLocation whose trailing two arguments are fixed at 1, 1. A missing or
 * non-integer key is passed to ConfigExceptionHandler with the layer name.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON item location for the {@link com.velnenor.home.configuration.DesktopConfig}.
 */

public class DesktopItemLocationJsonParser extends ItemLocationJsonParser {

    private static final String TAG = DesktopItemLocationJsonParser.class.getSimpleName();

    @Override
    public ItemLocation parseItemLocation(JSONObject object, String layer) throws ConfigException {

        ItemLocation desktopItemLocation = null;

        try {
            int panel = object.getInt("panel");
            int x = object.getInt("x");
            int y = object.getInt("y");
            // The last two arguments come from no JSON key, so any size the object might carry is
            // not read here.
            desktopItemLocation = new ItemLocation(panel, x, y, 1, 1);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, null, layer);
        }
        return desktopItemLocation;
    }
}
