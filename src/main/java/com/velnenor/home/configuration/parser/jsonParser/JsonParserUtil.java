/*
 * Two static helpers that each parse the full layout string again and return one layer object or
 * one group array from inside it. getGroup sends malformed JSON to the exception handler and
 * returns null when a key is missing; getLayer turns every failure into null.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserUtil {

    private static final String TAG = JsonParserUtil.class.getSimpleName();

    /**
     * Because of the opt lookups, a missing layer or group gives null, which createItems turns
     * into an empty list; only a layout string that does not parse reaches the handler.
     */
    public static JSONArray getGroup(String jsonConfigData, Layers layer, LayerGroups group)
            throws ConfigException {
        JSONArray groupsJson = null;

        try {
            JSONObject jsonConfigObject = new JSONObject(jsonConfigData);
            JSONObject layerJson = jsonConfigObject.optJSONObject(layer.getLayer());
            if (layerJson != null) {
                groupsJson = layerJson.optJSONArray(group.getGroup());
            }
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, jsonConfigData, layer, null);
        }
        return groupsJson;
    }

    protected static JSONObject getLayer(String layoutConfig, Layers layer) {
        JSONObject layerJsonObject = null;
        try {
            JSONObject jsonConfigObject
                = new JSONObject(layoutConfig);
            // getJSONObject throws when the layer is missing or is not an object, so both cases
            // end in the catch below and return null, the same as malformed JSON.
            layerJsonObject = jsonConfigObject.getJSONObject(layer.getLayer());
        } catch (JSONException e) {
            // Invalid data or a missing layer yields null
        }

        return layerJsonObject;
    }
}
