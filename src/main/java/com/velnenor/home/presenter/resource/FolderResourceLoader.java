/*
 * Builds the on-screen resources for folder items: a placeholder that pairs the folder name with a
 * shared default folder icon, and a full resource whose icon bitmaps come from the resources the
 * preloader already holds for the folder's miniature items, plus a badge from the folder manager.
 * The default icon is rendered at construction and rendered again whenever the user settings
 * report an icon size change, until onDestroy unregisters that listener. Releasing or deleting a
 * folder resource hands each item the resource holds back to the preloader, and deletion also
 * drops the folder from the manager's cache.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The resource loader for the FolderResource.
 */
public class FolderResourceLoader implements ResourceLoader {

    private final Context mContext;

    private final FolderManager mFolderManager;

    private final UserSettings mUserSettings;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Shared by every default resource made while it is set; it is reassigned rather than modified
     * when the icon size changes, so resources built earlier keep the bitmap reference they were
     * given.
     */
    private Bitmap mFolderDefaultIcon;

    public FolderResourceLoader(Context context, FolderManager folderManager,
            UserSettings userSettings) {
        mContext = context;
        mFolderManager = folderManager;
        mUserSettings = userSettings;

        // The default icon is rendered once here; after construction only onIconSizeChanged
        // renders it again.
        loadDefaultIcon();

        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                loadDefaultIcon();
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Collects bitmaps only from activity and shortcut resources; any other resource type and any
     * null bitmap is skipped, so the result can be shorter than the input. A null input yields an
     * empty list, never null.
     */
    private List<Bitmap> getBitmaps(List<ResourceItem> resourceItems) {
        List<Bitmap> bitmaps = new ArrayList<>();
        if(resourceItems != null) {
            for (ResourceItem resourceItem : resourceItems) {
                Bitmap bitmap = null;
                if (resourceItem instanceof ActivityResource) {
                    bitmap = ((ActivityResource) resourceItem).getBitmap();
                } else if (resourceItem instanceof ShortcutResource) {
                    bitmap = ((ShortcutResource) resourceItem).getBitmap();
                }
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            }
        }
        return bitmaps;
    }

    private void loadDefaultIcon() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mContext);
        // The folder icon is drawn square and two larger than the configured resource icon size,
        // so a size of 48 gives a 50 by 50 bitmap.
        int iconSize = mUserSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE)
                + 2;
        mFolderDefaultIcon = IconUtilities.createIconBitmap(resourceManager
                .getBitmap(R.drawable.home_folder_folder_v2), mContext, iconSize, iconSize, 0, true);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // The item must be a FolderItem; any other type throws ClassCastException.
        FolderItem folderItem = (FolderItem) item;
        // Items held by the resource are released first, then the folder is dropped from the
        // manager's cache; the result is always true.
        releaseResource(true, folderItem, resourceItem, preloader);
        mFolderManager.removeCachedFolder(folderItem);
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        String label = ((FolderItem)item).getName();
        return new FolderResource(context, label, mFolderDefaultIcon,
                mUserSettings);
    }

    @Override
    public int getLoaderId() {
        return R.id.folder_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preloader) {

        FolderItem folderItem = (FolderItem) item;
        // Stays null when the folder has no miniatures (null or empty list), unlike the empty list
        // returned when miniatures exist but none yield a bitmap.
        List<Bitmap> bitmaps = null;
        List<Item> miniatures = mFolderManager.getFolderItemMiniatures(folderItem);
        List<ResourceItem> miniatureResources = new ArrayList<>();
        if (miniatures != null) {
            if (miniatures.size() > 0) {
                for (Item i : miniatures) {
                    // Miniatures the preloader has no resource for are skipped; for example three
                    // miniatures where one has no resource and one resolves to neither an activity
                    // nor a shortcut resource give one bitmap.
                    ResourceItem resourceItem = preloader.getResource(i);
                    if (resourceItem != null) {
                        miniatureResources.add(resourceItem);
                    }
                }
                bitmaps = getBitmaps(miniatureResources);
            }
        }
        String badge = mFolderManager.getBadge(item.getUniqueId());
        // The unfiltered miniature list is passed along with the bitmaps, so its length can differ
        // from the bitmap count.
        return new FolderResource(context, folderItem.getName(),
                bitmaps, miniatures, badge, mUserSettings);
    }

    @Override
    public void onDestroy() {
        // After this, icon size changes no longer render the default folder icon again.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {

        FolderResource folderResource = (FolderResource)resourceItem;
        // A null resource is accepted. Only the items the resource was built with are released,
        // each with isPackageReplaced false.
        List<Item> folderContents = folderResource != null ? folderResource.getFolderItems() : null;
        if (folderContents != null) {
            for (Item i : folderContents) {
                preloader.releaseResource(false, i);
            }
        }
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Nothing to do for folders
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Only the badge of a non-default folder resource is updated.
        if (resourceItem instanceof FolderResource) {
            FolderResource folderResource = (FolderResource) resourceItem;
            if (!resourceItem.isDefault()) {
                folderResource.setBadge(mFolderManager.getBadge(item.getUniqueId()));
            }
        }
        // The same object is returned, changed in place, so callers keep their existing reference.
        return resourceItem;
    }

}
