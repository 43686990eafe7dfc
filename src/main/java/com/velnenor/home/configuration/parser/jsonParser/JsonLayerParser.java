/*
 * Turns the JSON array of one layer group (icons, widgets, advanced widgets or folders) into a
 * list of items, using a separate element parser for each group type. Subclasses call
 * createGroupItems once per group and supply verifyBounds, which is given the Config passed in.
 * Folders recurse: createFolderItems first parses the folder's nested "icons" array without bounds
 * checks, and the resulting children are handed to the folder parser. A JSONException from any
 * element is passed to the exception handler together with the whole array and the group type.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.LayerParser;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonLayerParser extends LayerParser {

    private static final String TAG = JsonLayerParser.class.getSimpleName();

    /**
     * A null array yields an empty list. Only icons honour shouldVerifyBounds; widget, advanced
     * widget and folder locations are checked through verifyBounds whatever the flag says. The
     * items list is local to this call, so later checks only see items from the same array.
     */
    private List<Item> createItems(Context context, Layers currentLayer, LayerGroups groupType,
            Config config, JSONArray layerGroupJson, boolean shouldVerifyBounds)
            throws ConfigException {
        List<Item> items = new ArrayList<Item>();
        if (layerGroupJson != null) {
            try {
                switch (groupType) {
                    case ICONS:
                        IconJsonParser iconParser = new IconJsonParser(context);
                        for (int i = 0; i < layerGroupJson.length(); i++) {
                            // The flag is also passed to the icon parser, so icon parsing itself
                            // can differ between checked and unchecked icons.
                            Item item = iconParser.parseIcon(layerGroupJson.getJSONObject(i),
                                    currentLayer.getLayer(), shouldVerifyBounds);
                            if (!shouldVerifyBounds) {
                                items.add(item);
                            } else {
                                // The bounds check runs before the add, so the icon is checked
                                // before it can join the list.
                                verifyBounds(item.getLocation(), config);
                                items.add(item);
                            }
                        }
                        break;
                    case WIDGETS:
                        WidgetConfigJsonParser widgetParser = new WidgetConfigJsonParser(context);
                        for (int i = 0; i < layerGroupJson.length(); i++) {
                            WidgetItem item = widgetParser.parseWidget(
                                    layerGroupJson.getJSONObject(i), currentLayer);
                            verifyBounds(item.getLocation(), config);
                            // Uniqueness is judged only against the items already gathered from
                            // this array, not against other groups or layers; a widget that is
                            // rejected is silently skipped.
                            if (HomeAppWidgetManager.isUniqueWidgetId(items, item)) {
                                items.add(item);
                            }
                        }
                        break;
                    case ADVANCED_WIDGETS:
                        AdvWidgetConfigJsonParser advWidgetParser = new AdvWidgetConfigJsonParser(
                                context);
                        for (int i = 0; i < layerGroupJson.length(); i++) {
                            AdvWidgetItem item = advWidgetParser.parseWidget(layerGroupJson
                                    .getJSONObject(i), currentLayer);
                            verifyBounds(item.getLocation(), config);
                            items.add(item);
                        }
                        break;
                    case FOLDERS:
                        FolderConfigJsonParser folderConfigParser = new FolderConfigJsonParser(
                                context);
                        for (int i = 0; i < layerGroupJson.length(); i++) {
                            JSONObject folderData = layerGroupJson.getJSONObject(i);
                            // Children are parsed before the folder because parseFolder takes them
                            // as an argument; only the folder's own location is bounds-checked
                            // below.
                            List<Item> childItems = createFolderItems(context, currentLayer,
                                    config, folderData);

                            FolderItem folder = folderConfigParser.parseFolder(folderData,
                                    currentLayer.getLayer(), childItems, config);
                            verifyBounds(folder.getLocation(), config);
                            items.add(folder);
                        }
                        break;
                }
            } catch (JSONException je) {
                // This also catches a folder that has no "icons" array, because createFolderItems
                // is called inside this try block.
                ConfigExceptionHandler.trackAndThrowException(je, TAG, layerGroupJson, groupType);
            }
        }
        return items;
    }

    /**
     * Creates the icon items contained in a folder, without verifying their bounds.
     */

    protected List<Item> createFolderItems(Context context, Layers currentLayer, Config config,
            JSONObject json) throws JSONException, ConfigException {
        // getJSONArray throws JSONException when "icons" is missing or is not an array, so a
        // folder without children fails instead of producing an empty folder.
        JSONArray folderItemJson = json.getJSONArray(LayerGroups.ICONS.getGroup());
        return createGroupItems(context, currentLayer, LayerGroups.ICONS, config,
                folderItemJson, false);
    }

    /**
     * This final wrapper is the only non-private way into createItems, so subclasses can change
     * how folder children are built but not how groups are dispatched.
     */
    protected final List<Item> createGroupItems(Context context, Layers currentLayer,
            LayerGroups groupType, Config config, JSONArray layerGroupJson,
            boolean shouldVerifyBounds) throws ConfigException {
        return createItems(context, currentLayer, groupType, config, layerGroupJson,
                shouldVerifyBounds);
    }
}
