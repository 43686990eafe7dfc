package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;

import com.velnenor.home.model.UserComponentName;

import java.util.ArrayList;

/**
 * Widget data class.
 */
public class CuiGridWidgetGroupItem extends CuiGridWidgetBaseItem {

    /**
     * ArrayList of component names for the widgets in this category.
     */
    private final ArrayList<UserComponentName> mWidgetProviders;

    /** String for label. */
    private String mLabel;

    /** String for icon package name. */
    private String mIconPackageName;

    /** Resource id for the icon. */
    private int mIconResourceId;

    /** The category name of this item. */
    private final String mCategoryName;

    /**
     * This public list is not part of equals or hashCode.
     */
    public final ArrayList<AppWidgetProviderInfo> mProviders;

    /**
     * Constructor for CuiGridWidgetGroupItem.
     *
     * @param categoryName category name
     */
    public CuiGridWidgetGroupItem(String categoryName) {
        // A group has no provider of its own, so empty class and package names are passed.
        super("", "");
        // The category name must not be null, because equals and hashCode depend on it.
        if (categoryName == null) {
            throw new IllegalArgumentException();
        }
        mCategoryName = categoryName;
        mWidgetProviders = new ArrayList<UserComponentName>();
        mProviders = new ArrayList<AppWidgetProviderInfo>();
    }

    @Override
    public String getLabel() {
        // Null until setLabel is called. A group with a null label is left out of the first-level
        // grid.
        return mLabel;
    }


    @Override
    public String getIconPackageName() {
        return mIconPackageName;
    }

    @Override
    public int getIconResourceId() {
        return mIconResourceId;
    }

    /**
     * Sets label.
     *
     * @param label String for label
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Sets the package name for the icon.
     *
     * @param iconPackageName name
     */
    public void setIconPackageName(String iconPackageName) {
        mIconPackageName = iconPackageName;
    }

    /**
     * Sets the resource id for the icon.
     *
     * @param iconResourceId resource id of the icon
     */
    public void setIconResourceId(int iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    /**
     * Adds widget provider component name.
     *
     * @param widget Component name for the widget
     */
    public void addWidgetProvider(UserComponentName widget) {
        mWidgetProviders.add(widget);
    }

    /**
     * Returns a copy of the component names.
     *
     * @return array of component names for the widgets in this category
     */
    public UserComponentName[] getWidgetProviders() {
        // Returns a new array each time, so providers added later do not appear in an earlier
        // result.
        return mWidgetProviders.toArray(new UserComponentName[mWidgetProviders.size()]);
    }

    /**
     * Get the category name of the item.
     *
     * @return category name
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the category name is hashed. This stays consistent with equals, which requires
        // equal category names.
        result = prime * result + ((mCategoryName == null) ? 0 : mCategoryName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two groups are equal only if WidgetItem equality holds, the classes match and the
        // category names are equal.
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (!super.equals(obj)) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            CuiGridWidgetGroupItem other = (CuiGridWidgetGroupItem) obj;
            if (!mCategoryName.equals(other.getCategoryName())) {
                result = false;
            }
        }
        return result;
    }

}
