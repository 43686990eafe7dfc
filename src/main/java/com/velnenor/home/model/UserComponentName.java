/*
 * Pairs an Android ComponentName with a UserHandle so that the same widget component under
 * different users makes distinct keys in sets and maps. Both equals and hashCode combine the two
 * fields, and a null user is treated as a value of its own.
 */
package com.velnenor.home.model;

import android.content.ComponentName;
import android.os.UserHandle;

/**
 * ComponentName with UserHandle
 */
public class UserComponentName {

    private final ComponentName mComponentName;
    private final UserHandle mUser;

    public UserComponentName(ComponentName componentName, UserHandle user) {
        mComponentName = componentName;
        mUser = user;
    }

    /**
     * Convenience form that builds the ComponentName from the package and class names.
     */
    public UserComponentName(String packageName, String className, UserHandle user) {
        this(new ComponentName(packageName, className), user);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserComponentName that = (UserComponentName) o;

        if (!mComponentName.equals(that.mComponentName)) {
            return false;
        }
        // A null user matches only another null user, which keeps equals in step with hashCode.
        return mUser != null ? mUser.equals(that.mUser) : that.mUser == null;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public UserHandle getUser() {
        return mUser;
    }

    /**
     * A null argument gives false, because String.equals(null) is false.
     */
    public boolean hasPackageName(String packageName) {
        return mComponentName.getPackageName().equals(packageName);
    }

    public boolean hasUser(UserHandle user) {
        return mUser != null ? mUser.equals(user) : user == null;
    }

    @Override
    public int hashCode() {
        int result = mComponentName.hashCode();
        // A null user adds 0, so equal instances always hash the same.
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return mComponentName.toString() + ", mUser= " + mUser;
    }
}
