/*
 * Builds a StageConfig for one stage layer from the layout JSON. The layer's "size", or a resource
 * default, sets the number of slots, and every LayerGroups array is then parsed with bounds
 * checks. Overlap is checked across the items of all groups together before they are added to the
 * config. verifyBounds accepts a location only when the config is a StageConfig and the position
 * falls in the range from 0 up to, but not including, its maximum.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageLayerJsonParser extends JsonLayerParser {

    private static final String TAG = StageLayerJsonParser.class.getSimpleName();

    private final Context mContext;

    /**
     * Used when the layer JSON has no "size". STAGE_DYNAMIC reads a different resource from
     * the other layers.
     */
    private final int mDefaultNumberOfItems;

    /**
     * Creates a parser for the stage layer.
     *
     * @param appContext the ApplicationContext
     */
    public StageLayerJsonParser(Context appContext, Layers layers) {
        mContext = appContext;
        if (Layers.STAGE_DYNAMIC == layers) {
            mDefaultNumberOfItems = mContext.getResources()
                    .getInteger(R.integer.max_stage_items_dynamic);
        } else {
            mDefaultNumberOfItems = mContext.getResources()
                    .getInteger(R.integer.max_stage_items);
        }
    }

    @Override
    protected Config createConfig(String layoutConfig, Layers layer)
            throws ConfigException {
        // Returns null, rather than failing, when the layer is absent or the layout string does
        // not parse.
        JSONObject layerJsonObject = JsonParserUtil.getLayer(layoutConfig, layer);
        if (layerJsonObject == null) {
            return null;
        }

        ArrayList<Item> items = new ArrayList<Item>();

        // optInt also falls back to the default when "size" is present but not numeric; for
        // example, "size": 5 gives a StageConfig sized 5.
        final int size = layerJsonObject.optInt("size", mDefaultNumberOfItems);
        StageConfig config = new StageConfig(size, layer.getLayer());

        for (LayerGroups type : LayerGroups.values()) {
            // getGroup parses the layout string again on each pass, once for each of the four
            // group types.
            JSONArray groupJson = JsonParserUtil.getGroup(layoutConfig, layer, type);
            items.addAll(createGroupItems(mContext, layer, type, config, groupJson,
                    true));
        }
        // Running the overlap check after all groups are collected catches clashes between groups,
        // such as an icon and a widget at the same position.
        verifyOverlap(items);
        config.addItems(items);

        return config;
    }

    @Override
    protected void verifyBounds(ItemLocation location, Config layoutConfig)
            throws ConfigException {
        boolean isValidLocation = false;
        // Any config that is not a StageConfig leaves isValidLocation false and is reported as a
        // bounds error.
        if (layoutConfig instanceof StageConfig) {
            StageConfig stageLayoutConfig = (StageConfig) layoutConfig;
            int validStartPos = 0;
            int validEndPos = stageLayoutConfig.getMaxNumberOfItems();
            // If getMaxNumberOfItems() returns 5, positions 0 to 4 pass, while -1 and 5 are
            // reported with the BOUNDS reason.
            if (location.position >= validStartPos && location.position < validEndPos) {
                isValidLocation = true;
            }
        }
        if (!isValidLocation) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    ConfigExceptionReason.BOUNDS.getExceptionReason()), TAG, location, layoutConfig);
        }
    }
}
