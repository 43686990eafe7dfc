/*
 * Builds resources for shortcut items: a label taken from the item or derived from its package
 * name, an icon bitmap, and a badge message from the badge manager for the launcher activity
 * derived from the shortcut. The icon comes from the bitmap stored on the item, or from a drawable
 * looked up by name, in the icon pack when one is set and has an entry, otherwise in the item's
 * own package. An icon pack, when set, reshapes any icon that did not come from its own entries.
 * Icon size and density are shared fields guarded by mIconSizeLock and refreshed, with the loading
 * and default bitmaps, by a settings listener that onDestroy removes.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.xmarshmallow.home.R;

/**
 * A resource loader for ShortcutItems.
 */
public class ShortcutResourceLoader implements ResourceLoader {

    private final Context mContext;

    private final UserSettings mUserSettings;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    private int mIconSize;

    private int mIconDpi;

    private final Object mIconSizeLock;

    private final BadgeManager mBadgeManager;

    /**
     * Fallback icon for shortcuts with no loadable icon; resourceUnavailable compares against this
     * reference so the shared bitmap is not grayed.
     */
    private Bitmap mDefaultBitmap;

    /**
     * Placeholder given to every default resource.
     */
    private Bitmap mLoadingBitmap;

    /**
     * Constructs a ShortcutResourceLoader.
     *
     * @param context The context.
     * @param userSettings The user settings.
     * @param badgeManager The badge manager.
     */
    public ShortcutResourceLoader(Context context, UserSettings userSettings,
            BadgeManager badgeManager) {
        mContext = context;

        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // The initial load below uses these copies, taken before the listener is registered and
        // able to change the fields.
        int iconSize = mIconSize;
        int iconDpi = mIconDpi;

        mBadgeManager = badgeManager;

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

        loadDefaultIcons(iconDpi, iconSize);
    }

    private String getBadge(ActivityItem activityItem) {
        return mBadgeManager.getBadgeMessage(activityItem);
    }

    private Bitmap getBitmap(Context context, ShortcutItem item) {
        // A bitmap stored on the item takes precedence over any resource lookup.
        Bitmap bitmap = item.getBitmap();

        IconPack iconPack = mUserSettings.getIconPack();
        boolean hasIconPack = iconPack != null;
        int iconSize;
        int iconDpi;
        // Size and density are copied as a pair under the lock so they always come from the same
        // setting.
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }

