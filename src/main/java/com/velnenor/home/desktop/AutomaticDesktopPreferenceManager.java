package com.velnenor.home.desktop;

import android.content.Context;

import com.xmarshmallow.home.R;

/**
 * Fixed policy for the automatic desktop. Like the manual desktop, except that items are
 * auto-packed when the user setting allows it. The pages are stored in a store of their own.
 */
public class AutomaticDesktopPreferenceManager extends DesktopPreferenceManager {

    public AutomaticDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    public boolean allowAppTrayKeyToBeVisible() {
        return true;
    }

    @Override
    public boolean allowAutoPackingOfItems() {
        return true;
    }

    @Override
    public boolean allowDeletionOfPageContainingItems() {
        return true;
    }

    @Override
    public boolean allowPushingAroundItems() {
        return true;
    }

    @Override
    public boolean allowUserToAddAppsToDesktop() {
        return true;
    }

    @Override
    public int getDefaultHomePage() {
        return mContext.getResources().getInteger(R.integer.desktop_default_home_page);
    }

    @Override
    public int getDefaultNbrOfPages() {
        return mContext.getResources().getInteger(R.integer.desktop_number_of_pages);
    }

    @Override
    public int getDesktopEnterTipId() {
        return 0;
    }

    @Override
    protected int getMaxNumberOfPages() {
        return 7;
    }

    @Override
    protected String getSharedPreferencesKey() {
        // Both desktop models store their pages under the same keys, so each needs its own store.
        return "home_desktop_automatic_preferences";
    }
}
