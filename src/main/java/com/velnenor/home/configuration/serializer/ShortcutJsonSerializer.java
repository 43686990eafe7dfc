/*
 * Serializes a shortcut item with its label as "name", its intent as a URI string, and one icon
 * reference. The icon is the resource name under "icon_resource". When there is no resource name,
 * the bitmap is inserted through the content provider and the returned Uri is written under
 * "image". The base class adds profile and location keys after this.
 */
package com.velnenor.home.configuration.serializer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONException;

/**
 * Serializer for converting an ShortcutItem to a JSON object. Uses method from superclass
 * to create a base JSON object then adds additional attributes.
 */
public class ShortcutJsonSerializer extends ItemSerializer {
    private final Uri mContentProviderUri;

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    protected ShortcutJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer, Uri contentProviderUri) {
        super(context, itemLocationSerializer);
        mContentProviderUri = contentProviderUri;
    }

    /**
     * Converts the bitmap to bytes, stores them under column "icon" at mContentProviderUri, and
     * returns whatever ContentResolver.insert gives back. A missing provider Uri throws
     * JSONException, which fails the whole layer through the callers' JSON error path.
     */
    private Uri pushIconBlob(Bitmap iconBitmap) throws JSONException {
        Uri iconUri = null;
        if (mContentProviderUri != null) {
            ContentValues values = new ContentValues();
            byte[] blob =
                    BitmapUtils.convertBitmapToByteArray(iconBitmap);
            values.put("icon", blob);

            ContentResolver resolver = mContext.getContentResolver();
            iconUri = resolver.insert(mContentProviderUri, values);
        } else {
            throw new JSONException("Missing content provider needed to serialize shortcut icon "
                    + "bitmap");
        }
        return iconUri;
    }

    @Override
    public void addAttributes(Item shortcutItem) throws JSONException {
        // Items of any other type add nothing here, so the object gets only profile and location
        // keys.
        if (shortcutItem instanceof ShortcutItem) {
            ShortcutItem shortcut = (ShortcutItem) shortcutItem;
            mJsonObject.put("name", shortcut.getLabel());
            String shortcutIntent = shortcutItem.getIntent().toUri(0);
            mJsonObject.put("intent", shortcutIntent);

            // A resource name takes priority, and the bitmap is read only when it is null. If both
            // are absent, the object has no icon key.
            String iconResourceName = shortcut.getIconResourceName();
            if (iconResourceName != null) {
                mJsonObject.put("icon_resource", iconResourceName);
            } else {
                Bitmap iconBitmap = shortcut.getBitmap();
                if (iconBitmap != null) {
                    Uri iconContentProviderUri = pushIconBlob(iconBitmap);
                    // A null insert result leaves out the "image" key without raising an error.
                    if (iconContentProviderUri != null) {
                        mJsonObject.put("image",
                                iconContentProviderUri.toString());
                    }
                }
            }
        }
    }
}
