package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

/**
 * BroadcastReceiver for user profile-related intent aimed for
 * {@link com.velnenor.home.model.PackageHandler}.
 */
public class ProfileReceiver extends BroadcastReceiver {

    private final PackageHandler mPackageHandler;

    /**
     * Creates a new user profile handler to notify the supplied package handler of user profile
     * changes.
     *
     * @param packageHandler the PackageHandler to notify when a user has been added or removed.
     */
    public ProfileReceiver(final PackageHandler packageHandler) {
        // Rejected here so onReceive can use the handler without a null check.
        if (packageHandler == null) {
            throw new IllegalArgumentException("Null not allowed for packageHandler");
        }
        mPackageHandler = packageHandler;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Switching on a null action string throws NullPointerException. Other actions are
        // ignored, and an intent without EXTRA_USER notifies nothing.
        switch (intent.getAction()) {
            case Intent.ACTION_MANAGED_PROFILE_ADDED:
                UserHandle addedUser = intent.getParcelableExtra(Intent.EXTRA_USER);
                if (addedUser != null) {
                    mPackageHandler.profileAdded(addedUser);
                }
                break;

            case Intent.ACTION_MANAGED_PROFILE_REMOVED:
                UserHandle removedUser = intent.getParcelableExtra(Intent.EXTRA_USER);
                if (removedUser != null) {
                    mPackageHandler.profileRemoved(removedUser);
                }
                break;

            default:
                break;
        }
    }
}