        if (bitmap == null) {
            String iconPackage = item.getPackageResourceName();
            String iconResourceName = item.getIconResourceName();
            boolean entryFoundInIconPack = false;
            Resources resources = null;
            int iconResourceId = 0;
            Drawable iconDrawable;

            // The icon pack is consulted only for launcher shortcuts; its entry is used only if
            // its resource name resolves to a non-zero id in the pack's resources, and then
            // package, name and resources all switch to the pack.
            if (hasIconPack && item.isLauncherShortcut()) {
                String iconPackIconResourceName = iconPack.getIconResourceName(item);

                if (iconPackIconResourceName != null) {

                    Resources iconPackResources = iconPack.getResources();
                    iconResourceId = iconPackResources.getIdentifier(
                            iconPackIconResourceName, null, null);

                    if (iconResourceId != 0) {
                        iconResourceName = iconPackIconResourceName;
                        iconPackage = iconPack.getPackageName();
                        entryFoundInIconPack = true;
                        resources = iconPackResources;
                    }
                }
            }

            // Without both a package and a resource name no lookup is attempted and null is
            // returned, so getResource falls back to the default bitmap.
            if (iconPackage != null && iconResourceName != null) {
                if (resources == null) {
                    try {
                        resources = context.getPackageManager().getResourcesForApplication(
                                iconPackage);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Resources stay null and no icon is loaded
                    }
                }

                if (resources != null) {
                    // An id already resolved from the icon pack is kept; otherwise the name is
                    // looked up in the package's resources.
                    if (iconResourceId == 0) {
                        iconResourceId = resources.getIdentifier(iconResourceName, null, null);
                    }
                    if (iconResourceId != 0) {
                        iconDrawable = resources.getDrawableForDensity(iconResourceId, iconDpi,
                                null);
                    } else {
                        // When the name does not resolve, the application's own icon for the
                        // package is loaded instead.
                        iconDrawable = IconUtilities.loadIconForApplication(context,
                                iconPackage, iconDpi);
                    }

                    // A pack without an entry for this shortcut still restyles the icon through
                    // generateIcon, while an icon from the pack's own entry is only rendered at
                    // size.
                    if (!entryFoundInIconPack && hasIconPack) {
                        bitmap = iconPack.generateIcon(iconDrawable,
                                iconSize, 1);
                    } else {
                        if (iconDrawable != null) {
                            bitmap = IconUtilities.createIconBitmap(context, iconSize,
                                    iconSize, iconDrawable, 1,
                                    hasIconPack);
                        }
                    }
                }
            }
        } else if (hasIconPack) {
            // A stored bitmap is also passed through the icon pack, and its reshaped result
            // replaces it.
            bitmap = iconPack.generateIcon(bitmap, iconSize, 1);
        }
        return bitmap;
    }

    private String getLabel(ShortcutItem item) {
        String label = item.getLabel();

        // For example package com.example.notes gives the label notes; a package with no dot, or
        // no package at all, gives an empty label.
        if (label == null) {
            // Without a label, the last part of the package name is used instead.
            int index = -1;

            if (item.getPackageName() != null) {
                index = item.getPackageName().lastIndexOf('.');
            }

            if (index != -1) {
                label = item.getPackageName().substring(index + 1);
            } else {
                label = "";
            }

        }
        return label;
    }

    private void loadDefaultIcons(int iconDpi, int iconSize) {
        // load loading image
        Resources resources = mContext.getResources();
        Drawable loadingIconDrawable = resources.getDrawableForDensity(
                R.drawable.home_application_loading, iconDpi, null);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                loadingIconDrawable, 1, false);

        // The default bitmap is rebuilt together with the loading bitmap on each icon size change.
        mDefaultBitmap = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // Deletion needs no cleanup here and always reports true.
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        String label = getLabel(shortcutItem);
        // Default resources carry the derived label but only the loading bitmap and no badge.
        return new ShortcutResource(label, mLoadingBitmap, true, null);
    }

    @Override
    public int getLoaderId() {
        return R.id.shortcut_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preloader) {

        ShortcutItem shortcutItem = (ShortcutItem) item;
        String label = getLabel(shortcutItem);

        Bitmap bitmap = getBitmap(context, shortcutItem);
        boolean isDefault = false;
        // A null bitmap from getBitmap means no icon could be loaded, so the shared default is
        // used and the resource is flagged as default.
        if (bitmap == null) {
            bitmap = mDefaultBitmap;
            isDefault = true;
        }

        String badgeLabel = null;

        // The badge is looked up for the activity derived from the shortcut; when none can be
        // derived it stays null.
        ActivityItem activityItem =
                ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
        if (activityItem != null) {
            badgeLabel = getBadge(activityItem);
        }

        return new ShortcutResource(label, bitmap, isDefault, badgeLabel);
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
        // The cast requires a ShortcutResource; any other type throws ClassCastException.
        Bitmap bitmap = ((ShortcutResource) resourceItem).getBitmap();
        // The shared default bitmap is left untouched.
        if (bitmap != null && bitmap != mDefaultBitmap) {
            IconUtilities.convertBitmapToGrayscale(bitmap);
        }
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Only the badge label is updated.
        ShortcutItem shortcutItem = (ShortcutItem) item;
        String badgeLabel;
        ActivityItem activityItem =
                ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
        // Non-shortcut resources, and shortcuts with no derivable launcher activity, are returned
        // unchanged; otherwise the same object receives the new badge.
        if (resourceItem instanceof ShortcutResource && activityItem != null) {
            badgeLabel = getBadge(activityItem);
            ((ShortcutResource)resourceItem).setBadgeLabel(badgeLabel);
        }
        return resourceItem;
    }

}
