package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes a Stage data entity into a JSON object with all child items. Keeps internal
 * reference to the JSON object so it can be easily recreated.
 */
public class StageJsonSerializer extends LayerJsonSerializer {

    private static final String TAG =
            StageJsonSerializer.class.getSimpleName();

    /**
     * @param context Context
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    public StageJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * "size" is the stage's maximum item count, not the number of items it holds.
     */
    private void addAttributes(StageConfig stageConfig) throws JSONException {
        mLayerJson.put("size", stageConfig.getMaxNumberOfItems());
    }

    /**
     * Adds data from a Stage's items as arrays to the JSON object.
     * @param stageConfig The Stage entity containing the objects to add to the JSON object
     * @throws JSONException If any operations on the JSON fail
     */
    public void addObjects(Config stageConfig) throws JSONException {
        try {
            JSONArray icons = new JSONArray();
            JSONArray folders = new JSONArray();
            for (Item item : stageConfig.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(icons, item);
                } else if (item instanceof FolderItem) {
                    addFolder(folders, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(icons, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(icons, item);
                }
            }
            addArrays(new Pair<>(LayerGroups.ICONS, icons),
                    new Pair<>(LayerGroups.FOLDERS, folders));
        } catch (JSONException ex) {
            // Logged here, then rethrown to the caller.
            Log.w(TAG, "JSON serialization failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Creates a JSON object from a stage configuration.
     * @param layerConfig The layer containing the Java objects used to build the JSON
     * @return The layer as JSON object
     * @throws JSONException If any operations on the JSON fail
     */
    public JSONObject createLayer(Config layerConfig) throws JSONException {
        if (layerConfig instanceof StageConfig) {
            // Must be set before addObjects so each item gets its "position".
            mItemLocationSerializer = new StageItemLocationSerializer();
            StageConfig stageConfig = (StageConfig) layerConfig;
            addAttributes(stageConfig);
            addObjects(stageConfig);
            return mLayerJson;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
