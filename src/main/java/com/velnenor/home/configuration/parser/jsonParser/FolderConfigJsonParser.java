package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.FolderConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.xmarshmallow.home.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for parsing Json Config for a {@link FolderItem}.
 */
public class FolderConfigJsonParser extends ItemConfigParser {

    private static final String TAG = FolderConfigJsonParser.class.getSimpleName();
    /**
     * Both arrays are loaded once here and passed together to getFolderName to resolve a category
     * into a folder name.
     */
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;

    /**
     * Creates instance of {@link FolderConfigJsonParser} for this class.
     *
     * @param context the context in which the parser will be used
     */
    protected FolderConfigJsonParser(Context context) {
        super(context);

        Resources res = context.getResources();
        mCategories = res.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = res.getStringArray(R.array.home_folder_name_default_txt);
    }

    /**
     * Parses the item location.
     *
     * @param iconObject represents the Json Object to be parsed.
     * @param layer        the layer where the Json Object belongs to.
     * @param config the config the Folder belongs to
     * @return item location.
     * @throws ConfigException if unable to parse Json Object.
     */
    private ItemLocation createItemLocation(JSONObject iconObject, String layer, Config config)
            throws ConfigException {
        ItemLocationJsonParser itemLocationJsonParser;
        // Only desktop and stage configs are supported; any other config type raises
        // ConfigException.
        if (config instanceof DesktopConfig) {
            itemLocationJsonParser = new DesktopItemLocationJsonParser();
        } else if (config instanceof StageConfig) {
            itemLocationJsonParser = new StageItemLocationJsonParser();
        } else {
            throw new ConfigException("Config " + config.toString() + "is not supported");
        }

        return itemLocationJsonParser.parseItemLocation(iconObject, layer);
    }

    /**
     * This method sets the item location and page view name for children.
     *
     * @param items all children of this folder.
     */
    private void updateFolderItemsProperties(List<Item> items) {
        // The index counts up from 0 in list order, so the third child gets 2.
        int count = 0;
        for (Item item : items) {
            // This changes the caller's items in place: each one gets a new location and the
            // "folder" page view name.
            item.setLocation(new ItemLocation(0, count));
            item.setPageViewName("folder");
            count++;
        }
    }

    @Override
    protected Item createItem(ItemConfigData itemConfigData) throws ConfigException {
        FolderConfigData data = (FolderConfigData) itemConfigData;
        String name;
        // When a category is set it wins over the "name" value from JSON.
        if (data.isCategorySet()) {
            name = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames,
                    data.getCategory());
        } else {
            name = data.getName();
        }
        FolderItem folderItem = new FolderItem(name, null);
        List<Item> items = data.getFolderItems();
        // Child properties are set before the items are handed to the folder.
        updateFolderItemsProperties(items);
        folderItem.addTemporaryItems(items);
        return folderItem;
    }

    /**
     * Check if item info is valid.
     *
     * @param item to verify
     * @return true if valid, false otherwise
     */
    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        FolderItem folderItem = (FolderItem) item;
        // A folder is accepted only when its location is valid and it has a name.
        return isLocationValid(item) && folderItem.getName() != null;
    }

    /**
     * Parses the Json Object corresponding to a {@link FolderItem}.
     *
     * @param folderObject represents the Json Object encapsulating the JSON properties of Folder.
     * @param layerName the layer the item belongs to.
     * @param itemsList list of child items
     * @param config config of the given item
     * @return correcponding {@link FolderItem}
     * @throws ConfigException
     */
    public FolderItem parseFolder(JSONObject folderObject, String layerName,
            List<Item> itemsList, Config config) throws ConfigException {

        ItemLocation itemLocation = null;
        String folderName = null;

        try {
            itemLocation = createItemLocation(folderObject, layerName, config);
            // "name" is required even when a category is given, because getString throws when it
            // is missing.
            folderName = folderObject.getString("name");
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, itemLocation, null);
        }

        // "category" is optional. An empty or missing value means no category is set.
        String category = folderObject.optString("category", "");
        FolderItem folderItem = null;
        Item item = buildItem(new FolderConfigData(itemLocation, layerName, folderName,
                category, !TextUtils.isEmpty(category), itemsList));

        if (item instanceof FolderItem) {
            folderItem = (FolderItem) item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Parsing of folder failed"), TAG, folderObject, item);
        }

        return folderItem;
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        // The cast means only FolderConfigData is accepted here; any other data type raises
        // ClassCastException.
        if (!(((FolderConfigData) data).isItemConfigDataValid())) {
            String message = "Parsed data for Folder is not valid ";
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(message), TAG, data);
        }
    }
}
