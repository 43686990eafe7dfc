package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serializer for converting an FolderItem to a JSON object. Uses method from superclass
 * to create a base JSON object then adds additional attributes.
 */
public class FolderJsonSerializer extends ItemSerializer {
    private final Uri mContentProviderUri;

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    protected FolderJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer, Uri contentProviderUri) {
        super(context, itemLocationSerializer);
        mContentProviderUri = contentProviderUri;
    }

    /**
     * Only activity and shortcut sub-items are kept. Other item types inside a folder are dropped.
     */
    private void addIcon(FolderItem item, LayerJsonSerializer serializer, JSONArray icons)
            throws JSONException {
        for (Item subItem : item.getTemporaryItems()) {
            if (subItem instanceof ActivityItem) {
                serializer.addActivity(icons, subItem);
            } else if (subItem instanceof ShortcutItem) {
                serializer.addShortcut(icons, subItem);
            }
        }
    }

    private void addIconsArray(FolderItem folder) throws JSONException {
        JSONArray icons = new JSONArray();
        // The location serializer of this fresh DesktopJsonSerializer is never set, so folder
        // contents get no location attributes. Shortcut bitmaps still use the content provider
        // URI.
        addIcon(folder, new DesktopJsonSerializer(mContext, mContentProviderUri), icons);
        mJsonObject.put("icons", icons);
    }

    /**
     * Non-folder items get neither "name" nor "icons".
     */
    @Override
    public void addAttributes(Item folderItem) throws JSONException {
        if (folderItem instanceof FolderItem) {
            FolderItem folder = (FolderItem) folderItem;
            mJsonObject.put("name", folder.getName());
            addIconsArray(folder);
        }
    }
}
