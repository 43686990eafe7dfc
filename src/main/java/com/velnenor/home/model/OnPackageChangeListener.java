package com.velnenor.home.model;

import android.os.UserHandle;

/**
 * Installation changes of packages in the package manager. These changes may be applied on a
 * specific user, in accordance with the system's support of multiple users.
 */
public interface OnPackageChangeListener {

    /**
     * An application was installed for a specific user profile.
     *
     * @param packageName the package of the application being installed
     * @param userHandle the user to which the installed application will belong
     */
    void onPackageAdded(String packageName, UserHandle userHandle);

    /**
     * An application was updated for a specific user profile.
     *
     * @param packageName the package of the application being updated
     * @param userHandle the user to which the updated application is installed
     */
    void onPackageChanged(String packageName, UserHandle userHandle);

    /**
     * An application was removed from a specific user profile.
     *
     * @param packageName the package of the application being removed
     * @param userHandle the user from which the application was removed
     */
    void onPackageRemoved(String packageName, UserHandle userHandle);

    /**
     * Some applications is now available that wasn't before for a specific user.
     *
     * @param packages the packages that has become available
     * @param userHandle the user to which the application belongs
     */
    void onPackagesAvailable(String[] packages, UserHandle userHandle);

    /**
     * Some applications is now unavailable (but still installed) for a specific user.
     *
     * @param packages the packages that is now unavailable
     * @param userHandle the user to which the application belongs
     */
    void onPackagesUnavailable(String[] packages, UserHandle userHandle);
}
