package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

/**
 * Config data holder class for advanced widgets.
 */
public class AdvWidgetConfigData extends ItemConfigData {

    /**
     * May be null; equals and hashCode both treat two null UUIDs as equal, so a missing UUID never
     * breaks comparison.
     */
    private final UUID mUuid;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param userHandle the {@link UserHandle}
     * @param intent parsed intent data.
     * @param uuid advanced widget UUID.
     */
    public AdvWidgetConfigData(final ItemLocation itemLocation, final String layer,
                               final UserHandle userHandle, final Intent intent, final UUID uuid) {
        super(itemLocation, layer, userHandle, intent);
        mUuid = uuid;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdvWidgetConfigData)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final AdvWidgetConfigData that = (AdvWidgetConfigData) obj;
        // Base fields must match first; then two null UUIDs count as equal, and a non-null UUID
        // must equal the other's.
        return !(mUuid != null ? !mUuid.equals(that.mUuid) : that.mUuid != null);
    }

    /**
     * Gets the UUID.
     *
     * @return UUID - the UUID.
     */
    public UUID getUuid() {
        return mUuid;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the UUID to the base hash with a null UUID contributing 0, so objects that are
        // equal hash alike.
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdvWidgetConfigData{"
                + "mUuid=" + mUuid
                + "} "
                + super.toString();
    }
}
