/*
 * Models a placed widget identified by a UUID together with a package and class name, plus an
 * optional map of string customization values. Equality and hashing use only the id, class name
 * and package name, so two items that differ only in customization or location compare equal. The
 * item has no launch intent and reports no user.
 */
package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.util.HomeDebug;

import java.util.HashMap;
import java.util.UUID;

public class AdvWidgetItem extends Item {

    private final UUID mAdvWidgetId;

    private final HashMap<String, String> mCustomizationMap;

    private final String mClassName;

    private final String mPackageName;

    public AdvWidgetItem(String pkgName, String className, UUID advWidgetId) {
        this(pkgName, className, advWidgetId, null);
    }

    public AdvWidgetItem(String pkgName, String className, UUID advWidgetId, HashMap<String, String> customization) {
        this.mAdvWidgetId = advWidgetId;
        this.mPackageName = pkgName;
        this.mClassName = className;
        // Absent and empty maps both become null, so getCustomization returns either null or a
        // non-empty map; passing new HashMap() yields null. A non-empty map is kept by reference,
        // so later changes the caller makes to it show through here.
        this.mCustomizationMap = customization == null || customization.isEmpty() ? null : customization;
    }

    /**
     * Two AdvWidgets are considered identical if they have the same widget id, class name and package name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        AdvWidgetItem other = (AdvWidgetItem) o;

        // Each of the three fields is compared null-safely: two nulls match, while a null and a
        // non-null value do not.
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null) {
                return false;
            }
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId)) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        return true;
    }

    public String getClassName() {
        return mClassName;
    }

    public HashMap<String, String> getCustomization() {
        return mCustomizationMap;
    }

    public UUID getId() {
        return mAdvWidgetId;
    }

    /**
     * No intent is built for this item type; callers get null here and from getUser.
     */
    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public UserHandle getUser() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, so equal items always produce equal
        // hash codes; the customization map is left out of both.
        result = prime * result + ((mAdvWidgetId == null) ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName != null) ? mPackageName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ["
                + HomeDebug.getShortComponentString(mPackageName, mClassName)
                + ", widgetId=" + mAdvWidgetId + ", " + getPageViewLocationString() + "]";
    }

}
