package com.velnenor.home.cui;

import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.WidgetItem;

/**
 * Base class for CuiGridWidgetLeafItem and CuiGridWidgetGroupItem.
 */
public abstract class CuiGridWidgetBaseItem extends WidgetItem {

    /**
     * Constructor for CuiGridWidgetBaseItem.
     *
     * @param className class name
     * @param packageName package name
     */
    public CuiGridWidgetBaseItem(String className, String packageName) {
        // Defaults to the user handle of the calling process.
        this(className, packageName, Process.myUserHandle());
    }

    /**
     * Constructor for CuiGridWidgetBaseItem.
     *
     * @param className class name
     * @param packageName package name
     * @param user Handle of user to which this component is associated.
     */
    public CuiGridWidgetBaseItem(String className, String packageName, UserHandle user) {
        // Every grid widget item passes 0 as the first WidgetItem argument. Note that the package
        // comes before the class here, the reverse of this constructor's parameters.
        super(0, packageName, className, user);
    }

    /**
     * Get label.
     * @return string for label
     */
    public abstract String getLabel();

    /**
     * Get the package name for the icon.
     *
     * @return package name derived from resource
     */
    public abstract String getIconPackageName();

    /**
     * Get the resource id for the icon.
     *
     * @return resource id
     */
    public abstract int getIconResourceId();

}
