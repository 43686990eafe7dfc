/*
 * Preferences for the manually arranged desktop. They allow pushing items around, deleting pages
 * that hold items and user-added apps, but no auto-packing. The page count and home page come from
 * resources, with at most 7 pages, and the values are stored under their own shared-preferences
 * key.
 */
package com.velnenor.home.desktop;

import android.content.Context;

import com.xmarshmallow.home.R;

public class ManualDesktopPreferenceManager extends DesktopPreferenceManager {

    public ManualDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    public boolean allowAppTrayKeyToBeVisible() {
        return true;
    }

    @Override
    public boolean allowAutoPackingOfItems() {
        return false;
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
        // 0 is returned as the tip id for entering the desktop.
        return 0;
    }

    @Override
    protected int getMaxNumberOfPages() {
        // A fixed ceiling of 7 pages, separate from the resource-defined default page count.
        return 7;
    }

    @Override
    protected String getSharedPreferencesKey() {
        return "home_desktop_preferences";
    }
}
