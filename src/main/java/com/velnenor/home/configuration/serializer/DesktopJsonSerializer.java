package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes a Config object into a JSON object with all child items. Keeps internal
 * reference to the JSON object so it can be easily recreated.
 */
public class DesktopJsonSerializer extends LayerJsonSerializer {

    private static final String TAG =
            DesktopJsonSerializer.class.getSimpleName();

    /**
     * @param context Context
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    public DesktopJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * Must run after createLayer has set mItemLocationSerializer to a
     * DesktopItemLocationSerializer. The cast throws ClassCastException if it is anything else,
     * and NullPointerException if it is null.
     */
    private void addAttributes(DesktopConfig desktopConfig) throws JSONException {
        mLayerJson.put("numberOfPanels",
                desktopConfig.getNumberOfPages());
        // The default page goes through the same offset as item pages, so "defaultPanel" and item
        // "panel" values share one base.
        int defaultPanelIndex = ((DesktopItemLocationSerializer) mItemLocationSerializer)
                .getPanelIndex(desktopConfig.getDefaultPage());
        mLayerJson.put("defaultPanel", defaultPanelIndex);
        addDimensions(desktopConfig.getColSpan(), desktopConfig.getRowSpan());
    }

    private void addDimensions(int width, int height) throws JSONException {
        JSONObject dimensions = new JSONObject();
        dimensions.put("width", width);
        dimensions.put("height", height);
        mLayerJson.put("dimensions", dimensions);
    }

    /**
     * Adds data from a Config's items as arrays to the JSON object.
     * @param desktopConfig The desktop entity containing the objects to add to the JSON object
     * @throws JSONException If any operations on the JSON fail
     */
    public void addObjects(DesktopConfig desktopConfig) throws JSONException {
        // Activities, shortcuts and internal functions all go into the icons array. Item types not
        // listed below are skipped silently. The four arrays are always written, even when empty.
        try {
            JSONArray icons = new JSONArray();
            JSONArray widgets = new JSONArray();
            JSONArray advWidgets = new JSONArray();
            JSONArray folders = new JSONArray();
            for (Item item : desktopConfig.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(icons, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(icons, item);
                } else if (item instanceof WidgetItem) {
                    addWidget(widgets, item);
                } else if (item instanceof AdvWidgetItem) {
                    addAdvWidget(advWidgets, item);
                } else if (item instanceof FolderItem) {
                    addFolder(folders, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(icons, item);
                }
            }
            addArrays(new Pair<>(LayerGroups.ICONS, icons),
                    new Pair<>(LayerGroups.WIDGETS, widgets),
                    new Pair<>(LayerGroups.ADVANCED_WIDGETS, advWidgets),
                    new Pair<>(LayerGroups.FOLDERS, folders));
        } catch (JSONException ex) {
            // The exception is logged here and then rethrown, so the caller still sees the
            // failure.
            Log.w(TAG, "JSON serialization failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Creates a JSON object from a desktop configuration.
     * @param layerConfig The layer containing the Java objects used to build the JSON
     * @return The layer as JSON object, or null if the config is not a DesktopConfig
     * @throws JSONException If any operations on the JSON fail
     */
    public JSONObject createLayer(Config layerConfig) throws JSONException {
        // Returns null rather than throwing for a non-desktop config. StageJsonSerializer throws
        // in the same case.
        JSONObject obj = null;
        if (layerConfig instanceof DesktopConfig) {
            DesktopConfig desktopConfig = (DesktopConfig) layerConfig;
            // The location serializer has to exist before addAttributes and addObjects run. Both
            // read it.
            mItemLocationSerializer =
                    new DesktopItemLocationSerializer(desktopConfig.getLeftmostPage());
            addAttributes(desktopConfig);
            addObjects(desktopConfig);
            obj = mLayerJson;
        }
        return obj;
    }
}
