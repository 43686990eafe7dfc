package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

/**
 * Parses the location of an item in a JSON config.
 */
public abstract class ItemLocationJsonParser {

    /**
     * Parses the item location.
     *
     * @param object the JSON object of the item.
     * @param layer the layer the item belongs to, used when reporting errors.
     * @return the item location.
     * @throws ConfigException if the location could not be parsed.
     */
    protected abstract ItemLocation parseItemLocation(JSONObject object, String layer)
            throws ConfigException;
}
