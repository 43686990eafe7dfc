/*
 * Builds the JSON object for one layer of the configuration. A subclass first assigns
 * mItemLocationSerializer and then hands each item to one of the add helpers. Each helper builds a
 * new per-item serializer from the shared context, that location serializer and, where needed, the
 * content provider Uri, and appends the item's JSON to the array it is given. addArrays then
 * stores every array in mLayerJson under its group key.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes a layer configuration into a JSON object with all child items. Keeps internal
 * reference to the JSON object so it can be easily recreated.
 */
public abstract class LayerJsonSerializer {

    private static final String TAG =
            LayerJsonSerializer.class.getSimpleName();

    /**
     * Starts as null. Each add helper passes its current value to the item serializer it creates,
     * so it must be set before any item is added. If it is not, ItemSerializer finds it null and
     * writes no location keys.
     */
    protected ItemLocationSerializable mItemLocationSerializer;
    private final Context mContext;
    /**
     * Built in place and returned as the layer result. Because put adds or replaces keys, reusing
     * one instance for a second layer would merge both layers into this object.
     */
    protected final JSONObject mLayerJson;
    private final Uri mContentProviderUri;

    /**
     * @param context Context
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    public LayerJsonSerializer(Context context, Uri contentProviderUri) {
        mContext = context;
        mLayerJson = new JSONObject();
        mContentProviderUri = contentProviderUri;
    }

    /**
     * A fresh ItemSerializer is needed for each item because each one owns its own mJsonObject.
     * Sharing one would return the same object every time, with the attributes of later items
     * added to it.
     */
    protected void addActivity(JSONArray icons, Item activityEntity) throws JSONException {
        ItemSerializer serializer = new ActivityJsonSerializer(mContext, mItemLocationSerializer);
        addJsonObjectToArray(icons, serializer.createObject(activityEntity));
    }

    protected void addAdvWidget(JSONArray advWidgets, Item advWidgetEntity) throws JSONException {
        ItemSerializer serializer =
                new AdvWidgetJsonSerializer(mContext, mItemLocationSerializer);
        addJsonObjectToArray(advWidgets, serializer.createObject(advWidgetEntity));
    }

    /**
     * Writes each array, including empty ones, under the key given by its LayerGroups value. If a
     * group appears twice, the later array replaces the earlier one.
     */
    protected void addArrays(Pair<LayerGroups, JSONArray>... arrays)
            throws JSONException {
        for(Pair<LayerGroups, JSONArray> array : arrays) {
            mLayerJson.put(array.first.getGroup(), array.second);
        }
    }

    /**
     * The folder serializer also gets the content provider Uri because it serializes shortcuts
     * nested in the folder, and those may need the provider to store their icon bitmaps.
     */
    protected void addFolder(JSONArray folders, Item folderEntity) throws JSONException {
        ItemSerializer serializer = new FolderJsonSerializer(mContext, mItemLocationSerializer,
                mContentProviderUri);
        addJsonObjectToArray(folders, serializer.createObject(folderEntity));
    }

    protected void addInternalFunction(JSONArray icons, Item internalFunctionEntity)
            throws JSONException {
        ItemSerializer serializer =
                new InternalFunctionJsonSerializer(mContext, mItemLocationSerializer);
        addJsonObjectToArray(icons, serializer.createObject(internalFunctionEntity));
    }

    /**
     * JSONArray.put appends, so the array keeps the order in which items were iterated.
     */
    protected void addJsonObjectToArray(JSONArray jsonArray, JSONObject jsonObject) {
        jsonArray.put(jsonObject);
    }

    protected void addShortcut(JSONArray icons, Item shortCutItem) throws JSONException {
        ItemSerializer serializer = new ShortcutJsonSerializer(mContext, mItemLocationSerializer,
                mContentProviderUri);
        addJsonObjectToArray(icons, serializer.createObject(shortCutItem));
    }

    protected void addWidget(JSONArray widgets, Item widgetEntity) throws JSONException {
        ItemSerializer serializer = new AndroidWidgetJsonSerializer(mContext,
                mItemLocationSerializer);
        addJsonObjectToArray(widgets, serializer.createObject(widgetEntity));
    }
}
