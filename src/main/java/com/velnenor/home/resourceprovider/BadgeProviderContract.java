package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * The contract of the badges provided by {@link HomeResourceProvider}.
 */
public final class BadgeProviderContract {

    /**
     * The URI of the badges.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.velnenor.home.resourceprovider/badge");

    private BadgeProviderContract() {
    }
}
