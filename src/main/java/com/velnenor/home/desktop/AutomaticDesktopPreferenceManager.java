package com.velnenor.home.desktop;

import android.content.Context;

/**
 * Fixed policy for the automatic desktop. Like the manual desktop, except that items are
 * auto-packed when the user setting allows it and the app tray key is not shown. The pages are
 * stored in a store of their own.
 */
public class AutomaticDesktopPreferenceManager extends ManualDesktopPreferenceManager {

    public AutomaticDesktopPreferenceManager(Context context) {
        super(context);
    }

    /**
     * Every app has its place on this desktop (new apps, and the unused ones in a folder), and the
     * dynamic stage keeps no free cell for the app tray key, so the key is not shown.
     */
    @Override
    public boolean allowAppTrayKeyToBeVisible() {
        return false;
    }

    @Override
    public boolean allowAutoPackingOfItems() {
        return true;
    }

    /**
     * Tips are registered by id while both desktop models are loaded, so this desktop's tip has an
     * id other than the manual desktop's (0).
     */
    @Override
    public int getDesktopEnterTipId() {
        return 1;
    }

    @Override
    protected String getSharedPreferencesKey() {
        // Both desktop models store their pages under the same keys, so each needs its own store.
        return "home_desktop_automatic_preferences";
    }
}
