package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes an item data entity to JSON object. Keeps internal
 * reference to the JSON object so it can be easily recreated.
 */
public abstract class ItemSerializer {
    /**
     * Each instance fills exactly one JSON object. An instance therefore serializes one item, and
     * a second createObject call writes into the same object.
     */
    protected final Context mContext;
    protected final JSONObject mJsonObject;
    private final ItemLocationSerializable mItemLocationSerializable;

    /**
     * @param context Context
     * @param itemLocationSerializer Nullable: can be null if location attributes are added manually
     */
    protected ItemSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        mContext = context;
        mJsonObject = new JSONObject();
        mItemLocationSerializable = itemLocationSerializer;
    }

    /**
     * With no location serializer, location keys are left out. Folder contents rely on this.
     */
    private void addLocationAttributes(Item item) throws JSONException {
        if (mItemLocationSerializable != null) {
            mItemLocationSerializable.addLocationAttributes(mJsonObject, item);
        }
    }

    /**
     * No "profile" key is written for a null user or for the user this process runs as.
     */
    private void addProfileAttribute(Item item) throws JSONException {
        UserHandle userHandle = item.getUser();

        if (userHandle != null) {
            if (!(Process.myUserHandle().equals(userHandle))) {
                // Check for UserHandle equals, exclude primary profile.

                UserManager userManager =
                        (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                // The profile is stored as the UserManager serial number, a long, rather than the
                // UserHandle itself.
                long profile = userManager.getSerialNumberForUser(userHandle);

                mJsonObject.put("profile", profile);
            }
        }
    }

    /**
     * @param item Javabeen to retrieve attributes from
     * @throws JSONException If operations on the JSON object fail
     */
    public abstract void addAttributes(Item item) throws JSONException;

    /**
     * @param item Javabeen to construct an object from
     * @return A JSON representation of a javabeen
     * @throws JSONException If operations on the JSON object fail
     */
    public final JSONObject createObject(Item item) throws JSONException {
        // Subclass attributes go first, then profile, then location. A later step writing an
        // existing key would overwrite the earlier value.
        addAttributes(item);
        addProfileAttribute(item);
        addLocationAttributes(item);
        return mJsonObject;
    }
}
