package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;

/**
 * Config data holder class for internal function items.
 */
public class InternalFunctionItemConfigData extends ItemConfigData {

    private final String mType;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param intent parsed intent data.
     */
    public InternalFunctionItemConfigData(final ItemLocation itemLocation, final String layer,
                                          final Intent intent) {
        super(itemLocation, layer, null, intent);

        // The type is derived once from the intent at construction, so it stays fixed and can be
        // used safely in equals and hashCode.
        mType = InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never compares equal to this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        InternalFunctionItemConfigData that = (InternalFunctionItemConfigData) o;

        return !(mType != null ? !mType.equals(that.mType) : that.mType != null);
    }

    /**
     * Gets the internal function item type.
     *
     * @return the type string.
     */
    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Validity rests only on the type being supported. Location and intent are not checked
        // here.
        return InternalFunctionItem.isTypeSupported(mType);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "mType=" + mType
                + "} "
                + super.toString();
    }
}
