/*
 * Value key pairing a package name with a UserHandle for set lookups. It compares field by field,
 * and either field may be null.
 */
package com.velnenor.home.model;

import android.os.UserHandle;

import java.util.Objects;

/**
 * Package name with UserHandle
 */
public class UserPackage {

    public final String packageName;

    public final UserHandle user;

    public UserPackage(String packageName, UserHandle user) {
        this.packageName = packageName;
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserPackage that = (UserPackage) o;

        if (!Objects.equals(packageName, that.packageName)) {
            return false;
        }
        return Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        // A null name hashes as 1, which stays consistent with equals because two null names
        // compare equal.
        int result = packageName == null ? 1 : packageName.hashCode();
        result = 31 * result + (user == null ? 0 : user.hashCode());
        return result;
    }

}
