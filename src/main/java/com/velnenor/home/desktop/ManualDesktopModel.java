/*
 * A desktop model that turns activation, preparation for activation and automatic placement of
 * newly installed apps into no-ops. Its stage page view is named "stage". When the upgrade
 * preferences ask for desktop items to be compressed, it loads the stage items from storage under
 * that name. It shares the "desktop" page view name and a ManualDesktopPreferenceManager with the
 * superclass.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.tip.TipManager;

public class ManualDesktopModel extends DesktopModel {

    public ManualDesktopModel(Context context, Storage storage,
            PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ShortcutManager shortcutManager,
            TipManager tipManager, ResourceManager resourceManager,
            ItemCreator itemCreator, boolean isAccessibilityEnabled,
            UserSettings userSettings) {
        super(context, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                shortcutManager,
                tipManager, resourceManager, itemCreator, isAccessibilityEnabled, "desktop",
                new ManualDesktopPreferenceManager(context), userSettings);
    }

    @Override
    public void activateModel() {
        // Do nothing
    }

    @Override
    protected void addAllNewlyInstalledApps(String packageName, UserHandle user) {
        //Do nothing
    }

    @Override
    public String getStagePageViewName() {
        return "stage";
    }

    @Override
    public void prepareToActivateModel(boolean isExiting) {
        //Do nothing
    }

    @Override
    protected void prepareToCompressItemsIfNeeded() {
        // The stage items are loaded only when compression is requested; otherwise
        // mUpgradeStageItems is left unchanged.
        if (mUpgradePreferences.shouldCompressDesktopItems()) {
            //We can directly get the stage page view as we know there is one.
            mUpgradeStageItems = mStorage.getPageViewItems("stage");
        }
    }
}
