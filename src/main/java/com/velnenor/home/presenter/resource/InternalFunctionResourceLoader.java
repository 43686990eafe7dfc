/*
 * Builds resources for internal function items: the item's label with an icon drawn from its
 * drawable resource id at the current icon size and density, falling back to the launcher drawable
 * when the id is zero and to the default app icon when no bitmap results. The current size and
 * density live in two fields guarded by mIconSizeLock; a user settings listener rewrites them
 * together and renders the loading icon again, and each reader copies both under the same lock.
 * Default resources show that loading icon with an empty label; onDestroy removes the listener.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

/**
 * A resource loader for InternalFunctionItems.
 */
public class InternalFunctionResourceLoader implements ResourceLoader {

    private final Context mContext;

    private final UserSettings mUserSettings;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Configured resource icon size; after construction it is written together with mIconDpi only
     * under mIconSizeLock, so readers that copy both under the lock never pair a size with a
     * density from another setting.
     */
    private int mIconSize;

    private int mIconDpi;

    private final Object mIconSizeLock;

    /**
     * Placeholder given to every default resource; replaced whenever the icon size changes.
     */
    private Bitmap mLoadingBitmap;

    /**
     * Constructs a InternalFunctionResourceLoader.
     *
     * @param context The context.
     * @param userSettings The user settings.
     */
    public InternalFunctionResourceLoader(Context context, UserSettings userSettings) {
        mContext = context;

        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // The initial load below uses these copies, taken before the listener is registered.
        int iconSize = mIconSize;
        int iconDpi = mIconDpi;

        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                    loadDefaultIcons(mIconDpi, mIconSize);
                }
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);

        // The loading icon is rendered after the listener is in place, with the values read at
        // construction.
        loadDefaultIcons(iconDpi, iconSize);
    }

    private Bitmap getBitmap(Context context, InternalFunctionItem item) {
        Bitmap bitmap = null;
        int iconResourceId = item.getIconResourceId();
        Resources resources = context.getResources();
        int iconSize;
        int iconDpi;
        // Size and density are copied as a pair under the lock, so a concurrent size change cannot
        // mix an old size with a new density.
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }
        Drawable iconDrawable;
        // A resource id of zero means the item names no icon, so the launcher drawable is used
        // instead.
        if (iconResourceId != 0) {
            iconDrawable = resources.getDrawableForDensity(iconResourceId, iconDpi, null);
        } else {
            iconDrawable = resources.getDrawableForDensity(
                    R.drawable.homescreen_application_launcher, iconDpi, null);
        }
        // A null drawable leaves the bitmap null, which getResource turns into the default app
        // icon.
        if (iconDrawable != null) {
            bitmap = IconUtilities.createIconBitmap(context, iconSize, iconSize,
                    iconDrawable, 1, false);
        }
        return bitmap;
    }

    private String getLabel(InternalFunctionItem item) {
        return item.getLabel();
    }

    private void loadDefaultIcons(int iconDpi, int iconSize) {
        // load loading image
        Resources resources = mContext.getResources();
        Drawable loadingIconDrawable = resources.getDrawableForDensity(
                R.drawable.home_application_loading, iconDpi);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                loadingIconDrawable, 1, false);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // Deletion is always reported as false for internal functions.
        return false;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // The empty label and loading bitmap do not depend on the item, and the resource is
        // flagged as default.
        return new InternalFunctionResource("", mLoadingBitmap, true);
    }

    @Override
    public int getLoaderId() {
        return R.id.internal_function_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preloader) {

        InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
        String label = getLabel(internalFunctionItem);

        Bitmap bitmap = getBitmap(context, internalFunctionItem);
        boolean isDefault = false;
        // When no bitmap could be made, the default app icon is rendered at the current size and
        // density and the resource is flagged as default.
        if (bitmap == null) {
            // No bitmap
            int iconSize;
            int iconDpi;
            synchronized (mIconSizeLock) {
                iconSize = mIconSize;
                iconDpi = mIconDpi;
            }
            bitmap = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
            isDefault = true;
        }
        return new InternalFunctionResource(label, bitmap, isDefault);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {
        // The result simply mirrors whether the package was replaced.
        return isPackageReplaced;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Nothing to do
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Nothing to update for internal functions
        return resourceItem;
    }

}
