/*
 * Turns one widget JSON object into a WidgetItem. The location comes from
 * WidgetItemLocationJsonParser, the "component" string becomes the component of an Intent, and the
 * optional "item_id" and the profile are read next. Everything is packed into a WidgetConfigData
 * and passed to the inherited buildItem. createItem, isItemInfoValid and validateParsedData are
 * the hooks this class supplies to the base ItemConfigParser.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.WidgetConfigData;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigJsonParser extends ItemConfigParser {

    private static final String TAG = WidgetConfigJsonParser.class.getSimpleName();

    /**
     * Creates a new WidgetConfigJsonParser
     *
     * @param appContext
     *            The applications {@link Context}.
     */
    protected WidgetConfigJsonParser(Context appContext) {
        super(appContext);
    }

    private ItemLocation createItemLocation(JSONObject widgetJsonObject, String layer)
            throws ConfigException {
        // A new location parser is made on each call; the widget format needs the integer keys
        // panel, x, y, width and height.
        ItemLocationJsonParser itemLocationParser = new WidgetItemLocationJsonParser();
        return itemLocationParser.parseItemLocation(widgetJsonObject, layer);
    }

    @Override
    protected Item createItem(ItemConfigData configData) throws ConfigException {
        // The cast assumes the data was built by parseWidget; the widget id is the "item_id" read
        // there, which is 0 when absent.
        WidgetConfigData widgetData = (WidgetConfigData) configData;
        ComponentName component = widgetData.getIntent().getComponent();
        UserHandle user = widgetData.getUserHandle();
        int widgetId = widgetData.getId();
        return new WidgetItem(widgetId, component.getPackageName(),
                component.getClassName(), user);
    }

    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        WidgetItem widgetItem = (WidgetItem) item;
        // An item passes only if its location is valid and both the class name and the package
        // name are set.
        return isLocationValid(item) && widgetItem.getClassName() != null
                && widgetItem.getPackageName() != null;
    }

    public WidgetItem parseWidget(JSONObject widgetItem, Layers layer)
            throws ConfigException {
        ComponentName component = null;
        Intent intent = null;
        String componentJson = null;
        ItemLocation location = null;
        try {
            // The location is parsed before the component, so it can already be passed to the
            // exception handler when "component" is missing. The layer name is passed to the
            // location parser.
            location = createItemLocation(widgetItem, layer.getLayer());
            componentJson = widgetItem.getString("component");

            // unflattenFromString expects "package/class"; for example, "com.example/.Clock" gives
            // package com.example and class com.example.Clock.
            component = ComponentName.unflattenFromString(componentJson);
            intent = new Intent();
            intent.setComponent(component);

        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, location, componentJson,
                    intent);
        }

        // These reads sit outside the try block; a missing "item_id" simply gives 0.
        int itemId = widgetItem.optInt("item_id", 0);
        UserHandle user = parseProfile(widgetItem);
        Item item = buildItem(new WidgetConfigData(location, layer.getLayer(), user, intent, itemId));

        // Only a WidgetItem is returned; any other result from buildItem, null included, goes to
        // the exception handler together with the source JSON.
        if (item instanceof WidgetItem) {
            return (WidgetItem) item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsing of widget failed"), TAG, widgetItem, item);
        }
        return null;
    }

    @Override
    protected void validateParsedData(ItemConfigData itemData) throws ConfigException {
        // Whether the data is valid is decided by the data object itself; this override only
        // reports a failure to the handler.
        if (!itemData.isItemConfigDataValid()) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsed data for Vanilla widget is not valid "),
                    TAG, itemData);
        }
    }

}
