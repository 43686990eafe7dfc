package com.velnenor.home.desktop;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.tip.TipManager;

import java.util.List;

/**
 * Desktop model for automatic mode. Newly installed apps are placed on the desktop, and the first
 * time automatic mode is entered, the installed apps are sorted onto the desktop by
 * {@link ModeMigrationDesktopSorter}.
 */
public class AutomaticDesktopModel extends DesktopModel {

    /**
     * Apps started more times than this go to the desktop in the migration sort; the others go to
     * the unused apps folder.
     */
    private static final int MIGRATION_MIN_START_COUNT = 0;

    private final CallbackForStageItems mCallbackForStageItems;

    /**
     * Set by prepareToActivateModel when automatic mode is entered for the first time, and cleared
     * by activateModel, which then starts the migration sort.
     */
    private boolean mMigrationPending;

    /**
     * Gives the items of the stage used together with this desktop.
     */
    public interface CallbackForStageItems {
        List<Item> getItems();
    }

    public AutomaticDesktopModel(Context context, Storage storage,
            PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ShortcutManager shortcutManager,
            TipManager tipManager, ResourceManager resourceManager,
            ItemCreator itemCreator, UserSettings userSettings,
            CallbackForStageItems callbackForStageItems) {
        // The automatic desktop came with the stage, so it never gets a stage added during an
        // upgrade.
        super(context, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                shortcutManager,
                tipManager, resourceManager, itemCreator, false, "desktop_automatic",
                new AutomaticDesktopPreferenceManager(context), userSettings);
        mCallbackForStageItems = callbackForStageItems;
    }

    /**
     * Starts the migration sort if prepareToActivateModel asked for it. The sort runs once the
     * model is loaded.
     */
    @Override
    public void activateModel() {
        if (mMigrationPending) {
            mMigrationPending = false;
            addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    new ModeMigrationDesktopSorter(mContext, mPackageHandler, mResourceHandler,
                            mFolderManager, mItemCreator, mCallbackForStageItems)
                            .sort(AutomaticDesktopModel.this, MIGRATION_MIN_START_COUNT);
                }
            });
        }
    }

    /**
     * Places each launcher activity of the package that is not on the desktop yet, also inside a
     * folder, at the first vacant cell from the rightmost page. A page is appended when the
     * desktop is full.
     */
    @Override
    protected void addAllNewlyInstalledApps(String packageName, UserHandle user) {
        for (ActivityItem activityItem : mPackageHandler.getActivityItemSet(packageName, user)) {
            if (!itemExistsInItemListOrInFolder(activityItem)) {
                ActivityItem item = new ActivityItem(activityItem);
                item.setPageViewName(getPageViewName());
                if (!addItemAtFirstVacantLocation(item, 1, 1, getRightPageId())
                        && appendPage() != Integer.MAX_VALUE) {
                    addItemAtFirstVacantLocation(item, 1, 1, getRightPageId());
                }
            }
        }
    }

    @Override
    public String getStagePageViewName() {
        return "stage_dynamic";
    }

    /**
     * Called on every desktop model before the home mode setting changes.
     *
     * @param modeEnabled true if automatic mode is being entered.
     */
    @Override
    public void prepareToActivateModel(boolean modeEnabled) {
        // The setting is not written yet, so this tells whether automatic mode was ever used
        // before.
        mMigrationPending = modeEnabled
                && !HomeSettingsPreferenceManager.hasAutomaticDesktopModeBeenUsed(mContext);
    }

    @Override
    protected void prepareToCompressItemsIfNeeded() {
        // Stage items are loaded only when upgrade preferences request compression.
        if (mUpgradePreferences.shouldCompressDesktopItems()) {
            mUpgradeStageItems = mStorage.getPageViewItems(getStagePageViewName());
        }
    }
}
