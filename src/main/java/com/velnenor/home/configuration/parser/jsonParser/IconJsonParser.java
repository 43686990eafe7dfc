/*
 * Turns one JSON icon entry into an Item. parseIcon reads the "intent" URI and classifies it as an
 * internal function, a shortcut or an activity. It then wraps the fields in the matching
 * ItemConfigData and passes that to the inherited buildItem. createItem maps each data class back
 * to InternalFunctionItem, ShortcutItem or ActivityItem. When a location is requested, a stage or
 * desktop location parser is chosen from the layer name.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.parser.InternalFunctionItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.ShortcutItemConfigData;
import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.util.HomeUtils;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for parsing Json Config for a {@link Item}.
 */
public class IconJsonParser extends ItemConfigParser {

    private static final String TAG = IconJsonParser.class.getSimpleName();
    /**
     * The single column read from a shortcut icon's content URI.
     */
    private static final String[] SHORTCUT_ICON_PROJECTION = {
        "icon",
    };

    /**
     * Creates instance of {@link IconJsonParser}.
     *
     * @param context the context in which the parser will be used
     */
    public IconJsonParser(Context context) {
        super(context);
    }

    /**
     * Parses the item location.
     *
     * @param iconObject represents the Json Object to be parsed.
     * @param layer the layer where the configuration belongs to.
     * @return item location.
     * @throws ConfigException if unable to parse Json Object.
     */
    private ItemLocation createItemLocation(JSONObject iconObject, String layer)
            throws ConfigException {
        ItemLocation itemLocation = null;
        // Any layer name other than these four leaves the location null instead of raising an
        // error.
        switch (layer) {
            case "stage":
            case "stage_dynamic":
                StageItemLocationJsonParser stageItemLocationJsonParser = new
                        StageItemLocationJsonParser();
                itemLocation = stageItemLocationJsonParser.parseItemLocation(iconObject, layer);
                break;
            case "desktop":
            case "desktop_automatic":
                DesktopItemLocationJsonParser desktopItemLocationJsonParser = new
                        DesktopItemLocationJsonParser();
                itemLocation = desktopItemLocationJsonParser.parseItemLocation(iconObject, layer);
                break;
            default:
                break;
        }
        return itemLocation;
    }

