/*
 * Builds ActivityResource objects for activity items. Each one holds a trimmed label, a content
 * description badged for non-main users, an icon bitmap sized from the user settings, and a badge
 * message from the badge manager. getResource drives the work by calling getLabel,
 * getContentDescriptionFromLabel, getBitmap and getBadge in turn, and uses the shared default
 * bitmap when no icon can be built. Icon size and dpi are shared between the settings listener and
 * getBitmap, and are read and written under mIconSizeLock. The listener registered in the
 * constructor must be removed through onDestroy, and updateResource only refreshes the badge of an
 * existing resource.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

/**
 * The ActivityResourceLoader is used to load icons with labels and badges.
 */
public class ActivityResourceLoader implements ResourceLoader {

    /**
     * Source of badge text. It is queried again on every getResource and updateResource call, so
     * badges can change without reloading icons.
     */
    private final BadgeManager mBadgeManager;
    private final Context mContext;
    /**
     * Size and dpi are rewritten by the settings listener, so readers copy both inside
     * mIconSizeLock to get a matching pair.
     */
    private int mIconDpi;
    private final Object mIconSizeLock;
    /**
     * Fallback icon for activities whose icon cannot be built. resourceUnavailable compares
     * against this reference so it is not grayed. loadDefaultIcons replaces it when the icon size
     * changes, so resources built earlier keep the older bitmap.
     */
    private Bitmap mDefaultBitmap;
    /**
     * Placeholder icon handed out by getDefaultResource. Like the default bitmap, it is rebuilt by
     * loadDefaultIcons on size changes.
     */
    private Bitmap mLoadingBitmap;
    private final PackageHandler mPackageHandler;
    private int mIconSize;
    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Creates a new ActivityResourceLoader.
     *
     * @param context Any context.
     * @param packageHandler The package handler to get application data.
     * @param badgeManager The badge manager.
     * @param userSettings The user settings object.
     */
    public ActivityResourceLoader(Context context, PackageHandler packageHandler,
                                  BadgeManager badgeManager, UserSettings userSettings) {
        mContext = context;
        mIconSizeLock = new Object();
        // The initial size comes from the settings, and the dpi is derived from that size through
        // IconUtilities.
        mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // Copies are taken before the listener is registered, so the first loadDefaultIcons call
        // below uses the values read here even if the listener has since changed the fields.
        final int iconSize = mIconSize;
        final int iconDpi = mIconDpi;
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                // Size, dpi and both default bitmaps are updated together under the lock, so
                // getBitmap never pairs a new size with an old dpi.
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                    loadDefaultIcons(mIconDpi, mIconSize);
                }
            }

        };
        // Once registered, the settings keep a reference to this loader until onDestroy removes
        // the listener.
        userSettings.addUserSettingsListener(mUserSettingsListener);

        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        // Must run after mContext is set, because loadDefaultIcons reads resources from it.
        loadDefaultIcons(iconDpi, iconSize);
    }

    private String getBadge(Item item) {
        return mBadgeManager.getBadgeMessage(item);
    }

    /**
     * Builds the icon. When the activity resolves, an icon pack's own icon goes through
     * createIconBitmap marked as coming from the pack. If the pack has no icon, the system icon is
     * loaded and passed to the pack's generateIcon. With no pack, the system icon goes through
     * createIconBitmap. When the activity does not resolve, only the "com.android.stk" package
     * gets an application icon. Every other case returns null, which getResource replaces with the
     * default bitmap. The item must be an ActivityItem, or the cast throws ClassCastException.
     */
    private Bitmap getBitmap(Context context, Item item) {
        final ActivityItem activityItem = (ActivityItem)item;

        final PackageHandler.AppInfo activityInfo = mPackageHandler.getActivityResolveInfo(
                activityItem);
        Drawable resolveDrawable = null;
        boolean iconResolved = false;

        final int iconSize;
        final int iconDpi;
        // Both values are copied in one locked block, so a concurrent size change cannot mix old
        // and new values.
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }
        final IconPack iconPack = mUserSettings.getIconPack();
        final boolean iconPackApplied = iconPack != null;
        if (activityInfo != null) {
            if (iconPackApplied) {
                resolveDrawable = iconPack.loadIcon(activityItem, iconDpi);
            }

            if (resolveDrawable == null) {
                resolveDrawable = IconUtilities.loadIcon(activityInfo, iconDpi);
            } else {
                iconResolved = true;
            }

            // iconResolved is true only when the pack supplied the drawable. This branch therefore
            // means a pack is applied but the drawable came from the system.
            if (!iconResolved && iconPackApplied) {
                // The icon pack has no own icon for this activity, let it generate one
                return iconPack.generateIcon(resolveDrawable, iconSize, 1);
            } else {
                // Reached with a pack icon (iconPackApplied true) or with no pack (false). The
                // flag tells createIconBitmap which of the two cases it is handling.
                return IconUtilities.createIconBitmap(
                        context, iconSize, iconSize, resolveDrawable, 1,
                        iconPackApplied);
            }

        } else {
            if ("com.android.stk".equals(activityItem.getPackageName())) {
                resolveDrawable = IconUtilities.loadIconForApplication(
                        context,
                        "com.android.stk", iconDpi);
                // If the application icon cannot be loaded, control falls through to return null.
                if (resolveDrawable != null) {
                    if (iconPackApplied) {
                        return iconPack.generateIcon(resolveDrawable, iconSize, 1);
                    } else {
                        return IconUtilities.createIconBitmap(
                                context, iconSize, iconSize, resolveDrawable, 1,
                                false /*fromThemedIcon*/);
                    }
                }
            }
            return null;
        }
    }

    /**
     * An empty label yields an empty description. A null user counts as the main user. Only a user
     * that is set and differs from mPackageHandler's main user gets the label wrapped by
     * PackageManager.getUserBadgedLabel; otherwise the label is used unchanged.
     */
    private String getContentDescriptionFromLabel(Context context, UserHandle user, String label) {
        String contentDescription;
        if ("".equals(label)) {
            contentDescription = "";
        } else {
            UserHandle mainUser = mPackageHandler.getMainUser();
            boolean isSecondaryUser = user != null && !user.equals(mainUser);
            contentDescription = (isSecondaryUser
                    ? context.getPackageManager().getUserBadgedLabel(label, user).toString()
                    : label);
        }
        return contentDescription;
    }

    /**
     * Tries label sources in order. For "com.android.stk" it first uses the menu title from the
     * application's getStkManager(). Next comes the resolved activity's label. If the activity
     * does not resolve and the package is "com.android.stk", the application label is used. Last
     * is the label cached per package name in ExternalStoragePreferenceManager, or "" when nothing
     * is cached. Every source except the cache is trimmed by StringUtil.trimWhiteSpaces. A
     * resolved activity with a null label also falls through to the cache.
     */
    private String getLabel(Context context, Item item) {
        final ActivityItem activityItem = (ActivityItem)item;
        final String name;
        if ("com.android.stk".equals(activityItem.getPackageName())) {
            // The cast requires the application context to be a HomeApplication.
            HomeApplication homeApplication = ((HomeApplication) context.getApplicationContext());
            name = homeApplication.getStkManager().getSetUpMenuTitle(activityItem);
            if (null != name && name.length() > 0) {
                return StringUtil.trimWhiteSpaces(name);
            }
        }

        PackageHandler.AppInfo info = mPackageHandler.getActivityResolveInfo(
                activityItem);
        if (info != null) {
            final CharSequence label = info.getLabel();
            if (label != null) {
                return StringUtil.trimWhiteSpaces(label.toString());
            }
        } else {
            if ("com.android.stk".equals(activityItem.getPackageName())) {
                final String stkAppName = mPackageHandler.getApplicationLabel(
                        "com.android.stk");
                if (stkAppName != null && stkAppName.length() > 0) {
                    return StringUtil.trimWhiteSpaces(stkAppName);
                }
            }
        }
        String noLabel = "";
        ExternalStoragePreferenceManager preferenceManager =
                ExternalStoragePreferenceManager.getInstance(mContext);
        String packageName = activityItem.getPackageName();
        // The cache is read through mContext rather than the context argument.
        String cachedLabel = preferenceManager.getLabel(packageName);
        if (cachedLabel == null) {
            cachedLabel = noLabel;
        }
        return cachedLabel;
    }

    /**
     * Rebuilds both shared bitmaps at the given dpi and size. The loading drawable is drawn into a
     * square bitmap, and the default app icon comes from IconUtilities. It is called at
     * construction and from the listener under mIconSizeLock.
     */
    private void loadDefaultIcons(int iconDpi, int iconSize) {
        Resources resources = mContext.getResources();
        Drawable defaultIcon = resources.getDrawableForDensity(
                R.drawable.home_application_loading,
                iconDpi, null);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize, defaultIcon,
                1, false);
        mDefaultBitmap = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        // Deletion uses the same installed/unavailable check as releaseResource, with
        // isPackageReplaced set to false.
        return releaseResource(false, item, resource, preloader);
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Every call returns a new placeholder marked as default, with an empty label and
        // description, no badge and the shared loading bitmap.
        return new ActivityResource("", "", mLoadingBitmap, null, true);
    }

    @Override
    public int getLoaderId() {
        // The loader is identified by an Android resource id.
        return R.id.activity_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader) {
        // Example: an activity whose icon cannot be built gets mDefaultBitmap and isDefault true,
        // but still keeps its real label and badge.
        boolean isDefault = false;
        final String label = getLabel(context, item);
        String contentDescription = getContentDescriptionFromLabel(context, item.getUser(), label);
        Bitmap activityIcon = getBitmap(context, item);
        if (activityIcon == null) {
            activityIcon = mDefaultBitmap;
            isDefault = true;
        }

        final String badge = getBadge(item);
        return new ActivityResource(label,
                contentDescription,
                activityIcon,
                badge,
                isDefault);
    }

    @Override
    public void onDestroy() {
        // After removal, icon size changes no longer rebuild the default bitmaps.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        // If the package was not replaced, the resource is released only when the activity is no
        // longer installed and its package is not just unavailable. A replaced package is always
        // released.
        if (!isPackageReplaced) {
            // Example: an uninstalled activity whose package is not reported unavailable returns
            // true. If the package is unavailable, false is returned and the resource is kept.
            ActivityItem activityItem = (ActivityItem) item;
            final boolean activityInstalled =
                    mPackageHandler.isActivityInstalled(activityItem);
            final boolean packageUnavailable =
                    mPackageHandler.isPackageUnavailable(activityItem.getPackageName(),
                            activityItem.getUser());
            return !activityInstalled && !packageUnavailable;
        } else {
            return true;
        }
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
        // The cast only accepts resources built by this loader. The return value is unused, so the
        // grayscale change is made on the bitmap itself. The shared default bitmap is left as is.
        ActivityResource activityResource = (ActivityResource) resource;
        Bitmap bitmap = activityResource.getBitmap();
        // Graying happens in place, so every resource sharing this bitmap object shows it gray.
        if (bitmap != null && bitmap != mDefaultBitmap) {
            IconUtilities.convertBitmapToGrayscale(bitmap);
        }
    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
                                          ResourceItem currentResource) {
        // Inputs that are not ActivityResource come back untouched. For an ActivityResource, the
        // same object gets a fresh badge and is returned, so its icon and label are not reloaded.
        if (currentResource instanceof ActivityResource) {
            ActivityResource activityResource = (ActivityResource) currentResource;
            activityResource.setBadge(getBadge(item));
        }
        return currentResource;
    }
}
