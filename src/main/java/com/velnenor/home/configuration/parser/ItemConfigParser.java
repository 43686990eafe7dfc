package com.velnenor.home.configuration.parser;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

/**
 * Abstract class for parsing config items.
 */
public abstract class ItemConfigParser {

    private static final String TAG = ItemConfigParser.class.getSimpleName();

    /**
     * The context.
     */
    protected final Context mContext;

    /**
     * Captured once at construction and returned for items without a profile attribute.
     */
    private final UserHandle mMainUser;

    /**
     * Constructor.
     *
     * @param context the context.
     */
    protected ItemConfigParser(Context context) {
        mContext = context;
        mMainUser = Process.myUserHandle();
    }

    /**
     * Validates the size of an ItemLocation.
     *
     * @param location the {@link ItemLocation}
     * @return true if it is valid
     */
    private boolean isItemLocationSizeValid(ItemLocation location) {
        // Both spans must be at least 1. Zero or negative spans are rejected.
        if (location.grid.rowSpan > 0 && location.grid.colSpan > 0) {
            return true;
        }
        return false;
    }

    /**
     * Validates the item location based on the page view.
     *
     * @param item the {@link Item}
     * @return true is the item location is valid
     */
    private boolean isItemLocationValid(Item item) {
        boolean result = true;
        String pageViewName = item.getPageViewName();

        ItemLocation location = item.getLocation();

        // A switch on a null String throws NullPointerException, so a null page view name (a null
        // layer) fails here.
        switch (pageViewName) {
            case "desktop_automatic":
            case "desktop":
                // -1 marks an unset value. Desktop items need page, column, row and a positive
                // size.
                if (location.page == -1 || location.grid.col == -1 || location.grid.row == -1
                        || !isItemLocationSizeValid(location)) {
                    result = false;
                }
                break;
            case "stage_dynamic":
            case "stage":
                // Stage items are placed by position only.
                if (location.position == -1) {
                    result = false;
                }
                break;
            // Items in a temporary folder need no location checks.
            case "temp_folder":
                break;
            // Any other page view name is invalid.
            default:
                result = false;
        }
        return result;
    }

    /**
     * Sets item properties from the config data.
     *
     * @param location the {@link ItemLocation}
     * @param item the {@link Item}
     * @param pageViewName the page view name
     */
    private void setProperties(final ItemLocation location, Item item, String pageViewName) {
        item.setPageViewName(pageViewName);
        item.setLocation(location);
    }

    /**
     * Validate item config data. Should throw an exception if the data is not valid. Overriding
     * classes can check for specific values and throw an exception if they are mandatory but
     * missing.
     *
     * @param configData to validate.
     * @throws ConfigException if the config data is not valid.
     */
    protected abstract void validateParsedData(ItemConfigData configData) throws ConfigException;

    /**
     * Instantiates an {@link Item} with content based on its ConfigData.
     *
     * @param configData the configuration data
     * @return item an instance of the Item class containing all its content
     * @throws ConfigException if an Item cannot be created from its config data
     */
    protected abstract Item createItem(ItemConfigData configData) throws ConfigException;

    /**
     * Checks to see if the item's location info is valid. It only checks the location
     * parameters (page view name and corresponding location parameters).
     *
     * @param item the item to verify
     * @return true if it is valid, false otherwise
     */
    protected final boolean isLocationValid(Item item) {
        return isItemLocationValid(item);
    }

    /**
     * Checks to see if the item's info is valid.
     *
     * @param item to check
     * @return true if valid
     */
    protected abstract boolean isItemInfoValid(Item item) throws ConfigException;

    /**
     * Parses an Item from its config data.
     *
     * @param configData the config data
     * @return the parsed Item instance
     * @throws ConfigException if some information in the config data or the instantiated Item is not
     * valid
     */
    protected final Item buildItem(ItemConfigData configData) throws ConfigException {
        // Order matters. Config data is validated before the item is created, and properties are
        // set before isItemInfoValid so checks can read the location and page view name.
        validateParsedData(configData);

        Item item = createItem(configData);

        setProperties(configData.getItemLocation(), item, configData.getLayer());

        // Invalid item info returns null rather than throwing, so callers must handle a null item.
        if (!isItemInfoValid(item)) {
            return null;
        }
        return item;
    }

    /**
     * Parses the user handle attribute, if it is set to -1, the main user is used. Otherwise,
     * we will get the user for serial. If it is not able to find the user for serial, the method
     * returns null.
     *
     * @param itemObject the object to parse
     * @return the user handle.
     */
    protected UserHandle parseProfile(JSONObject itemObject) {
        // A missing profile attribute defaults to -1, which selects the main user.
        long serialNumber = itemObject.optLong("profile", -1);
        UserHandle userHandle;

        if (serialNumber == -1) {
            userHandle = mMainUser;
        } else {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            // Returns null when no user has this serial number, so the caller may receive null.
            userHandle = userManager.getUserForSerialNumber(serialNumber);
        }

        return userHandle;
    }
}
