/*
 * Lists every activity that answers ACTION_CREATE_SHORTCUT, sorted by display name, as grid items
 * that start with only a text label. After the worker task publishes the list and marks the model
 * loaded, an AsyncBitmapLoader renders each item's icon and label bitmaps and reports back through
 * CuiGridModel.onBitmapLoaded, which updates one item at a time. The desktop icon size comes from
 * UserSettings and is kept current through a listener, guarded by a lock that is shared with the
 * loader.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model for the application shortcuts grid.
 */
public class CuiGridShortcutModel extends CuiGridModel {

    /**
     * Guards mIconSize and mIconDpi together, so the loader never pairs a size with a DPI that was
     * computed for a different size.
     */
    private final Object mIconSizeLock;
    private int mIconDpi;
    private int mIconSize;
    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    private final float mTextSize;
    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Creates an instance.
     *
     * @param context The Context.
     * @param userSettings The user settings.
     */
    public CuiGridShortcutModel(Context context, UserSettings userSettings) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_SHORTCUTS, context));

        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);

        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                // Only later bitmap loads use the new size; nothing here reloads items that were
                // already rendered.
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                }
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);

        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem cuiGridItem) {
                // Items with no ResolveInfo, or whose icon fails to load, yield null; if that
                // reaches onBitmapLoaded it is logged as a failure and the item keeps its
                // label-only resource.
                ResolveInfo resolveInfo = cuiGridItem.getResolveInfo();

                if (resolveInfo != null) {
                    int iconSize;
                    int iconDpi;
                    // Both values are copied under the lock and the icon is loaded outside it, so
                    // a settings change does not wait on icon decoding.
                    synchronized (mIconSizeLock) {
                        iconSize = mIconSize;
                        iconDpi = mIconDpi;
                    }

                        Drawable icon = IconUtilities.loadIcon(mContext, resolveInfo, iconDpi);

                        if (icon != null) {
                            // The icon bitmap is square, iconSize by iconSize.
                            Bitmap iconBitmap = IconUtilities.createIconBitmap(
                                    mContext, iconSize, iconSize, icon);

                            Bitmap labelBitmap = createBitmapFromLabel(
                                    cuiGridItem.getResource().getLabel(), mTextSize, 1);

                            return new BitmapLoaderItem(iconBitmap, labelBitmap);
                        }
                    }
                return null;
            }
        };
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_SHORTCUTS;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                PackageManager packageManager = mContext.getPackageManager();

                List<ResolveInfo> shortcuts = packageManager.queryIntentActivities(
                        createShortcutIntent, 0);
                // Sorting comes before items are built, so grid positions follow display-name
                // order.
                Collections.sort(shortcuts, new ResolveInfo.DisplayNameComparator(packageManager));

                for (ResolveInfo resolveInfo : shortcuts) {
                    // A fresh intent for each entry: setPackage changes the intent it is called on
                    // and returns it, so each ShortcutItem receives its own instance set to its
                    // own package.
                    createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                    CharSequence label = resolveInfo.loadLabel(packageManager);

                    // When no label loads, the activity class name is shown instead.
                    String labelString = (label != null) ? label.toString() : resolveInfo.activityInfo.name;
                    // No bitmaps yet; the loader later builds them from this label text.
                    CuiGridLabelAndIconResource resource = new CuiGridLabelAndIconResource(null, labelString, null, null);
                    ShortcutItem shortcutData = new ShortcutItem(
                            resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name,
                            createShortcutIntent.setPackage(resolveInfo.activityInfo.packageName));
                    CuiGridItem gridItem = new CuiGridItem(CuiGridItem.CuiGridItemType.ITEM_SHORTCUT_LEAF, resource,
                            shortcutData, resolveInfo, 1, 1);
                    gridItems.add(gridItem);
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);

                for (CuiGridItem cuiGridItem : mGridItems) {
                    // Loads are queued before setLoaded(), so listeners can see label-only items
                    // first and then get onModelItemChanged for each item whose bitmaps come back.
                    mAsyncBitmapLoader.load(cuiGridItem, CuiGridShortcutModel.this);
                }

                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is closed after the base class has cancelled the worker and cleared the
        // items, and the settings listener is removed so icon size changes stop reaching this
        // model.
        mAsyncBitmapLoader.close();
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }


}
