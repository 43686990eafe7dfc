package com.velnenor.home.storage;

import android.os.UserHandle;

/**
 * The badge of one activity, as stored in a row of the badge table.
 */
public class BadgeData {

    private final String mBadge;
    private final String mPackageName;
    private final String mActivityClassName;
    private final UserHandle mUser;

    /**
     * Standard constructor.
     *
     * @param badge the badge label.
     * @param packageName the package name of the activity.
     * @param activityClassName the class name of the activity.
     * @param user the user of the activity.
     */
    public BadgeData(String badge, String packageName, String activityClassName,
            UserHandle user) {
        mBadge = badge;
        mPackageName = packageName;
        mActivityClassName = activityClassName;
        mUser = user;
    }

    /**
     * Returns the badge label.
     *
     * @return the badge label.
     */
    public String getBadge() {
        return mBadge;
    }

    /**
     * Returns the package name of the activity.
     *
     * @return the package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns the class name of the activity.
     *
     * @return the class name.
     */
    public String getActivityClassName() {
        return mActivityClassName;
    }

    /**
     * Returns the user of the activity.
     *
     * @return the user.
     */
    public UserHandle getUser() {
        return mUser;
    }
}
