package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.HomeDebug;

/**
 * Identity is the package name, class name and user. Location and page view name are not part of
 * it, so a new ActivityItem(pkg, cls) matches any placement of that component for the current
 * user.
 */
public class ActivityItem extends Item {

    private final String mName;

    private final String mPackageName;

    private final UserHandle mUser;

    /**
     * Creates a new ActivityItem using the current user as specified by
     * {@link android.os.Process#myUserHandle()}.
     * If the user might differ from the current user, use the constructor
     * accepting a user parameter instead.
     *
     * @param cn The identifier of the Activity to represent.
     */
    public ActivityItem(ComponentName cn) {
        this(cn, Process.myUserHandle());
    }

    /**
     * Creates a new ActivityItem from a ComponentName and a user.
     *
     * @param cn The identifier of the Activity to represent.
     * @param user The user that the Activity belongs to.
     */
    public ActivityItem(ComponentName cn, UserHandle user) {
        // The user is stored as given and may be null; equals and hashCode treat null as a
        // distinct user value.
        this(cn.getPackageName(), cn.getClassName(), user);
    }

    /**
     * Creates a new ActivityItem as a copy of another ActivityItem.
     *
     * @param activityItem The ActivityItem to copy from.
     */
    public ActivityItem(ActivityItem activityItem) {
        // super(Item) assigns a fresh unique id, so the copy shares identity through equals but
        // not getUniqueId.
        super(activityItem);
        mPackageName = activityItem.mPackageName;
        mName = activityItem.mName;
        mUser = activityItem.mUser;
    }

    public ActivityItem(PackageHandler.AppInfo appInfo) {
        this(appInfo.getComponentName(), appInfo.getUser());
    }

    public ActivityItem(String packageName, String className) {
        this(packageName, className, Process.myUserHandle());
    }

    public ActivityItem(String packageName, String className, UserHandle user) {
        // Both names are required because equals and hashCode dereference them without null
        // checks.
        if (packageName == null || className == null) {
            throw new IllegalArgumentException();
        }

        this.mPackageName = packageName;
        this.mName = className;
        this.mUser = user;
    }

    /**
     * Two ActivityItems are considered identical if their component names are
     * the same and their users are the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ActivityItem other = (ActivityItem) o;

        if (!mName.equals(other.mName)) {
            return false;
        }
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if (mUser != null ? !mUser.equals(other.mUser) : other.mUser != null) {
            return false;
        }

        return true;
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName, mName));

        // NEW_TASK lets the launch start from a non-activity context; RESET_TASK_IF_NEEDED lets
        // the system reset the app's existing task when bringing it forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public UserHandle getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items hash alike.
        int result = mPackageName.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                " [" +
                HomeDebug.getShortComponentString(mPackageName, mName) +
                ", " +
                mUser +
                ", " +
                getPageViewLocationString() +
                "]";
    }
}