    /**
     * Queries the content URI for the "icon" column and decodes the first row's blob into a
     * Bitmap. A null cursor gives a null bitmap. An exception from the query, the column lookup or
     * the decode is wrapped in a ConfigException. try-with-resources closes the cursor on every
     * path.
     */
    private Bitmap getIconFromUriBlob(String uriString) throws ConfigException {
        Bitmap bitmap = null;
        Uri uri = Uri.parse(uriString);
        try (Cursor c = mContext.getContentResolver().query(uri, SHORTCUT_ICON_PROJECTION, null,
                null, null)) {
            if (c != null) {
                c.moveToFirst();
                byte[] data = c.getBlob(c.getColumnIndexOrThrow("icon"));
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            throw new ConfigException(e);
        }
        return bitmap;
    }

    @Override
    protected Item createItem(ItemConfigData itemConfigData) throws ConfigException {
        Item item;
        // Shortcut and internal-function data are tested by class first. Anything else, including
        // plain ItemConfigData, becomes an ActivityItem.
        if (itemConfigData instanceof ShortcutItemConfigData) {
            ShortcutItemConfigData data = (ShortcutItemConfigData) itemConfigData;
            ShortcutItem icon = new ShortcutItem(null, data.getName(), data.getIntent());
            item = icon;
            String iconResourceName = data.getIconResourceName();
            if (!TextUtils.isEmpty(iconResourceName)) {
                icon.setShortcutData(
                        data.getIconResourcePackageName(), iconResourceName);
            }
            // If both a resource name and an image URI are present, setShortcutData runs twice,
            // and the image call comes last.
            String iconImageUriString = data.getIconImageUri();
            if (!TextUtils.isEmpty(iconImageUriString)) {
                icon.setShortcutData(getIconFromUriBlob(iconImageUriString), null, null);
            }
        } else if (itemConfigData instanceof InternalFunctionItemConfigData) {
            item = new InternalFunctionItem(((InternalFunctionItemConfigData) itemConfigData)
                    .getType(), mContext.getApplicationContext());
        } else {
            // The user handle comes from parseProfile in parseIcon. When it is null, the
            // constructor without a handle is used.
            UserHandle userHandle = itemConfigData.getUserHandle();
            ComponentName component = itemConfigData.getIntent().getComponent();
            if (userHandle != null) {
                item = new ActivityItem(component, userHandle);
            } else {
                item = new ActivityItem(component);
            }
        }
        return item;
    }

    @Override
    public boolean isItemInfoValid(Item item) throws ConfigException {
        ItemLocation itemLocation = item.getLocation();
        boolean isIconInfoValid;
        // Internal-function items need a location. Other items always need an intent, and their
        // location is checked only when one was parsed.
        if (item instanceof InternalFunctionItem) {
            isIconInfoValid = itemLocation != null
                    && isLocationValid(item);
        } else if (itemLocation != null) {
            isIconInfoValid = item.getIntent() != null
                    && isLocationValid(item);
        } else {
            isIconInfoValid = item.getIntent() != null;
        }
        return isIconInfoValid;
    }

    /**
     * Parses the Json Object corresponding to a {@link Item}.
     *
     * @param iconObject represents the Json Object encapsulating
     *         the JSON properties of Entry.
     * @param layerName represents the value of the layer (Stage or Desktop) the application icon
     * would belong to.
     * @param parseLocation if true, the location will be parsed
     * @return correcponding {@link Item}
     * @throws ConfigException
     */
    public Item parseIcon(JSONObject iconObject, String layerName, boolean parseLocation)
            throws ConfigException {
        ItemLocation itemLocation = null;
        String intentUri = null;
        Intent intent = null;
        Item item = null;

        try {
            // With parseLocation false, itemLocation stays null, which isItemInfoValid accepts for
            // non-internal items.
            if (parseLocation) {
                itemLocation = createItemLocation(iconObject, layerName);
            }
            intentUri = iconObject.getString("intent");
            // A malformed intent URI throws URISyntaxException, which is reported with the raw
            // string.
            intent = Intent.parseUri(intentUri, 0);
            boolean isInternalFunction = InternalFunctionJsonSerializer.isInternalFunction(intent);
            // An intent that is neither an internal function nor an activity intent is treated as
            // a shortcut.
            boolean isShortcut = !isInternalFunction && !HomeUtils.isActivityIntent(intent);
            ItemConfigData data;

            if (isInternalFunction) {
                data = new InternalFunctionItemConfigData(itemLocation, layerName, intent);
            } else if (isShortcut) {
                // Shortcuts must have a "name". "icon_resource" and "image" are optional and stay
                // null when absent.
                String iconName = iconObject.getString("name");
                String iconResourceName = iconObject.optString(
                        "icon_resource", null);
                String imageUri = iconObject.optString(
                        "image", null);
                data = new ShortcutItemConfigData(itemLocation, layerName, intent, iconName,
                        iconResourceName, imageUri);
            } else {
                UserHandle userHandle = parseProfile(iconObject);
                data = new ItemConfigData(itemLocation, layerName, userHandle, intent);
            }

            item = buildItem(data);
        } catch (JSONException e) {
            // JSON errors are reported with the intent parsed so far, which is null if "intent"
            // itself was missing.
            ConfigExceptionHandler.trackAndThrowException(e, TAG, intent);
        } catch (URISyntaxException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, intentUri);
        }

        // A null result from buildItem is reported with the whole JSON object for context.
        if (item == null) {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Icon parsing failed"), TAG, iconObject);
        }

        return item;
    }

    @Override
    public void validateParsedData(ItemConfigData data) throws ConfigException {
        // Rejects data whose own validity check fails, reporting it with the data object.
        if (!(data.isItemConfigDataValid())) {
            String message = "Invalid parsed icon data";
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(message), TAG, data);
        }
    }
}
