package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.data.ItemLocation;

/**
 * Config data holder class for shortcut items.
 */
public class ShortcutItemConfigData extends ItemConfigData {

    private final String mName;

    private final String mIconResourceName;

    /**
     * Derived from the icon resource name. It is null when there is no resource name or when the
     * name has no colon.
     */
    private final String mIconResourcePackageName;

    private final String mIconImageUri;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param intent parsed intent data.
     * @param name shortcut name.
     * @param iconResourceName shortcut icon resource name.
     * @param iconImageUri shortcut icon URI.
     */
    public ShortcutItemConfigData(final ItemLocation itemLocation, final String layer,
                                  final Intent intent, final String name,
                                  final String iconResourceName, final String iconImageUri) {
        super(itemLocation, layer, null, intent);
        mName = name;
        mIconResourceName = iconResourceName;
        if (mIconResourceName != null) {
            mIconResourcePackageName = getPackageNameFromResourceName(mIconResourceName);
        } else {
            mIconResourcePackageName = null;
        }
        mIconImageUri = iconImageUri;
    }

    /**
     * Gets the package name of the resource icon.
     * @param name the resource name to extract the package name from.
     * @return package name.
     */
    private String getPackageNameFromResourceName(final String name) {
        // The package is the text before the first colon. For example, "pkg:drawable/icon" gives
        // "pkg"; with no colon the result is null.
        int index = name.indexOf(':');

        // A leading colon gives an empty package name, not null.
        return index != -1 ? name.substring(0, index) : null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ShortcutItemConfigData that = (ShortcutItemConfigData) o;

        // The package name is left out of equals and hashCode because it follows from
        // mIconResourceName.
        if (mIconImageUri != null ? !mIconImageUri.equals(that.mIconImageUri)
                : that.mIconImageUri != null) {
            return false;
        }
        if (mIconResourceName != null ? !mIconResourceName.equals(that.mIconResourceName)
                : that.mIconResourceName != null) {
            return false;
        }
        return !(mName != null ? !mName.equals(that.mName) : that.mName != null);

    }

    /**
     * Gets the icon image URI.
     * @return the URI.
     */
    public String getIconImageUri() {
        return mIconImageUri;
    }

    /**
     * Gets the icon resource name.
     * @return the name.
     */
    public String getIconResourceName() {
        return mIconResourceName;
    }

    /**
     * Gets the package of the icon resource name.
     * @return the package name.
     */
    public String getIconResourcePackageName() {
        return mIconResourcePackageName;
    }

    /**
     * Gets the shortcut name.
     * @return the name.
     */
    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mIconImageUri != null ? mIconImageUri.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // A name and an intent are required. An icon resource name, if given, must contain a colon
        // so a package can be derived. Unlike the base check, the intent needs no component and
        // the location is not checked.
        return mName != null && getIntent() != null
                && (mIconResourceName == null || mIconResourcePackageName != null);
    }

    @Override
    public String toString() {
        return "ShortcutItemConfigData{"
                + "mName=" + mName
                + ", mIconResourceName=" + mIconResourceName
                + ", mIconImageUri=" + mIconImageUri
                + "} "
                + super.toString();
    }
}
