package com.velnenor.home.statistics;

import android.os.UserHandle;

/**
 * A class representing item with statistics.
 */
public class StatisticsItem {

    private final String mPackageName;
    private final String mName;
    private final UserHandle mUser;
    /**
     * Only the start count is mutable; package, name and user are fixed at construction.
     */
    private int mStartCount;

    /**
     * Copy constructor.
     *
     * @param statisticsItem the item to copy.
     */
    public StatisticsItem(StatisticsItem statisticsItem) {
        // The copy takes the count at copy time. Later setStartCount calls on either object do not
        // affect the other.
        this(statisticsItem.mPackageName, statisticsItem.mName, statisticsItem.mUser,
                statisticsItem.mStartCount);
    }

    /**
     * Constructs a StatisticsItem with zero start count.
     *
     * @param packageName the packageName.
     * @param name the name of the class to launch.
     * @param user the user for the package.
     */
    public StatisticsItem(String packageName, String name, UserHandle user) {
        // New items start at zero; the first increment raises the count to 1.
        this(packageName, name, user, 0);
    }

    /**
     * Standard constructor.
     *
     * @param packageName the packageName.
     * @param name the name of the class to launch.
     * @param startCount the start count.
     * @param user the user for the package.
     */
    public StatisticsItem(String packageName, String name, UserHandle user, int startCount) {
        mPackageName = packageName;
        mName = name;
        mUser = user;
        mStartCount = startCount;
    }

    /**
     * Returns the name for the activity.
     *
     * @return the name for the activity.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the package name for the item.
     *
     * @return the package name for the item.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns the start count for the item.
     *
     * @return the start count for the item.
     */
    public int getStartCount() {
        return mStartCount;
    }

    /**
     * Returns the user for the package.
     *
     * @return the user for the package.
     */
    public UserHandle getUser() {
        return mUser;
    }

    /**
     * Set the number of times this Item has been started.
     *
     * @param startCount the number of starts.
     */
    public void setStartCount(int startCount) {
        // Any int is stored as given, with no range check.
        mStartCount = startCount;
    }
}
