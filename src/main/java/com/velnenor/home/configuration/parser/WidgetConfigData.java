package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

/**
 * Config data holder class for widgets.
 */
public class WidgetConfigData extends ItemConfigData {

    private final int mId;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param userHandle the {@link UserHandle}
     * @param intent parsed intent data.
     * @param id widget identifier.
     */
    public WidgetConfigData(final ItemLocation itemLocation, final String layer,
                            final UserHandle userHandle, final Intent intent, final int id) {
        // Unlike shortcuts and folders, widgets keep the user handle, and validity requires it.
        super(itemLocation, layer, userHandle, intent);
        mId = id;
    }

    /**
     * Checks if user handle is valid (i.e != null).
     *
     * @return boolean - if user handle is valid
     */
    private boolean isUserHandleValid() {
        return getUserHandle() != null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WidgetConfigData)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final WidgetConfigData that = (WidgetConfigData) obj;
        // Equal only when the base fields and the widget ids all match.
        return !(mId != that.mId);
    }

    /**
     * Gets the widget Id.
     *
     * @return the id.
     */
    public int getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mId;
        return result;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Starts from the base rules: an intent with a component, with the location optional. A
        // null user handle, such as from an unresolved profile serial, then makes the widget
        // invalid.
        boolean isValid = super.isItemConfigDataValid();
        isValid = isValid && isUserHandleValid();

        return isValid;
    }

    @Override
    public String toString() {
        return "WidgetConfigData{"
                + "mId=" + mId
                + "} "
                + super.toString();
    }
}
