package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.AdvWidgetConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for parsing Json Config for a {@link AdvWidgetItem}.
 */
public class AdvWidgetConfigJsonParser extends ItemConfigParser {

    /**
     * Tag passed to ConfigExceptionHandler so failures from this parser can be told apart.
     */
    private static final String TAG = AdvWidgetConfigJsonParser.class.getSimpleName();

     /**
     * Creates instance of {@link AdvWidgetConfigJsonParser}.
     *
     * @param context the context
     */
    protected AdvWidgetConfigJsonParser(Context context) {
        super(context);
    }

    /**
     * Parses the item location.
     *
     * @param widgetObject represents the Json Object to be parsed.
     * @param layer        the layer where the Json Object belongs to.
     * @return item location.
     * @throws ConfigException if unable to parse Json Object.
     */
    private ItemLocation createItemLocation(JSONObject widgetObject, String layer)
            throws ConfigException {
        // A new location parser is made for every call; no parser state is carried between
        // widgets.
        WidgetItemLocationJsonParser widgetItemLocationJsonParser = new
                WidgetItemLocationJsonParser();
        return widgetItemLocationJsonParser.parseItemLocation(widgetObject, layer);
    }

    @Override
    protected Item createItem(ItemConfigData itemConfigData) throws ConfigException {
        AdvWidgetConfigData data = (AdvWidgetConfigData) itemConfigData;
        // The component comes from the intent that parseWidget built from the "component" string.
        ComponentName cn = data.getIntent().getComponent();
        return new AdvWidgetItem(cn.getPackageName(), cn.getClassName(), data.getUuid());
    }

    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        // A widget is accepted only when its location is valid and both package and class names
        // are set.
        return isLocationValid(item) && advWidgetItem.getClassName() != null
                && advWidgetItem.getPackageName() != null;
    }

    /**
     * Parses the Json Object corresponding to a {@link AdvWidgetItem}.
     *
     * @param widgetJsonObject represents the Json Object encapsulating
     *                         the JSON properties of Advanced Widget.
     * @param layers           the layers the advanced widgets belongs to.
     * @return correcponding {@link AdvWidgetItem}
     * @throws ConfigException
     */
    public AdvWidgetItem parseWidget(JSONObject widgetJsonObject, Layers layers)
            throws ConfigException {

        ItemLocation itemLocation = null;
        String component = null;
        UUID uuid = null;
        Intent intent = null;

        try {
            // Location is parsed before the component so that whatever was parsed so far can go to
            // the error tracker.
            itemLocation = createItemLocation(widgetJsonObject, layers.getLayer());
            component = widgetJsonObject.getString("component");
            // "item_uuid" is optional: when it is missing, optString gives an empty string and
            // uuid stays null. A non-empty value that is not a UUID throws
            // IllegalArgumentException, which is reported as a ConfigException below.
            String uuidString = widgetJsonObject.optString("item_uuid");
            if (!TextUtils.isEmpty(uuidString)) {
                uuid = UUID.fromString(uuidString);
            }
            // The component string is expected in flattened "package/class" form.
            ComponentName cn = ComponentName.unflattenFromString(component);
            intent = new Intent();
            intent.setComponent(cn);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, itemLocation, component, intent);
        } catch (IllegalArgumentException e) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException("Invalid item_uuid "
                    + "for Advanced widget: " + e.getMessage()), TAG, itemLocation, component);
        }

        AdvWidgetItem advWidgetItem = null;
        // Advanced widgets carry no user handle, so null is passed for it.
        Item item = buildItem(new AdvWidgetConfigData(itemLocation, layers.getLayer(), null,
                intent, uuid));

        // Any result other than an AdvWidgetItem, including null, is reported as a parse failure.
        if (item instanceof AdvWidgetItem) {
            advWidgetItem = (AdvWidgetItem) item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException("Parsing of Advanced "
                    + "widget failed"), TAG, widgetJsonObject, item);
        }

        return advWidgetItem;
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        if (!(data.isItemConfigDataValid())) {
            String message = "Parsed data for Advanced  is not valid ";
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(message), TAG, data);
        }
    }
}
